package oracle.opatch.opatchsdk;

import java.util.List;

/**
 * Analysis report of an SDK apply operation.
 */
public interface IAnalysisReport {

    /**
     * The patches the apply rolls back automatically (e.g. subsets of the new patches); may be
     * null when there are none.
     */
    List<OPatchPatch> getNRollbackPatches();
}
