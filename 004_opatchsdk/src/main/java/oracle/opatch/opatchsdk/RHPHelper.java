package oracle.opatch.opatchsdk;

/*
 * Interface RHPHelper
 */
public interface RHPHelper {

    /*
     * Determines if the specified patch is an RHP patch or not.
     */
    boolean isRHPPatchForPatchApply(String patchDirectory) throws OPatchException;

    /*
     * Determines if the specified applied patch is an RHP patch, on rollback.
     */
    boolean isRHPPatchForPatchRollback(String oracleHome, String patchID) throws Exception;
}
