/*
 * Reports patch content types, either for unzipped patches in a directory before apply or for a
 * patch already applied to an Oracle home. The apply path loads every patch in the directory and
 * builds a text report: one-off patches get their content type, and any other patch model gets a
 * skip notice. The rollback path first confirms that a storage directory named with the patch ID
 * and an underscore exists under the home's patch storage. It then expands a composite patch into
 * its constituents and returns the content type of the first patch to roll back. Empty or
 * unreadable input yields an empty string, and failures are logged, then rethrown.
 */
package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * ContentTypeHelperImpl
 */
public class ContentTypeHelperImpl implements ContentTypeHelper {

	/**
	 * getContentTypeForPatchApply
	 * 
	 * @see oracle.opatch.opatchsdk.ContentTypeHelper#getContentTypeForPatchApply(java.lang.String)
	 */
	public String getContentTypeForPatchApply(String patchDirectory) throws OPatchException {
		// contentType only holds the latest one-off patch's type; the returned value is out, which
		// gains one block per patch.
		String contentType = "";
		String out = "";
		Path patchDirectoryPath = WrapperFactory.getNioServiceWrapper().getPath(patchDirectory,new String[0]);
		// An empty or unreadable directory returns an empty report instead of throwing.
		if (!isEmpty(patchDirectory) 
				&& Files.isReadable(patchDirectoryPath)) {
			try {
				OPatchPatch[] patchArray = OPatchPatch.getPatches(patchDirectory);
				for (OPatchPatch patch : patchArray) {
					PatchObject patchObject = patch.getPo();
					// Only the "one-off" model reports a content type; other patches still get a
					// line, so every patch ID appears in the report.
					if (patchObject.getPatchInventory().getPatchModel().equals("one-off")) {
						OLogger.log(OLogger.INFO, "Checking patch " + patchObject.getPatchInventory().patchID + ":");
						contentType = patchObject.getPatchInventory().getPatchContentType();
						OLogger.log(OLogger.INFO, "Content Type for Apply: " + contentType);
						// For patch 123 of type X this adds "Checking patch 123:\nContent Type for
						// Apply: X\n", matching the two log lines above.
						out = out + "Checking patch " + patchObject.getPatchInventory().patchID + ":\n";
						out = out + "Content Type for Apply: " + contentType + "\n";
					} else {
						OLogger.log(OLogger.INFO,
								"Patch " + patchObject.getPatchInventory().patchID
										+ " does not support this option and hence this check will be skipped");
						out = out + "Patch " + patchObject.getPatchInventory().patchID
								+ " does not support this option and hence this check will be skipped\n";
					}
				}
			} catch (OPatchException e) {
				// The exception is rethrown unchanged after logging, so any partial report built
				// so far is discarded.
				OLogger.log(OLogger.SEVERE, e.getMessage());
				throw e;
			}
		}
		return out;
	}

	/**
	 * getContentTypeForPatchRollback
	 * 
	 * @see oracle.opatch.opatchsdk.ContentTypeHelper#getContentTypeForPatchRollback(java.lang.String, java.lang.String)
	 */
	public String getContentTypeForPatchRollback(String oracleHome, String patchID) throws Exception {

		// Stays empty unless a patch to roll back is found, so an empty return means no answer
		// rather than an error.
		String contentType = "";
		Path oracleHomePath = WrapperFactory.getNioServiceWrapper().getPath(oracleHome,new String[0]);
		if (!isEmpty(patchID) 
				&& !isEmpty(oracleHome)
				&& Files.isReadable(oracleHomePath)) {
			String[] dirNameArray = new String[1];
			dirNameArray[0] = patchID;
			// Patch storage is the home path, the platform separator, then the storage directory
			// name.
			StringBuffer patchStorage = new StringBuffer(oracleHome + File.separator + OPatchEnv.getPatchStorageName());
			Path patchStoragePath = WrapperFactory.getNioServiceWrapper().getPath(patchStorage.toString(),new String[0]);
			// The filter matches names starting with the ID plus "_", so ID 123 matches "123_x"
			// but not "1234_x".
			DirectoryStream.Filter<Path> dirFilter = this.getDirectoriesFilter(dirNameArray);
			DirectoryStream<Path> dirStream = null;
			Iterator<Path> dirStreamItr = null;
			try {
				dirStream = Files.newDirectoryStream(patchStoragePath, dirFilter);
				dirStreamItr = dirStream.iterator();
				// A missing storage entry is logged only at FINE and returns ""; the finally block
				// still closes the stream.
				if (null == dirStreamItr || !dirStreamItr.hasNext()) {
					OLogger.log(OLogger.FINE,"There is no patchID " + patchID + " under patchStorageDir " + patchStoragePath.toAbsolutePath().toString());
					return contentType;
				}
				//patch storage contains the patch id, find the content type
				String compositeFile = CompositePatchObject.getCompositeFilePathFromOH(oracleHome, patchID);
				String[] constituentList = new String[1];
				constituentList[0] = compositeFile;
				Path compositeFilePath = WrapperFactory.getNioServiceWrapper().getPath(compositeFile, new String[0]);
				// When a composite file exists for this ID, its constituent list replaces the
				// single ID; otherwise only the ID itself is looked up.
				if(Files.exists(compositeFilePath)) {
					constituentList = CompositePatchObject.getConstituentList(compositeFile);
				}
				else {
					constituentList = new String[] {patchID};
				}
				PatchObject[] patchObjects = OPatchUtilHelper.getPatchesToRollback(oracleHome, constituentList,"ContentTypeForPatchRollback");
				// the first patch to roll back determines the content type
				for (PatchObject po : patchObjects) {
					contentType = po.getPatchInventory().getPatchContentType();
					OLogger.log(OLogger.INFO, "Content Type for Rollback: " + contentType);
					return contentType;
				}
			} catch (Exception e) {
				// This catch also covers I/O failures from listing the storage directory; it logs
				// at SEVERE and rethrows.
				OLogger.log(OLogger.SEVERE,e.getMessage());
				throw e;
			} finally {
				// Runs on every exit, including both early returns, so the directory stream is
				// never left open.
				if (dirStream != null) {
					dirStream.close();
				}
			}
		}
		OLogger.log(OLogger.INFO, "Content Type for Rollback: " + contentType);
		return contentType;
	}

	// private methods below
	private boolean isEmpty(String string){
		// The null test comes first, so the later calls never run on null.
		return ((null == string) || (string.equals("")) || string.isEmpty());
	}
	/**
	 * With an empty ID array the filter accepts nothing.
	 */
	private DirectoryStream.Filter<Path> getDirectoriesFilter(final String[] patchIDs)
	{
		DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
			public boolean accept(Path entry)
				throws IOException
			{
				for (String patchID : patchIDs)
				{
					if (entry.getFileName().toString().startsWith(patchID + "_")) {
						return true;
					}
				}
				return false;
			}
		};
		return filter;
	}
}
