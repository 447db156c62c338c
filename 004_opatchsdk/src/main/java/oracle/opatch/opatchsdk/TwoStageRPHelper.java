package oracle.opatch.opatchsdk;

/*
 * Interface TwoStageRPHelper
 */
public interface TwoStageRPHelper {

    /*
     * Determines if the specified patch is a two-stage rolling patch or not.
     */
    boolean isTwoStageRollingPatchForPatchApply(String patchDirectory) throws OPatchException;

    /*
     * Determines if the specified applied patch is a two-stage rolling patch, on rollback.
     */
    boolean isTwoStageRollingPatchForPatchRollback(String oracleHome, String patchID) throws Exception;
}
