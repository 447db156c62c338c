package oracle.opatch.opatchsdk;

public class TwoStageRPHelperImpl implements TwoStageRPHelper {

    /**
     * @param patchDirectory
     * @return true if any patch in the directory is a two-stage rolling patch
     * @throws OPatchException
     */
    public boolean isTwoStageRollingPatchForPatchApply(String patchDirectory) throws OPatchException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * @param oracleHome
     * @param patchID
     * @return true if any patch to roll back for patchID is a two-stage rolling patch
     * @throws Exception
     */
    public boolean isTwoStageRollingPatchForPatchRollback(String oracleHome, String patchID) throws Exception {
        throw new UnsupportedOperationException("SKEL");
    }
}
