package oracle.opatch.napplyhelper;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchutil.OPatchUtilHelper;

/**
 * napply step: compares the components each incoming patch needs with the components installed
 * in the home (PrereqAPI.checkApplicableProduct).
 */
public class CheckMissingComps {

    private final NApplyData data;

    public CheckMissingComps(NApplyData data) {
        this.data = data;
    }

    /**
     * Drops patches none of whose components is installed from data.getPatchesToApply(). Returns
     * true when nothing is left to apply. Without a readable component list nothing is dropped.
     */
    public boolean doMcCheck(String oracleHomePath, NApplyData data) {
        OneOffEntry[] patches = data.getPatchesToApply();
        List<OneOffEntry> keep = new ArrayList<OneOffEntry>();
        for (OneOffEntry e : patches) {
            PatchObject po = OPatchUtilHelper.getIncomingPatch(e);
            if (po == null || e.getAllComponents().length == 0 || PrereqAPI.checkApplicableProduct(
                    oracleHomePath, po).getResult() != PrereqResult.ExecuteStatus.FAILED) {
                keep.add(e);
            } else {
                OLogger.println("Patch " + e.getID() + " is not needed: none of its components is"
                    + " installed in the Oracle home.");
            }
        }
        data.setPatchesToApply(keep.toArray(new OneOffEntry[0]));
        if (keep.isEmpty()) {
            OLogger.println("There is no patch to apply.");
        }
        return keep.isEmpty();
    }
}
