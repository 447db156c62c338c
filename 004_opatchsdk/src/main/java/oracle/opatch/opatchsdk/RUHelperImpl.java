package oracle.opatch.opatchsdk;

public class RUHelperImpl implements RUHelper {

    /**
     * @param patchDirectory
     * @return the RU version of the patch in the directory
     * @throws OPatchException
     */
    public String getRUVersionForPatchApply(String patchDirectory) throws OPatchException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * @param oracleHome
     * @param patchID
     * @return the RU version of the applied patch patchID
     * @throws Exception
     */
    public String getRUVersionForPatchRollback(String oracleHome, String patchID) throws Exception {
        throw new UnsupportedOperationException("SKEL");
    }
}
