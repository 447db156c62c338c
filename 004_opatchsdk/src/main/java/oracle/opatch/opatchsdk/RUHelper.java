package oracle.opatch.opatchsdk;

/*
 * Interface RUHelper
 */
public interface RUHelper {

    /*
     * Gives the RU version carried by the specified patch.
     */
    String getRUVersionForPatchApply(String patchDirectory) throws OPatchException;

    /*
     * Gives the RU version of the specified applied patch, on rollback.
     */
    String getRUVersionForPatchRollback(String oracleHome, String patchID) throws Exception;
}
