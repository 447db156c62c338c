package oracle.opatch.opatchsdk;

/**
 * Interface ContentTypeHelper
 */
public interface ContentTypeHelper {

    /**
     * Determines the content type for the specified patch.
     *
     * @param patchDirectory Absolute location of the directory where the patch has been unzipped to.
     * @return The content type report of the patches in the directory.
     * @throws OPatchException Exception analyzing patch location.
     */
    String getContentTypeForPatchApply(String patchDirectory) throws OPatchException;

    /**
     * Determines the content type for the specified patch on rollback.
     *
     * @param oracleHome Absolute location of the Oracle Home where the patch has been applied.
     * @param patchID The patch ID of the patch.
     * @return The content type of the patch.
     * @throws Exception Exception analyzing patch ID
     */
    String getContentTypeForPatchRollback(String oracleHome, String patchID) throws Exception;
}
