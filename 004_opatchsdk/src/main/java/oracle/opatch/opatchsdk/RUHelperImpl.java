package oracle.opatch.opatchsdk;

import oracle.opatch.PatchObject;

public class RUHelperImpl implements RUHelper {

	/**
	 * @param patchDirectory
	 * @return the RU version of the patch in the directory (inventory.xml: ru_version; the first
	 *         patch that gives one); "" when none does
	 * @throws OPatchException
	 */
	public String getRUVersionForPatchApply(String patchDirectory) throws OPatchException {
		return ruVersion(HelperPatches.forApply(patchDirectory));
	}

	/**
	 * @param oracleHome
	 * @param patchID
	 * @return the RU version of the applied patch patchID; "" when it has none
	 * @throws Exception
	 */
	public String getRUVersionForPatchRollback(String oracleHome, String patchID) throws Exception {
		return ruVersion(HelperPatches.forRollback(oracleHome, patchID, "getRUVersionForPatchRollback"));
	}

	private static String ruVersion(PatchObject[] patches) {
		for (PatchObject po : patches) {
			if (!po.getPatchInventory().getRUVersion().isEmpty()) {
				return po.getPatchInventory().getRUVersion();
			}
		}
		return "";
	}
}
