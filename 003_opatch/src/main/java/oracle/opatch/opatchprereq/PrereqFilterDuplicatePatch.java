package oracle.opatch.opatchprereq;

import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Removes duplicate patches from the list of incoming patches.
 */
public class PrereqFilterDuplicatePatch {

    private PrereqFilterDuplicatePatch() {
    }

    /**
     * The incoming patches without duplicates (the same patch build and language, as
     * OneOffEntry.equals tells), the first of each kept, in their original order.
     */
    public static OneOffEntry[] filterDupPi(OneOffEntry[] patchesToApply) {
        PrereqSet kept = new PrereqSet(patchesToApply);
        if (patchesToApply != null && kept.size() < patchesToApply.length) {
            OLogger.printlnOnLog("Dropped " + (patchesToApply.length - kept.size())
                + " duplicate patch(es) from the patches to apply.");
        }
        return kept.getAllElements();
    }
}
