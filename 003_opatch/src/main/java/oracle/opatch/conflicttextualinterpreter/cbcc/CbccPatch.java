package oracle.opatch.conflicttextualinterpreter.cbcc;

/**
 * A patch as CBCC sees it.
 */
public interface CbccPatch {

    String getPatchId();
}
