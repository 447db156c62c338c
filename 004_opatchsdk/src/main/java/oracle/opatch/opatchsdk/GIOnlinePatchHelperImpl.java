/*
 * Decides whether a patch is flagged as GI online, either among unzipped patches in a directory
 * before apply or for a patch already applied to an Oracle home. The apply path loads every patch
 * in the directory and checks each patch inventory's flag. The rollback path confirms a storage
 * directory named with the patch ID and an underscore, expands a composite patch into its
 * constituents, and checks the patches to roll back. In both paths the answer is true as soon as
 * any single patch carries the flag, and false otherwise, including for empty or unreadable input.
 * Failures are logged, then rethrown.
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

public class GIOnlinePatchHelperImpl implements GIOnlinePatchHelper {

	
	/** 
	 * @param patchDirectory
	 * @return boolean
	 * @throws OPatchException
	 **/	
	public boolean isGIOnlinePatchForPatchApply(String patchDirectory) 
			throws OPatchException {
		
		// Stays false for an empty or unreadable directory or when no patch is flagged.
		boolean isGiOnlinePatch=false;
		Path patchDirectoryPath = WrapperFactory.getNioServiceWrapper().getPath(patchDirectory,new String[0]);
		
		if (!isEmpty(patchDirectory) 
				&& Files.isReadable(patchDirectoryPath)) {
			try {
				OPatchPatch[] patchArray = OPatchPatch.getPatches(patchDirectory);
				
				// Any-match check: for flags [false, true, false] it returns true at the second
				// patch; all false, or no patches, returns false.
				for (OPatchPatch patch : patchArray) {
					
					PatchObject patchObject = patch.getPo();
					
					isGiOnlinePatch = patchObject.getPatchInventory().isGIOnlinePatch();
					
					/* Check specifically for GI online patches
					 * Check only the patch which is set as GIOnlinePatch=true and break
					 * */
					if (isGiOnlinePatch) { 
						return isGiOnlinePatch;
					}
					
				}
				
			} catch (OPatchException e) {
				// Logged at SEVERE and rethrown unchanged, leaving handling to the caller.
				OLogger.log(OLogger.SEVERE, e.getMessage());
				throw e;
			}
		}
		return isGiOnlinePatch;

	}
	
	/**
	 * @param oracleHome
	 * @param patchID
	 * @return boolean
	 * @throws Exception 
	 */
	
	public boolean isGIOnlinePatchForPatchRollback(String oracleHome, String patchID) throws Exception 
	{

		boolean isGiOnlinePatch=false;
		
		Path oracleHomePath = WrapperFactory.getNioServiceWrapper().getPath(oracleHome,new String[0]);
		
		// Both strings must be non-empty and the home readable; otherwise false is returned
		// without touching patch storage.
		if (!isEmpty(patchID) 
				&& !isEmpty(oracleHome)
				&& Files.isReadable(oracleHomePath)) {
			String[] dirNameArray = new String[1];
			dirNameArray[0] = patchID;
			StringBuffer patchStorage = new StringBuffer(oracleHome + File.separator + OPatchEnv.getPatchStorageName());
			Path patchStoragePath = WrapperFactory.getNioServiceWrapper().getPath(patchStorage.toString(),new String[0]);
			DirectoryStream.Filter<Path> dirFilter = this.getDirectoriesFilter(dirNameArray);
			DirectoryStream<Path> dirStream = null;
			Iterator<Path> dirStreamItr = null;
			try {
				// Lists only storage entries whose names start with the patch ID followed by "_".
				dirStream = Files.newDirectoryStream(patchStoragePath, dirFilter);
				dirStreamItr = dirStream.iterator();
				// A missing match skips to the FINE log below and returns false.
				if (null != dirStreamItr && dirStreamItr.hasNext()) {
					String compositeFile = CompositePatchObject.getCompositeFilePathFromOH(oracleHome, patchID);
					String[] constituentList = new String[1];
					constituentList[0] = compositeFile;
					Path compositeFilePath = WrapperFactory.getNioServiceWrapper().getPath(compositeFile, new String[0]);
					// An existing composite file supplies the constituent IDs; otherwise the
					// single patch ID is checked.
					if(Files.exists(compositeFilePath)) {
						constituentList = CompositePatchObject.getConstituentList(compositeFile);
					}
					else {
						constituentList = new String[] {patchID};
					}

					PatchObject[] patchObjects = OPatchUtilHelper.getPatchesToRollback(oracleHome, constituentList,"isGIOnlinePatchForPatchRollback");
					
					// Same any-match rule as apply: the first flagged patch returns true.
					for(PatchObject po : patchObjects) {
						
						isGiOnlinePatch = po.getPatchInventory().isGIOnlinePatch();
						
						/* Check specifically for GI online patches
						 * Check only the patch which is set as GIOnlinePatch=true and break
						 * */
						if(isGiOnlinePatch){
							return isGiOnlinePatch;
						}
					}
					// No flagged patch among those to roll back, or an empty array, gives false.
					return isGiOnlinePatch;
				}
				OLogger.log(OLogger.FINE,"There is no patchID " + patchID + " under patchStorageDir " + patchStoragePath.toAbsolutePath().toString());
			} catch (Exception e) {
				OLogger.log(OLogger.SEVERE,e.getMessage());
				throw e;
			} finally {
				// Closes the stream on every exit, including the early returns inside the try.
				if (dirStream != null) {
					dirStream.close();
				}
			}
		}
		return isGiOnlinePatch;
	}
	/**
	 * Null is tested first, so the string calls never run on null.
	 */
	private boolean isEmpty(String string){
		return ((null == string) || (string.equals("")) || string.isEmpty());
	}
	/**
	 * The returned filter accepts an entry when its file name starts with any given ID plus "_";
	 * an empty array accepts nothing.
	 */
	private DirectoryStream.Filter<Path> getDirectoriesFilter(final String[] patchIds)
	{
		DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
			public boolean accept(Path entry)
				throws IOException
			{
				for (String patchId : patchIds)
				{
					if (entry.getFileName().toString().startsWith(patchId + "_")) {
						return true;
					}
				}
				return false;
			}
		};
		return filter;
	}


}
