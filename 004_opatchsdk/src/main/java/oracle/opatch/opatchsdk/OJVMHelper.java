package oracle.opatch.opatchsdk;

import java.util.List;

/*
 * Interface OJVMHelper
 */
public interface OJVMHelper {

    /*
     * Determines if the specified patch is an OJVM patch or not. Throws no checked exception.
     */
    boolean isOJVMPatchForPatchApply(String patchDirectory);

    /*
     * Determines if the specified applied patch is an OJVM patch, on rollback.
     */
    boolean isOJVMPatchForPatchRollback(String oracleHome, String patchID) throws Exception;

    /*
     * Locations of the library file libName inside the specified patch.
     */
    List<String> getFileLocationForPatchApply(String patchDirectory, String libName);

    /*
     * Locations of the library file libName in the home for the specified applied patch.
     */
    List<String> getFileLocationForPatchRollback(String oracleHome, String libName, String patchID);
}
