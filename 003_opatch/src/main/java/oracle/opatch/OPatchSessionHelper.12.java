package oracle.opatch;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchSessionHelper {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Returns the ids of the patches overlaid by pObj (the active constituents for a composite),
    // leaving out those that are already active constituents of pObj
    private static List<String> getOverlayComposites(PatchObject pObj, Map<String, PatchObject> patchMap) {
        // The set drops patches reached through more than one overlay; the order of the returned
        // list follows the HashSet, not the overlay order.
        List<String> resultList = new ArrayList<String>();
        Set<String> resultSet   = new HashSet<String>();

        String patchId = pObj.getPatchID();
        List<String> pObjActiveConstituentsList = getConstituentActives(pObj);
        
        String[] overlayPatchList = pObj.getOverLayOneOffs();

        if (overlayPatchList != null && overlayPatchList.length > 0) {
            for (String overlayPatch : overlayPatchList) {
                // Overlay IDs that are not in patchMap are skipped.
                PatchObject overlayPatchObj = patchMap.get(overlayPatch);
                List<String> overlayActiveConstituentsList = new ArrayList<String>();

                if (overlayPatchObj != null) {
                    if (overlayPatchObj.getIsComposite()) {
                        for (String overlay : getConstituentActives(overlayPatchObj)) {
                            if (!pObjActiveConstituentsList.contains(overlay)) {
                                 resultSet.add(overlay);
                            }
                        }
                    }
                    else {
                        String overlay = overlayPatchObj.getPatchID();
                        if (!pObjActiveConstituentsList.contains(overlay)) {
                             resultSet.add(overlay);
                        }
                    }
                }
            }
        }
        
        resultList.addAll(resultSet);
        
        return resultList;
    }


    /**
     * Splits the comma separated active constituent field, for example "1,2" gives ["1","2"];
     * entries are not trimmed, and a null or empty field gives an empty list.
     */
    private static List<String> getConstituentActives(PatchObject pObj) {
        List<String> resultList = new ArrayList<String>();
        String temp = pObj.getPatchInventory().constituentActiveField;
        if (temp != null && temp.length() > 0) {
            for (String part: temp.split(",")) {
                resultList.add(part);
            }
        }
        return resultList;
    }    


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Sorts the patches so that each patch comes after the patches it overlays
    // or supersedes. When not sorting for apply, the order is reversed.
    public static PatchObject[] sortOnOverlay_old(PatchObject[] pObjs, boolean forApply) {
        boolean isOverlay = false;
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        buff.append("OPatchSessionHelper::sortOnOverlay()");
        List<PatchObject> pList = new ArrayList<PatchObject>();
        if (pObjs == null || pObjs.length == 0 || pObjs.length == 1 ) {
            buff.append(" pObjs is null or 0 or 1, so no sorting.");
            OLogger.debug(buff);
            return pObjs;
        }

        buff.append(" Given list - ");
        for (int pIter = 0; pIter < pObjs.length; pIter++) {
            pList.add(pObjs[pIter]);
            buff.append("  ").append(pObjs[pIter].getPatchID());
        }
        OLogger.justlog(OLogger.INFO, new String(buff));
        
        // find the active constituent of a composite among the given patches, if any
        String activeConstituentId = hasOneComposite(pList);

        // Each patch is moved right after the patch it overlays or supersedes, and i only advances
        // when nothing is moved, so the entry that lands at i is checked again. For [A,B] with A
        // overlaying B: A moves to index 1 giving [B,A]; then neither B nor A (whose overlaid B
        // now sits before it) needs to move, and the loop ends.
        for (int i = 0; i < pList.size() ; ) {
            int moveTo = -1;
            for (int j = 0; j < pList.size(); j++) {
                PatchObject p = pList.get(i);
                PatchObject q = pList.get(j);
                if (!p.equals(q)){
                    if (p.isOverlay(q.getPatchID()) || p.isSuperset(q)){
                        isOverlay = true;
                        // moveTo ends up as the last overlaid patch found in the scan. An overlaid
                        // patch that already sits before p resets it to -1, so only patches still
                        // ahead of p can pull it forward.
                        if (i > j)
                            moveTo = -1;
                        else
                            moveTo = j;
                        // Two patches that overlay or supersede each other would swap places
                        // forever, so this case is rejected with an exception instead.
                        if (q.isOverlay(p.getPatchID()) || q.isSuperset(p)){
                            buff.setLength(0);
                            buff.append("Circular overlay between patch ");
                            buff.append(p.getPatchID()).append(" and patch ");
                            buff.append(q.getPatchID());
                            RuntimeException re = new RuntimeException(buff
                                                                        .toString());
                            throw re;
                        }
                    }
                }
            }
            if (moveTo != -1){
                PatchObject removeAtIndex = pList.get(i);
                PatchObject moveToIndex   = pList.get(moveTo);
                // Once a composite is among the patches, a patch outside it that overlays a member
                // is placed at the position of the active constituent rather than right after the
                // member.
                if (activeConstituentId != null && !isSubPatchOfComposite(removeAtIndex, activeConstituentId)) {
                    // The moving patch does not belong to the composite, and the overlaid patch belongs to it, so it is inserted at the end of the composite
                    if (isSubPatchOfComposite(moveToIndex, activeConstituentId)) {
                        // Use the index of the active patch in the composite instead of moveTo
                        int indexOfActivePatch = getIndexOfActivePatchInComposite(pList, activeConstituentId);
                        OLogger.justlog(OLogger.INFO, "Will move after end of PSU, index: "+indexOfActivePatch);
                        PatchObject p = pList.remove(i);
                        pList.add(indexOfActivePatch, p);
                    }
                }
                else {
                    // After remove(i) every later index shifts down by one, so add(moveTo) puts p
                    // directly behind the patch that was at moveTo.
                    PatchObject p = pList.remove(i);
                    pList.add(moveTo, p);
                }
            }
            else {
               // no more overlay
               i++; 
            }
        }
        if (isOverlay) {
            PatchObject[] sortList = new PatchObject[pList.size()];
            buff.setLength(0);
            buff.append("Final sorted list is : ");
            // The list is built in apply order; rollback callers get the same order reversed, so a
            // patch is rolled back before the patches it overlays.
            if (forApply)
                for (int j = 0, i = 0; i < pList.size(); j++, i++) {
                    sortList[j] = pList.get(i);
                    buff.append(" ").append(sortList[j].getPatchID());
                }
            else
                for (int j = pList.size() - 1, i = 0; j >= 0; j--, i++) {
                    sortList[i] = pList.get(j);
                    buff.append(" ").append(sortList[i].getPatchID());
                }
            OLogger.justlog(OLogger.INFO, new String(buff));
            return sortList;
        }
        else {
            // The caller's own array is returned untouched when no patch overlays another.
            return pObjs;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Sorts the entries so that each entry comes after the entries it overlays.
    public static OneOffEntry[] sortOnOverlay(OneOffEntry[] pObjs) {
        boolean isOverlay = false;
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        buff.append("OPatchSessionHelper::sortOnOverlay()");
        ArrayList pList = new ArrayList();
        if (pObjs == null || pObjs.length == 0 || pObjs.length == 1 ) {
            buff.append(" pObjs is null or 0 or 1, so no sorting.");
            OLogger.debug(buff);
            return pObjs;
        }

        buff.append(" Given list - ");
        for (int pIter = 0; pIter < pObjs.length; pIter++) {
            pList.add(pObjs[pIter]);
            buff.append("  ").append(pObjs[pIter].getID());
        }
        OLogger.debug(buff);

        // Same move-and-recheck loop as sortOnOverlay_old, but only overlay relations count and
        // there is no composite handling or reversal.
        for (int i = 0; i < pList.size() ; ) {
            int moveTo = -1;
            for (int j = 0; j < pList.size(); j++) {
                OneOffEntry p = (OneOffEntry) pList.get(i);
                OneOffEntry q = (OneOffEntry) pList.get(j);
                if (!p.equals(q)){
                    if (p.isOverlay(q.getID())){
                        isOverlay = true;
                        if (i > j)
                            moveTo = -1;
                        else
                            moveTo = j;
                        // Mutual overlay would make the two entries swap forever, so it is
                        // rejected.
                        if (q.isOverlay(p.getID())){
                            buff.setLength(0);
                            buff.append("Circular overlay between patch ");
                            buff.append(p.getID()).append(" and patch ");
                            buff.append(q.getID());
                            RuntimeException re = new RuntimeException(buff
                                                                        .toString());
                            throw re;
                        }
                    }
                }
            }
            if (moveTo != -1){
                OneOffEntry p = (OneOffEntry) pList.remove(i);
                pList.add(moveTo, p);
            }
            else {
               // no more overlay
               i++; 
            }
        }
        if (isOverlay) {
            OneOffEntry[] sortList = new OneOffEntry[pList.size()];
            buff.setLength(0);
            buff.append("Final sorted list is : ");
            for (int j = 0, i = 0; i < pList.size(); j++, i++) {
                sortList[j] = (OneOffEntry) pList.get(i);
                buff.append(" ").append(sortList[j].getID());
            }
            OLogger.debug(buff);
            return sortList;
        }
        else {
            return pObjs;
        }
    }
   
    
    public static PatchObject[] sortOnApplyTime(PatchObject[] pObjs, String oracleHomePath) {
        IIPMReadServices readServices = null;
        try {
            readServices = PrereqSession.getReadServices(oracleHomePath);
        } catch (Throwable t) {
            // The read-service failure is rethrown unchecked with its message and stack trace.
            RuntimeException e = new RuntimeException(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            throw e;
        }
        OneOffEntry[] oneOffs = readServices.getInstalledPatchesIncludeInactive(); 
        
        List<PatchObject> sortList   = new ArrayList<PatchObject>();
        // The array keeps pObjs.length slots, so patches not found in the inventory leave null
        // entries at the end.
        PatchObject[] sortArrays = new PatchObject[pObjs.length];
        
        Map<String, PatchObject> rObjMap     = new HashMap<String, PatchObject>();
        for(PatchObject po : pObjs){
            // A patch ID given twice keeps only its last PatchObject.
            rObjMap.put(po.getPatchID(), po);
        }
        
        // The installed patches are walked from last to first, so the result is in the reverse of
        // inventory order, and only patches present in the inventory are kept.
        for(int i = oneOffs.length-1; i>=0; i--){
            OneOffEntry oneOff = oneOffs[i];
            if(rObjMap.containsKey(oneOff.getPatchID())){
                sortList.add(rObjMap.get(oneOff.getPatchID()));
            }
        }
        
        sortList.toArray(sortArrays);
        return sortArrays;        
    }
     
   

   // This method retrieves the oracle home of all the dbs registered with the crs of the machine
    public static String[] getDBHomes(String crsHome)
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug())
        {
            buff.append("OPatchSessionHelper::getDBHomes() call");
            OLogger.debug(buff);
        }
        ArrayList dbHomes = new ArrayList();
        String srvctl = crsHome + File.separator + "bin" + File.separator + "srvctl";
        Path nioSrvctl = WrapperFactory.getNioServiceWrapper().getPath(srvctl);
        // Missing srvctl is an error, while a failing "srvctl config" only yields an empty result.
        if(!Files.exists(nioSrvctl)){
            buff.setLength(0);
            buff.append("Command 'srvctl' does not exist in CRS home. Please provide valid CRS home.");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }        
        String getinstancesCmd = srvctl + " config";
        SystemCall.ExecReturn rs = SystemCall.runtimeExec(getinstancesCmd);
        if (rs.isOK())
        {
            // "srvctl config" prints one database name per line; blank lines are skipped.
            String[] instances = rs.getNormalMessage().split("\n");            
            for(int i=0;i<instances.length;i++)
            {
                if(instances[i]!=null && !instances[i].equals(""))
                {
                    String getdbhomesCmd = getinstancesCmd + " database -d " + instances[i];
                    SystemCall.ExecReturn dbhomesRs = SystemCall.runtimeExec(getdbhomesCmd);
                    if (dbhomesRs.isOK())
                    {
                        String[] sentences = dbhomesRs.getNormalMessage().split("\n");
                        for(int j=0;j<sentences.length;j++)
                        {
                            if(sentences[j].startsWith("Oracle home:"))
                            {
                                // The +1 skips the blank after the colon, so "Oracle home:
                                // /u01/db" yields "/u01/db".
                                dbHomes.add(sentences[j].substring("Oracle home:".length() + 1));
                            }
                        }
                        // No "Oracle home:" line, take the third column of three-column lines
                        if(dbHomes.size() == 0)
                        {
                            for(int j=0;j<sentences.length;j++)
                            {
                                TreeSet set = new TreeSet();
                                // A line with leading whitespace splits into an empty first token
                                // plus the columns, so it does not count as three columns.
                                String[] parts = sentences[j].split("\\s+");
                                if (parts == null || parts.length != 3) 
                                    continue;
                                
                                if (parts[2] == null || parts[2].trim().equals("")) 
                                    continue;
                                
                                set.add(parts[2]);
                                if (set.size() == 0) 
                                    continue;
                                
                                dbHomes.addAll(set);
                            }
                        }
                    }		
                    else
                    {
                        // When the per-database query fails, the verbose listing of all databases
                        // is used and the second whitespace separated column of each line is
                        // taken.
                        getdbhomesCmd = getinstancesCmd + " database -v";
                        dbhomesRs = SystemCall.runtimeExec(getdbhomesCmd);
                        if (dbhomesRs.isOK())
                        {
                            String[] outputs = dbhomesRs.getNormalMessage().split("\n");
                            for(int j=0;j<outputs.length;j++)
                            {
                                dbHomes.add(outputs[j].split("\\s+")[1]);
                            }
                        }
                    }
                }
            }
        }	
        String[] allDBHomes = new String[dbHomes.size()];
        dbHomes.toArray(allDBHomes);
        return allDBHomes;
    }




    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Creates the session properties file of the given oracle home with the
    // session name, session ID, patch IDs and triggered patch IDs.
    // Sample file output:
    // ==============================================
    // SessionName=OPatchSession
    // SessionID=9876544321
    // PatchID=1234567,1568756,1356798
    // TriggeredPatchID=
    // ==============================================
    public static void createSessionProperties(String oracleHomePath,
                                          String session,
                                          String sessionID,
                                          String[] patchID,
                                          String[] triggeredPatchID) throws RuntimeException{
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug()) {
            buff.append("OPatchSessionHelper::createSessionProperties()");
            OLogger.debug(buff);
        }
        String propertiesPath = OPatchEnv.getSessionProperties(oracleHomePath);

        // Iterate over patchID and form the property.
        StringBuffer combinedpatchID = new StringBuffer();
        StringBuffer combinedTriggeredPatchID = new StringBuffer();
        // At least one patch ID is required; an empty triggered list just leaves
        // "TriggeredPatchID=" empty.
        if (patchID == null || patchID.length == 0) {
            throw new RuntimeException("PatchID not specified");
        }
        else {
            combinedpatchID.append(patchID[0]);
            for (int i = 1; i < patchID.length; i++) {
                combinedpatchID.append(",");
                combinedpatchID.append(patchID[i]);
            }
        }
        if ((triggeredPatchID != null) &&
            (triggeredPatchID.length > 0)) {
            combinedTriggeredPatchID.append(triggeredPatchID[0]);
            for (int i = 1; i < triggeredPatchID.length; i++) {
                combinedTriggeredPatchID.append(",");
                combinedTriggeredPatchID.append(triggeredPatchID[i]);
            }
        }

        // form the properties file content
        StringBuffer fileContents = new StringBuffer("");
        fileContents.append("SessionName=");
        fileContents.append(session);
        fileContents.append("\n");
        fileContents.append("SessionID=");
        fileContents.append(sessionID);
        fileContents.append("\n");
        fileContents.append("PatchID=");
        fileContents.append(combinedpatchID);
        fileContents.append("\n");
        fileContents.append("TriggeredPatchID=");
        fileContents.append(combinedTriggeredPatchID);
        
        // Write the properties to the file.
        if (OPatchEnv.isOPatchDebug()) {
            buff.setLength(0);
            buff.append("Writing the session properties file with the following :\n");
            buff.append(fileContents);
            OLogger.debug(buff);
        }
        Path f = WrapperFactory.getNioServiceWrapper().getPath(propertiesPath);
        try{
            // The old file is removed first so the new one is created with the permissions set
            // below rather than inheriting those of an earlier file.
            Files.deleteIfExists(f);
        } catch (IOException e) {
            buff.setLength(0);
            buff.append("Unable to delete the existing file \"");
            buff.append(propertiesPath);
            buff.append("\"");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }
        try {
            SystemCall.createNewFile(propertiesPath);
            // POSIX permissions are not supported on Windows file systems, where
            // setPosixFilePermissions would throw UnsupportedOperationException.
            if (!OPatchEnv.isWindows()) {
                // Owner read and write, group read, nothing for others; set before any content is
                // written.
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r-----");
                Files.setPosixFilePermissions(f, perms);
            }
            OutputStream fop = Files.newOutputStream(f);
            PrintStream ps = new PrintStream(fop);
            // println ends the last property with a newline.
            ps.println(fileContents);
            ps.close();
            fop.close();
        } catch (FileNotFoundException e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } catch (IOException ioe) {
            RuntimeException re = new RuntimeException(ioe);
            re.setStackTrace(ioe.getStackTrace());
            throw re;
        }
    }

    public static void loadExternalLibFile(String libFilePath)
    {
    }

    /*
     * Runs cleanup with the log file level turned off, and sets it back to
     * INFO afterwards.
     */
    public static void cleanupWithoutLog(String oracleHomePath) {
        try {
            // The log file level is turned back on at INFO afterwards, not at whatever level was
            // set before.
            OPatchACL.invokeOLogger(new OPatchSessionHelper(), "setLogFileLevel", new Object[]{Level.OFF.intValue()});
            cleanup(oracleHomePath);
            OPatchACL.invokeOLogger(new OPatchSessionHelper(), "setLogFileLevel", new Object[]{Level.INFO.intValue()});
        } catch (IllegalAccessException e) {
            OLogger.printStackTrace(e);
        }
    }

    public static void cleanup(String oracleHomePath) {
        // Cleanup runs if either the system write rule or the OUI read rule allows continuing.
        if (!Rules.SystemWrite_continue() && !Rules.OUIRead_continue())
        {
            return;
        }
        try {
            // The silent flag is saved so it can be put back once cleanup has run.
            boolean isSilent = OPatchEnv.isSilent();
            OPatchEnv.setSilent(true);
            OPatchACL.invokeOLogger(new OPatchSessionHelper(), "disableConsoleOutput", null);
            // clean up the jar action cache
            JarActionHelper.cleanUpDeleteJarActionCache();

            OUSession.cleanup(oracleHomePath);
            OPatchEnv.setSilent(isSilent);        
        } catch (ExitOPatchException e) {
            OLogger.printStackTrace(e); 
        } catch (RuntimeException e) {
            OLogger.printStackTrace(e); 
        } catch (IllegalAccessException e) {
            OLogger.printStackTrace(e); 
        } finally {
            // Console output is turned back on even if cleanup threw.
            try {
                OPatchACL.invokeOLogger(new OPatchSessionHelper(), "enableConsoleOutput", null);
            } catch (IllegalAccessException e) {
                OLogger.printStackTrace(e);
            }
        }

    }


    private static Method initAddMethod() {
        try {
            // addURL is protected in URLClassLoader, so it is looked up reflectively and made
            // accessible; any failure, including the one from setAccessible, is rethrown
            // unchecked.
            Method add = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            add.setAccessible(true);
            return add;
        } catch (Exception e) {
            RuntimeException rt = new RuntimeException(e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }
    }

    public static void loadFMWRelatedLibFile() {
      Properties prop = System.getProperties();
      boolean isWindows = OPatchEnv.isWindows();
      if(prop != null) {
        String oh = prop.getProperty("OPatch.ORACLE_HOME");
        String fmwComponentHome = prop.getProperty("OPatch.FMW_COMPONENT_HOME");
        String commonComponentsHome = prop.getProperty("OPatch.COMMON_COMPONENTS_HOME");
        String weblogicClasspath = prop.getProperty("OPatch.WEBLOGIC_CLASSPATH");
        String opatchClasspath = prop.getProperty("OPatch.OPATCH_CLASSPATH");
        String classpath = prop.getProperty("java.class.path");
         StringTokenizer st1 = null;

        if(null != weblogicClasspath) {
          // Add the weblogic classpath to the java classpath
          if (isWindows) {
              classpath = classpath + ";" + weblogicClasspath;
              st1 = new StringTokenizer(weblogicClasspath,";");
          } else {
              classpath = classpath + ":" + weblogicClasspath;
              st1 = new StringTokenizer(weblogicClasspath,":");
          }
          // java.class.path is updated as soon as the WebLogic entries are added; it is set again
          // below with the remaining jars.
          prop.setProperty("java.class.path", classpath);
        }
         StringTokenizer st2 = null;
         if(null != classpath) {
            if (isWindows) {
               classpath = classpath + ";" + opatchClasspath;
               st2 = new StringTokenizer(opatchClasspath,";");
     
         } else {
               classpath = classpath + ":" + opatchClasspath;
               st2 = new StringTokenizer(opatchClasspath,":");
            }
         }
        
        ArrayList fmwRelatedLibFileList = new ArrayList();
        StringBuffer libFile = new StringBuffer("");

        libFile.append(fmwComponentHome);
        libFile.append(File.separator);
        libFile.append("soa");
        libFile.append(File.separator);
        libFile.append("modules");
        libFile.append(File.separator);
        libFile.append("oracle.soa.fabric_11.1.1");
        libFile.append(File.separator);
        libFile.append("oracle.soa.wlstman.jar");

        fmwRelatedLibFileList.add(libFile.toString());
        if (isWindows) {
            classpath = classpath + ";" + libFile.toString();
        } else {
            classpath = classpath + ":" + libFile.toString();
        }

        libFile = new StringBuffer("");
        libFile.append(commonComponentsHome);
        libFile.append(File.separator);
        libFile.append("modules");
        libFile.append(File.separator);
        libFile.append("oracle.ldap_11.1.1");
        libFile.append(File.separator);
        libFile.append("ldifloadtool.jar");
        fmwRelatedLibFileList.add(libFile.toString());
        if (isWindows) {
            classpath = classpath + ";" + libFile.toString();
        } else {
            classpath = classpath + ":" + libFile.toString();
        }

	libFile = new StringBuffer("");
	libFile.append(oh);
	libFile.append(File.separator);
	libFile.append("biapps");
	libFile.append(File.separator);
	libFile.append("patch");
	libFile.append(File.separator);
	libFile.append("biappspatch.jar");
	fmwRelatedLibFileList.add(libFile.toString());
	if (isWindows) {
		classpath = classpath + ";" + libFile.toString();
	} else {
		classpath = classpath + ":" + libFile.toString();
	}

	// The full classpath must be in the system property before the out-of-process JVMs are updated
	// from it.
	prop.setProperty("java.class.path", classpath);

	// explicitly update the classpath for OOP JVMs
	OPatchOOPHelper.updateClassPath();

	// Add weblogic jars to the fmwRelatedLibFileList
	while (st1 != null && st1.hasMoreTokens())
	{
		String libPath = st1.nextToken();
		fmwRelatedLibFileList.add(libPath);
	}

	// Add opatch classpath jars to the fmwRelatedLibFileList
	while (st2 != null && st2.hasMoreTokens())
	{
		String libPath = st2.nextToken();
		fmwRelatedLibFileList.add(libPath);
	}
            
	// Load all the jars, also into the OOP JVMs
	for(int i=0;i<fmwRelatedLibFileList.size();i++){
		loadExternalLibFile((String)fmwRelatedLibFileList.get(i));
		OPatchOOPHelper.loadExternalLibs((String)(fmwRelatedLibFileList.get(i)));
	}
	  
      } 
    }
}
