package oracle.opatch.opatchsdk;

import oracle.opatch.PatchObject;

public class TwoStageRPHelperImpl implements TwoStageRPHelper {

    /**
     * @param patchDirectory
     * @return true if any patch in the directory is a two-stage rolling patch (inventory.xml:
     *         two_stage_rolling)
     * @throws OPatchException
     */
    public boolean isTwoStageRollingPatchForPatchApply(String patchDirectory) throws OPatchException {
        return isTwoStage(HelperPatches.forApply(patchDirectory));
    }

    /**
     * @param oracleHome
     * @param patchID
     * @return true if any patch to roll back for patchID is a two-stage rolling patch
     * @throws Exception
     */
    public boolean isTwoStageRollingPatchForPatchRollback(String oracleHome, String patchID) throws Exception {
        return isTwoStage(HelperPatches.forRollback(oracleHome, patchID, "isTwoStageRollingPatchForPatchRollback"));
    }

    private static boolean isTwoStage(PatchObject[] patches) {
        for (PatchObject po : patches) {
            if (po.getPatchInventory().isTwoStageRollingPatch()) {
                return true;
            }
        }
        return false;
    }
}
