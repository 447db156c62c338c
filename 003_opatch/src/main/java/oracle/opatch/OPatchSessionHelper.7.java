package oracle.opatch;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Helper methods for OPatch session routines.
 */
public class OPatchSessionHelper
{
    /**
     * Returns null without locking when Rules.OUIRead_continue() is false, so callers must handle
     * a null result. Any failure while locking reaches the caller as an unchecked
     * RuntimeException.
     */
    public static IIPMRWServices lockInventory(String oracleHomePath)
    {
        StringBuilder buff = new StringBuilder(OPatchEnv.getBufferSize());
        if(OPatchEnv.isOPatchDebug())
        {
            buff.append("N-Apply: lock Oracle Home to get inventory.");
            OLogger.debug(buff.toString());
        }

        IIPMRWServices rwServices = null;
        if(Rules.OUIRead_continue())
        {
            //get IIPMRWServices which also locks the home.
            OLogger.log(OLogger.FINE, "Lock the home to access inventory.");
            try
            {
                rwServices = UtilSession.getRWServices(oracleHomePath);
            }
            catch(Throwable t)
            {
                // Wrapping keeps the cause's message and stack trace, so the log points at the
                // original failure rather than at this rethrow.
                RuntimeException e = new RuntimeException(t.getMessage(), t);
                e.setStackTrace(t.getStackTrace());
                throw e;
            }

            //locking failed
            if(!rwServices.isInventoryLoaded())
            {
                buff.setLength(0);//clean the buffer
                buff.append("NApply was not able to get an Inventory Session.");
                throw new RuntimeException(buff.toString());
            }
        }
        else if(OPatchEnv.isOPatchDebug())
        {
            buff.setLength(0); //clean the buffer
            buff.append("N-Apply: IOC Converted or OUIRead_continue = false, ");
            buff.append("No home locking, Inventory not created.");
            OLogger.debug(buff.toString());
        }

        return rwServices;
    }
    
    /**
     * Collects make actions in patch order, then component order, then action order. An action is
     * kept only if it is a MakeAction and Applicable, was applied OK, and applies to this home and
     * patch location. Returns an empty array, never null, when there are no patch objects or no
     * match.
     */
    public static MakeAction[] getIncludedMakeActions (String oracleHomePath,
        PatchObject[] patchObjects)
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if(OPatchEnv.isOPatchDebug())
        {
            buff.append("OPatchSessionHelper::getIncludedMakeAction()");
            OLogger.debug(buff);
        }
        
        ArrayList orderedList = new ArrayList();

        int size = (patchObjects != null) ? patchObjects.length : 0; 
        MakeAction [] includedMakeActions = new MakeAction[0];
        if(size == 0)
        {
            if(OPatchEnv.isOPatchDebug())
            {
                buff.setLength(0); //clean the buffer
                buff.append("PatchObject array is null or of size 0");
                OLogger.debug(buff);
            }
            return includedMakeActions;
        }
        ArrayList skipList = new ArrayList();
        for(int i=0; i<size; i++)
        {
            PatchObject patchObject = patchObjects[i];
            String patchLoc = patchObject.getPatchLocation();
            PatchComponent [] pcs = patchObject.getIncludedPatchComponents();
            for(int j=0; j<pcs.length; j++)
            {
                PatchComponent pc = pcs[j];
                PatchAction [] pas = patchObject.getPatchActionsForComponent(pc);
                for(int k=0; k<pas.length; k++)
                {
                    PatchAction pa = pas[k];
                    if(pa instanceof MakeAction &&
                       pa instanceof Applicable &&
                       pa.isAppliedOK())
                    {
                        MakeAction ma = (MakeAction)pa;
                        if(ma.applicable(oracleHomePath, patchLoc))
                        {
                            // Duplicates are found with contains(), which uses equals(). Only the
                            // first occurrence keeps its position, and later copies are only
                            // listed in the log message.
                            if(!orderedList.contains(ma))
                            {
                                orderedList.add(ma);
                            }
                            else
                            {
                                skipList.add(ma);
                            }
                        }
                    }
                }
            }
        }

        size = orderedList.size();
        includedMakeActions = new MakeAction[size];
        for(int i=0 ; i<size ; i++)
        {
            Object obj = orderedList.get(i);
            if(!(obj instanceof MakeAction))
            {
                buff.setLength(0);
                buff.append("MergedPatchObject::getIncludedMakeActions() :");
                buff.append("failed to retrieve MakeAction.");
                throw new RuntimeException(buff.toString());
            }

            includedMakeActions[i] = (MakeAction)obj;
        }

        if(skipList.size() > 0)
        {
            StringBuffer msg = new StringBuffer(OPatchEnv.getBufferSize());
            msg.append("The following re-links will ");
            msg.append("eventually be skipped because they are duplicates: ");
            for(int i=0; i<skipList.size(); i++)
            {
                Object obj = skipList.get(i);
                if(obj instanceof MakeAction)
                {
                    MakeAction ma = (MakeAction)obj;
                    // Each target is followed by ", ", so the logged list ends with a trailing
                    // separator.
                    msg.append(ma.getMakeTarget()).append(", ");
                }
            }
            OLogger.printlnOnLog(msg.toString());
        }

        return includedMakeActions;
    }

    /**
     * Verifies the result of applying the patch actions, namely copy, archive,
     * jar, delete-jar and plugin actions.
     */
    public static boolean verifyPatchAction (String oracleHomePath,
        String patchLoc, ArrayList copyActionToVerify,
        ArrayList jarActionToVerify, ArrayList arActionToVerify,
        ArrayList pluginActionToVerify, ArrayList makeActionToVerify,
        ArrayList deleteJarActionToVerify, IIPMReadServices readServices)
        throws IOException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        // keep all fail cases and report one by one
        ArrayList failAction = new ArrayList();
        int size = copyActionToVerify.size();
        if(size > 0)
        {
            OLogger.log(OLogger.FINE, "\n   verifying copy files.");
            OLogger.printlnOnLog("   verifying "+size+" copy files.");
            for(int i=0; i<size; i++)
            {
                CopyAction ca = (CopyAction)copyActionToVerify.get(i);
                boolean ok = ca.verify(oracleHomePath, patchLoc);
                if(!ok)
                {
                    failAction.add(ca);
                }
            }
        } 
        
        size = jarActionToVerify.size();
        // The helper runs even when no jar actions are queued. An action whose class name is
        // missing from the result map is not counted as a failure; only an explicit FALSE is.
        HashMap result = JarActionHelper.verify (oracleHomePath, patchLoc);
        if(size > 0)
        {
            for(int i=0; i<jarActionToVerify.size(); i++)
            {
                JarAction ja = (JarAction)jarActionToVerify.get(i);
                buff.setLength(0); //clear the buffer
                buff.append("Verifying Jar Action: ");
                buff.append(ja.toString());
                OLogger.log(OLogger.FINEST, buff.toString());
                Boolean rs = (Boolean)result.get(ja.getClassName());
                if(rs != null && (rs).booleanValue() == false)
                {
                    failAction.add(ja);
                }
            }
        }

        size = deleteJarActionToVerify.size();
        // Delete-jar results come from a second call to the same helper, looked up by class name
        // in the same way.
        HashMap deleteJarResult = JarActionHelper.verify (oracleHomePath, patchLoc);
        if(size > 0)
        {
            for(int i=0; i<deleteJarActionToVerify.size(); i++)
            {
                DeleteJarAction dja = (DeleteJarAction)deleteJarActionToVerify.get(i);
                buff.setLength(0); //clear the buffer
                buff.append("Verifying Delete Jar Action: ");
                buff.append(dja.toString());
                OLogger.log(OLogger.FINEST, buff.toString());
                Boolean rs = (Boolean)deleteJarResult.get(dja.getClassName());
                if(rs != null && (rs).booleanValue() == false)
                {
                    failAction.add(dja);
                }
            }
        }

        size = arActionToVerify.size();
        if(size > 0)
        {
            OLogger.log(OLogger.FINE, "\n   verifying archive files.");
            OLogger.printlnOnLog("   verifying "+size+" archive files.");
            // if the archive file is the same,
            // combine all targets together,
            // so that it will participate in size
            // check as one verify overhead.
            HashMap archives = new HashMap();
            // Actions on the same archive path are clubbed into the first one seen for that path,
            // so they share one size check. The next loop still verifies every action in the
            // original list.
            for(int i=0; i<arActionToVerify.size(); i++)
            {
                ArchiveAction aa = (ArchiveAction)arActionToVerify.get(i);
                String archive = aa.getRelativeArchivePath();
                if(archives.containsKey(archive))
                {
                    ArchiveAction a = (ArchiveAction)archives.get(archive);
                    a.club(aa);
                }
                else
                {
                    archives.put(archive, aa);
                }
            }
            
            for(int i=0; i<arActionToVerify.size(); i++)
            {
                ArchiveAction aa = (ArchiveAction)arActionToVerify.get(i);
                boolean ok = aa.verify(oracleHomePath, patchLoc);
                if(!ok)
                {
                    long arSizeDiff = aa.getSizeDiff();
                    boolean needToRecord = true;
                    // A failed archive verify with a size difference of exactly 4, on one of the
                    // listed platform IDs, is reported to the user but not recorded as a failure.
                    if (arSizeDiff == 4)
                    {
                        int currentPlatformValue = PatchObjectUtil.getARU_ID(
                            oracleHomePath,
                            readServices);
                        // platforms with a known 'ar' size difference issue
                        if (currentPlatformValue == 23
                            || currentPlatformValue == 173
                            || currentPlatformValue == 267)
                        {
                            String msg =
                                "Verification of 'ar' actions failed. This is a known issue for this platform. "
                                + "Please check the note 353150.1 "
                                + "on \"https://myoraclesupport.oracle.com\" for further information.";
                            OLogger.printlnOnLogAndVerbose(msg);
                            needToRecord = false;
                        }
                    }
                    // The size difference is cleared after every failed verify, whether or not it
                    // is recorded.
                    aa.setSizeDiff(0L);
                    if (needToRecord)
                    {
                        failAction.add(aa);
                    }
                }
            }
        }
        
        size = pluginActionToVerify.size();
        if (size > 0)
        {
            OLogger.log(OLogger.FINE, "\n   verifying plugin actions.");
            OLogger.printlnOnLog("   verifying "+size+" plugin actions.");
            for(int i=0; i<pluginActionToVerify.size(); i++)
            {
                Verifiable va = (Verifiable)pluginActionToVerify.get(i);
                boolean ok = va.verify(oracleHomePath, patchLoc);
                if(!ok)
                {
                    failAction.add(va);
                }
            }
        }

        // make action does not need verification

        size = failAction.size();
        int nCopyFail = 0;
        int nJarFail = 0;
        int nArchiveFail = 0;
        int nPluginFail = 0;
        if(size > 0 )
        {
            // The instanceof checks run in order, so an object matching several types is counted
            // only once, under the first match. Any recorded failure still makes the method return
            // false, even if it matches none of these types.
            for(int i=0; i<size; i++)
            {
                Object obj = failAction.get(i);
                if(obj instanceof CopyAction)
                {
                    nCopyFail++;
                }
                else if(obj instanceof JarAction)
                {
                    nJarFail++;
                }
                else if(obj instanceof ArchiveAction)
                {
                    nArchiveFail++;
                }
                else if(obj instanceof Verifiable)
                {
                    nPluginFail++;
                }
            }
        }

        // clean up patch storage verify directory
        cleanupPatchStorageVerify(oracleHomePath, nJarFail, nArchiveFail);

        if(size > 0)
        {
            if(nCopyFail > 0)
            {
                buff.setLength(0); //clear the buffer
                buff.append("There are ");
                buff.append(nCopyFail);
                buff.append(" copy files under ORACLE_HOME that are not patched.");
                OLogger.log(OLogger.SEVERE, buff.toString());
            }
            if(nJarFail > 0)
            {
                buff.setLength(0); //clear the buffer
                buff.append("There are ");
                buff.append(nJarFail);
                buff.append(" jar files under ORACLE_HOME that are not patched.");
                OLogger.log(OLogger.SEVERE, buff.toString());
            }
            if(nArchiveFail > 0)
            {
                buff.setLength(0); //clear the buffer
                buff.append("There are ");
                buff.append(nArchiveFail);
                buff.append(" archive files under ORACLE_HOME that are not patched.");
                OLogger.log(OLogger.SEVERE, buff.toString());
            }
            if(nPluginFail > 0)
            {
                buff.setLength(0); //clear the buffer
                buff.append("There are ");
                buff.append(nPluginFail);
                buff.append(" plugin actions that are not performed properly.");
                OLogger.log(OLogger.SEVERE, buff.toString());
            }
            return false;
        }

        return true;
    }
    
    /**
     * To remove the patch storage verification directory
     * 
     * @param oracleHomePath
     * @param nJarFail
     * @param nArchiveFail
     */
    private static void cleanupPatchStorageVerify(String oracleHomePath,  int nJarFail, int nArchiveFail)
    {
    	// Jar and archive cleanups sit in separate try blocks, so an error in the first does not
    	// skip the second. All errors are swallowed.
    	StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
    	
    	// JAR-Verify folder  	
    	try{
            if(nJarFail==0){
            	String cleanDir =  OPatchEnv.getPatchStorageVeirifyDirectoryPathForJar(oracleHomePath);
            	String verifyDir = "verify";
            	Path dirToDelete = WrapperFactory.getNioServiceWrapper().getPath(cleanDir);
            	buff.append("Cleaning up \"").append(dirToDelete).append("\" under \"").append(oracleHomePath).append("\", \"").append(verifyDir).append("\".");
        		OLogger.log(OLogger.FINE, buff.toString());
             	SystemCall.deleteRecurse(oracleHomePath, verifyDir, dirToDelete, true);
            }
    	}catch (Throwable e){
    		//execute silently and continue
    	}  
    	// Archive-Verify folder
    	try{
            if(nArchiveFail==0){
            	String cleanDir =  OPatchEnv.getPatchStorageVeirifyDirectoryPathForArchive(oracleHomePath);
            	String verifyDir = "verify";
            	Path dirToDelete = WrapperFactory.getNioServiceWrapper().getPath(cleanDir);
            	buff.setLength(0);
            	buff.append("Cleaning up \"").append(dirToDelete).append("\" under \"").append(oracleHomePath).append("\", \"").append(verifyDir).append("\".");
        		OLogger.log(OLogger.FINE, buff.toString());
             	SystemCall.deleteRecurse(oracleHomePath, verifyDir, dirToDelete, true);
            }
    	}catch (Throwable e){
    		//execute silently and continue
    	}  
    }

    /**
     * Lists a description of every non-rollbackable action and asks whether to continue,
     * defaulting to no. Unless the user agrees, it throws a RuntimeException carrying the
     * localized OUI-67164 text.
     */
    static void promptUserForNonRollbackableActions (String oracleHomePath,
        String patchID, String cookedPatchID, String caller,
        Rollbackable[] nonRollbackableActions) throws RuntimeException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug())
        {
            buff
                .append("OPatchSessionHelper::promptUserForNonRollbackableActions().");
            OLogger.debug(buff);
        }

        buff.setLength(0);
        for (int i = 0; i < nonRollbackableActions.length; i++)
        {
            Object obj = nonRollbackableActions[i];
            if (obj instanceof Rollbackable)
            {
                Rollbackable ra = (Rollbackable)obj;
                // only patch actions have owning components.
                String owningComp = "";
                // Only patch actions have an owning component; other actions are described with an
                // empty one.
                if (obj instanceof PatchAction)
                {
                    PatchAction pa = (PatchAction)obj;
                    owningComp = pa.getOwningComponentDesc();
                }
                String desc =
                    ra.getRollbackableDesc(oracleHomePath, owningComp);
                buff.append(desc);
                buff.append("\n");
            }
        }

        // warn the user and ask whether to proceed
        OLogger
            .println("\n--------------------------------------------------------------------------------");
        OLogger.warn("OUI-67088",
            new Object[] { caller, patchID, buff.toString() });
        String tmpS =
            OLogger.getString("OUI-67164",
                new Object[] { caller, patchID, buff.toString() });

        boolean ignoreBackupError =
            OPatchEnv.proceedWithOperationDefaultNo(new StringBuffer());
        if (!ignoreBackupError)
            throw new RuntimeException(tmpS);
    }

    /**
     * Same flow as the rollback prompt, using OUI-67084 and OUI-67163. Each description is built
     * from the cooked patch ID.
     */
    static void promptUserForNonRestorableActions (String oracleHomePath,
        String patchID, String cookedPatchID, String caller,
        Restorable[] nonRestorableActions) throws RuntimeException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug())
        {
            buff.append("OPatchSessionHelper::promptUserForNonRestorableActions.");
            OLogger.debug(buff);
        }
        
        buff.setLength(0);
        for (int i = 0; i < nonRestorableActions.length; i++)
        {
            Object obj = nonRestorableActions[i];
            if (obj instanceof Restorable)
            {
                Restorable ra = (Restorable)obj;
                String desc =
                    ra.getBackupForRestoreDesc(oracleHomePath, cookedPatchID);
                buff.append(desc);
                buff.append("\n");
            }

        }
        OLogger.warn("OUI-67084",
            new Object[] { caller, patchID, buff.toString() });
        String tmpS =
            OLogger.getString("OUI-67163",
                new Object[] { caller, patchID, buff.toString() });
        
        boolean ignoreBackupError =
            OPatchEnv.proceedWithOperationDefaultNo(new StringBuffer());
        if (!ignoreBackupError)
            throw new RuntimeException(tmpS);
    }

    /**
     * Throws on a null array or at the first null element, naming its index. An empty array
     * passes.
     */
    public static void checkArrayForNull (String arrayType, Object[] array)
        throws NullPointerException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        buff.append("Array of ");
        buff.append(arrayType);
        
        if (array == null)
        {
            buff.append(" is null");
            throw new NullPointerException(buff.toString());
        }
        
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == null)
            {
                buff.append(" has a null element at index ");
                buff.append(i);
                throw new NullPointerException(buff.toString());
            }
        }
    }

    public static void createMPFinal (String oracleHomePath,
        String cookedPatchID, PatchObject[] patchObjects) throws IOException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        
        if(OPatchEnv.isOPatchDebug())
        {
            buff.append("createMPFinal()");
            OLogger.debug(buff);
        }

        // An empty array or a null or blank cooked ID is reported as an IOException, the checked
        // type callers of this method already handle.
        if(patchObjects.length == 0 ||
           cookedPatchID == null || cookedPatchID.equals(""))
        {
            buff.setLength(0);
            buff.append("createMPFinal: null or blank cooked patch ID.");
            OLogger.debug(buff);
            throw new IOException(buff.toString());
        }

        try
        {
            checkArrayForNull("PatchObject", patchObjects);
        }
        catch(NullPointerException e)
        {
            // The null-element NullPointerException is converted to an IOException, keeping its
            // message and stack trace.
            IOException ioe = new IOException(e.getMessage(), e);
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }

        boolean createRacFile = OPatchEnv.isCreateRacFile();
        // With RAC file creation off, nothing is generated. The notice is printed only when the
        // home's patching model code is not 2.
        if(!createRacFile)
        {
            int homePatchingModel = 
                PatchingModel.returnModelCode(oracleHomePath);
            if(homePatchingModel != 2)
            {
                buff.setLength(0); 
                buff.append("Users request no RAC file generation.");
                buff.append("  Do not create MP files.");
                OLogger.println(buff.toString());
            }
            return;
        }
        
        try
        {
            if(OPatchEnv.isOPatchDebug())
            {
                buff.setLength(0);
                buff.append(" generating merged make commands for ");
                buff.append(cookedPatchID);
                OLogger.debug(buff);
            }
            RacFileCreator.mergeMakeActions(oracleHomePath,
                cookedPatchID, patchObjects);
        }
        catch(IOException e) 
        {
            if(OPatchEnv.isOPatchDebug())
            {
                buff.setLength(0);
                buff.append("createMPFinal() failed to generate ");
                buff.append("final make file: ").append(e.getMessage());
                OLogger.debug(buff);
            }
            // The IOException is rethrown unchanged after the debug message.
            throw e; 
        }
    }

    /**
     * No-op for a null or empty location. Every exception is swallowed, so cleanup never aborts
     * the caller.
     */
    public static void cleanupPatchUnzipArea()
    {
        try
        {
            String path = OPatchEnv.getPatchUnzipLocation();
            if(path == null || path.equals("")) return;
            
            if(OPatchEnv.isOPatchDebug())
            {
                StringBuffer buff = new StringBuffer("Cleaning up the ");
                buff.append("directory : \"");
                buff.append(path).append("\"...");
                OLogger.debug(buff);
            }
            
            deleteRecurse(path);
        }
        catch (Exception e) {}
    }

    public static void cleanupUnzipActionArea()
    {
        try
        {
            String path = OPatchEnv.getUnzipActionLocation();
            if(path == null || path.equals("")) return;
            
            if(OPatchEnv.isOPatchDebug())
            {
                StringBuffer buff = new StringBuffer("Cleaning up the ");
                buff.append("directory : \"");
                buff.append(path).append("\"...");
                OLogger.debug(buff);
            }
            
            deleteRecurse(path);
        }
        catch (Exception e) {}
    }

    /**
     * Deletes a file or a directory tree, but only for paths that match the guard below. In report
     * mode nothing is removed, yet file deletions are still logged as done.
     */
    public static void deleteRecurse (String pathToBeDeleted)
    {
    	// You can delete only the patch staging patch_storage directory
    	// It is very dangerous to delete anything else
    	if (pathToBeDeleted==null || pathToBeDeleted.length()==0 || pathToBeDeleted.equals("")
    			|| !pathToBeDeleted.matches("(.*).patch_storage(.*)")) {
    		OLogger.printlnOnLogAndVerbose(" Cannot delete as either pathToBeDeleted is empty or it does not contain .patch_storage :" + pathToBeDeleted);
    		return;
    	}

        boolean ok = true;
        StringBuffer tmpSb = new StringBuffer();
        
        Path fpToBeDeleted =  WrapperFactory.getNioServiceWrapper().getPath(pathToBeDeleted);
        
        // A missing path is silently ignored, which lets repeated cleanups run without error.
        if (!Files.exists(fpToBeDeleted))
            return;

        if (!Files.isDirectory(fpToBeDeleted))
        {
            // file to delete.
            if (!OPatchEnv.isReport())
            {
            	try {
            		Files.deleteIfExists(fpToBeDeleted);
            	} catch ( IOException ex) {
            		ok = false;
            	}
            }

            if(!ok)
            {
                OLogger.printlnOnLogAndVerbose("File \"" + pathToBeDeleted 
                            + "\" could not be deleted");
            }
            else
            {
                OLogger.printlnOnLogAndVerbose("Deleted the file \"" + pathToBeDeleted
                            + "\"");
            }
            return;
        }


        if (Files.isDirectory(fpToBeDeleted))
        {
        	try (DirectoryStream<Path> stream =  Files.newDirectoryStream(fpToBeDeleted)) {
				 for (Path lfiles : stream) {
					// Child paths are built from the parent path, so they keep the patch_storage
					// part and pass the guard on recursion.
					tmpSb = new StringBuffer(fpToBeDeleted.toString());
					tmpSb.append(File.separator).append(lfiles.getFileName().toString());
					deleteRecurse(tmpSb.toString());
			     }
			} catch (IOException e) {
				// A listing failure is only logged. Deleting the directory is still attempted, and
				// it fails while the directory has entries left.
				OLogger.debug(e.getMessage());
			}
        	
        	if (!OPatchEnv.isReport())
            {
            	try {
            		// Files.deleteIfExists throws for a non-empty directory, so any child that
            		// failed to delete makes this report FAILURE.
            		Files.deleteIfExists(fpToBeDeleted);
            	} catch ( IOException ex) {
            		ok = false;
            	}
            }

            if(!ok)
            {
                OLogger.printlnOnLogAndVerbose("Directory \"" + pathToBeDeleted 
                            + "\" could not be deleted (FAILURE)");
            }
            
            return;
        }
    }

}
