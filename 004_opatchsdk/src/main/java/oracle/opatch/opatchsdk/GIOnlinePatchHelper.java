package oracle.opatch.opatchsdk;

/*
 * Interface GIOnlinePatchHelper
 * 
 */
public interface GIOnlinePatchHelper {
	
	/*  
	 * Determines if the specified patch is a GI online patch or not.
	 */
	 boolean isGIOnlinePatchForPatchApply(String patchDirectory) throws OPatchException;

	/*
	 * Determines if the specified patch is a GI online patch on rollback.
	 */
	boolean isGIOnlinePatchForPatchRollback(String oracleHome, String patchID) throws Exception ;
}
