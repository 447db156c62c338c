package oracle.opatch.opatchprereq;

import oracle.opatch.OneOffEntry;

/**
 * Removes duplicate patches from the list of incoming patches.
 */
public class PrereqFilterDuplicatePatch {

    private PrereqFilterDuplicatePatch() {
    }

    /**
     * The incoming patches without duplicates, in their original order.
     */
    public static OneOffEntry[] filterDupPi(OneOffEntry[] patchesToApply) {
        throw new UnsupportedOperationException("SKEL");
    }
}
