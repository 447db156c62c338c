package oracle.opatch.conflicttextualinterpreter.cbcc;

/**
 * Thrown when CBCC cannot resolve a file shared by two patches.
 */
public class CbccException extends Exception {

    public CbccException(String message) {
        super(message);
    }

    public CbccException(String message, Throwable cause) {
        super(message, cause);
    }
}
