package oracle.opatch.opatchsdk;

import oracle.opatch.PatchObject;

public class RHPHelperImpl implements RHPHelper {

	/**
	 * @param patchDirectory
	 * @return true if any patch in the directory is an RHP patch (inventory.xml: rhp)
	 * @throws OPatchException
	 */
	public boolean isRHPPatchForPatchApply(String patchDirectory) throws OPatchException {
		return isRHP(HelperPatches.forApply(patchDirectory));
	}

	/**
	 * @param oracleHome
	 * @param patchID
	 * @return true if any patch to roll back for patchID is an RHP patch
	 * @throws Exception
	 */
	public boolean isRHPPatchForPatchRollback(String oracleHome, String patchID) throws Exception {
		return isRHP(HelperPatches.forRollback(oracleHome, patchID, "isRHPPatchForPatchRollback"));
	}

	private static boolean isRHP(PatchObject[] patches) {
		for (PatchObject po : patches) {
			if (po.getPatchInventory().isRHPPatch()) {
				return true;
			}
		}
		return false;
	}
}
