package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.CopyAction;
import oracle.opatch.FileTree;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;

public class OJVMHelperImpl implements OJVMHelper {

	/**
	 * @param patchDirectory
	 * @return true if any patch in the directory is an OJVM patch (inventory.xml: ojvm); false on
	 *         any error
	 */
	public boolean isOJVMPatchForPatchApply(String patchDirectory) {
		try {
			return isOJVM(HelperPatches.forApply(patchDirectory));
		} catch (Exception e) {
			OLogger.log(OLogger.SEVERE, e.getMessage());
			return false;
		}
	}

	/**
	 * @param oracleHome
	 * @param patchID
	 * @return true if any patch to roll back for patchID is an OJVM patch
	 * @throws Exception
	 */
	public boolean isOJVMPatchForPatchRollback(String oracleHome, String patchID) throws Exception {
		return isOJVM(HelperPatches.forRollback(oracleHome, patchID, "isOJVMPatchForPatchRollback"));
	}

	private static boolean isOJVM(PatchObject[] patches) {
		for (PatchObject po : patches) {
			if (po.getPatchInventory().isOJVMPatch()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the paths of the file libName inside the patch (under each patch's files/), empty
	 *         when none
	 */
	public List<String> getFileLocationForPatchApply(String patchDirectory, String libName) {
		List<String> locations = new ArrayList<String>();
		try {
			for (PatchObject po : HelperPatches.forApply(patchDirectory)) {
				Path files = Paths.get(po.getPatchLocation(), "files");
				if (Files.isDirectory(files)) {
					for (Path p : FileTree.list(files)) {
						if (Files.isRegularFile(p) && p.getFileName().toString().equals(libName)) {
							locations.add(p.toAbsolutePath().toString());
						}
					}
				}
			}
		} catch (OPatchException | IOException | RuntimeException e) {
			OLogger.log(OLogger.SEVERE, e.getMessage());
		}
		return locations;
	}

	/**
	 * @return the paths of the file libName in the home for the applied patch (the files its copy
	 *         actions put there), empty when none
	 */
	public List<String> getFileLocationForPatchRollback(String oracleHome, String libName, String patchID) {
		List<String> locations = new ArrayList<String>();
		try {
			for (PatchObject po : HelperPatches.forRollback(oracleHome, patchID, "getFileLocationForPatchRollback")) {
				for (CopyAction ca : po.getAllIncludedCopyActions()) {
					File f = ca.getPath().isEmpty() ? new File(oracleHome, ca.getCopyName())
							: new File(new File(oracleHome, ca.getPath()), ca.getCopyName());
					if (ca.getCopyName().equals(libName) && f.isFile()) {
						locations.add(f.getAbsolutePath());
					}
				}
			}
		} catch (Exception e) {
			OLogger.log(OLogger.SEVERE, e.getMessage());
		}
		return locations;
	}
}
