package oracle.opatch.opatchsdk;

public class RHPHelperImpl implements RHPHelper {

    /**
     * @param patchDirectory
     * @return true if any patch in the directory is an RHP patch
     * @throws OPatchException
     */
    public boolean isRHPPatchForPatchApply(String patchDirectory) throws OPatchException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * @param oracleHome
     * @param patchID
     * @return true if any patch to roll back for patchID is an RHP patch
     * @throws Exception
     */
    public boolean isRHPPatchForPatchRollback(String oracleHome, String patchID) throws Exception {
        throw new UnsupportedOperationException("SKEL");
    }
}
