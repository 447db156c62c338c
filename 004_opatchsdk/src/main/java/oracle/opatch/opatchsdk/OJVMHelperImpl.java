package oracle.opatch.opatchsdk;

import java.util.List;

public class OJVMHelperImpl implements OJVMHelper {

    /**
     * @param patchDirectory
     * @return true if any patch in the directory is an OJVM patch; false on any error
     */
    public boolean isOJVMPatchForPatchApply(String patchDirectory) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * @param oracleHome
     * @param patchID
     * @return true if any patch to roll back for patchID is an OJVM patch
     * @throws Exception
     */
    public boolean isOJVMPatchForPatchRollback(String oracleHome, String patchID) throws Exception {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * @return the paths of the file libName inside the patch, empty when none
     */
    public List<String> getFileLocationForPatchApply(String patchDirectory, String libName) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * @return the paths of the file libName in the home for the applied patch, empty when none
     */
    public List<String> getFileLocationForPatchRollback(String oracleHome, String libName, String patchID) {
        throw new UnsupportedOperationException("SKEL");
    }
}
