package oracle.opatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Static helpers that read and rewrite the online and sql patch property files and run the sql and
 * prereq steps.
 */
public class OPatchSessionHelper {

    /**
     * Returns the list of instances patched for the online patches recorded in the
     * online property file that are no longer installed (rolled back).
     */

    protected static String getInstancesPatchedForRolledBackPatches(String oracleHomePath, ArrayList installedIDs) {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        String onlineIDs = "";

        Properties p = getOnlinePropertyFromFile(oracleHomePath);
        if (p == null)
            return buff.toString();

        onlineIDs = p.getProperty("PATCH_ID");
        if (onlineIDs == null || onlineIDs.equals(""))
            return buff.toString();

        ArrayList onlineIdList = new ArrayList();
        // split drops trailing empty entries but keeps leading ones. "1,2," gives [1,2] and ",1"
        // gives ["",1].
        String onlinePatches[] = onlineIDs.split(",");

        for (int i = 0; i < onlinePatches.length; i++) {
            onlineIdList.add(onlinePatches[i]);
        }

        ArrayList notInstalledOnlineIDs = new ArrayList();

        // Matching uses String.equals with no trimming, so an entry must equal an installed ID
        // exactly to be removed.
        onlineIdList.removeAll(installedIDs);
        notInstalledOnlineIDs = onlineIdList;

        String sidInfo = "";
        String id = "";
        for (int i = 0; (notInstalledOnlineIDs != null) && i < notInstalledOnlineIDs.size(); i++) {
            id = (String) notInstalledOnlineIDs.get(i);
            sidInfo = getInstancesPatched(oracleHomePath, id, false, "");
            // Patches with null or empty instance info are left out of the report.
            if (sidInfo != null && !sidInfo.equals("")) {
                buff.append("\n   Patch ID : " + id);
                buff.append("\n   Instances:");
                buff.append("\n     " + sidInfo);
                buff.append("\n");
            }
        }

        StringBuffer tag = new StringBuffer(OPatchEnv.getBufferSize());
        // The heading is added only when at least one patch produced output. Otherwise the result
        // is an empty string.
        if (!buff.toString().equals("")) {
            tag.append("\nList of Instances patched for the following rolled back online patch(es):");
        }
        tag.append(buff);
        return tag.toString();

    }

    /*
        This function reads a text file and returns its contents as strings.
     */
    public static String readTextFile(String fileName) throws RuntimeException {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        BufferedReader readFile = null;

        // open the file
        try {
            readFile = new BufferedReader(new FileReader(fileName));
        } catch (Exception e) {
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            // Copying the trace makes the wrapper report the original failure site.
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }

        // read the file
        char charArray[] = new char[1024];
        int numChars = 0;
        try {
            // read returns -1 only at end of file, so every chunk read, even a short last one, is
            // appended.
            while ((numChars = readFile.read(charArray)) > -1) {
                buff.append(String.valueOf(charArray, 0, numChars));
            }
        } catch (IOException e) {
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        } finally {
            try {
                // readFile is non-null here because a failed open throws before the try that owns
                // this finally.
                readFile.close();
            } catch (IOException e) {
                OLogger.printStackTrace(e);
            }
        }

        return buff.toString();
    }//end of readTextFile()
	
    public static String getPtlToolLocation() throws Exception {
        String ptlToolLoc = "";
        OPatchProperty prop = new OPatchProperty();
        try {
            ptlToolLoc = prop.getPtlpatchCommand();
        } catch (Exception e) {
            throw e;
        }
        return ptlToolLoc;
    }


    /**
     * getSqlPropertyFromFile(String oracleHomePath,String cookedPatchID)
     * It gets the SqlPatchProperties From File system and returns the object
     */
    public static Properties getSqlPropertyFromFile(String oracleHomePath, String cookedPatchID) {
        String sqlPropertyFilePath = OPatchEnv.getSqlPropertyFilePath(oracleHomePath, cookedPatchID);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
        // Null means the file is absent or unreadable. Callers treat that as having no sql
        // properties.
        if (!(Files.exists(f) && Files.isReadable(f))) {
            return null;
        }
        Properties p = new Properties();
        try {
            InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath));
            p.load(fin);
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            return null;
        }
        return p;
    }


    /**
     * getOnlinePropertyFromFile(String oracleHomePath)
     * It gets the OnlinePatchProperties From File system and returns the object
     * If the file is not readable, a null object is returned
     */
    public static Properties getOnlinePropertyFromFile(String oracleHomePath) {
        String onlinePropertyFilePath = OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);

        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
        // Null covers both a missing or unreadable file and a load failure.
        if (!(Files.exists(f) && Files.isReadable(f))) {
            return null;
        }
        Properties p = new Properties();
        try {
            InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath));
            p.load(fin);
            fin.close();
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            return null;
        }
        return p;
    }

    /**
     * getOnlinePropertyFromSpecifiedFileObj(Path f,String filePath)
     * It gets the OnlinePatchProperties From File system and returns the object
     * If the file is not readable, a null object is returned
     * Reads the file from the specified file path
     */
    public static Properties getOnlinePropertyFromSpecifiedFileObj(Path f, String filePath) {
        // The existence check uses f, but the load reads filePath, so both must name the same
        // file.
        if (!(Files.exists(f) && Files.isReadable(f))) {
            return null;
        }
        Properties p = new Properties();
        try {
            InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(filePath));
            p.load(fin);
            fin.close();
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            return null;
        }
        return p;
    }

    /**
     * setOnlinePropertyToFile(String oracleHomePath,Properties p,String nodeName)
     * Sets the OnlinePatchProperties to that specified in the Properties object p
     */
    public static void setOnlinePropertyToFile(String oracleHomePath, Properties p, String nodeName) {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug()) {
            buff.append("OPatchSessionHelper::setOnlinePropertyToFile()");
            OLogger.debug(buff);
        }

        String onlinePropertyFilePath = OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
        // The file is only rewritten, never created. A missing file is silently skipped.
        if (!(Files.exists(f))) {
            return;
        }


        try {
            // newOutputStream truncates, so after store the file holds exactly the entries in p.
            OutputStream fout = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath));
            p.store(fout, null);
            fout.close();
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            buff.setLength(0);
            buff.append("Unable to commit changes to the online patch properties file ");
            buff.append("for the node \"" + nodeName + "\"");
            buff.append("\nThe online patch properties file is located at \"" + onlinePropertyFilePath + "\"");
            buff.append("\nPlease see log file for details.");
            // A failed write is only logged as a warning. Callers are not told.
            OLogger.warn("OUI-67124", new Object[]{buff.toString()});
        }
    }

    /**
     * Adds the patch ID to the PATCH_ID entry of the online property file and records
     * the SIDs of the given node under the patch's _ONLINE_SID entry.
     */
    public static void setOnlinePropertyToFile(String oracleHomePath, String nodeName, String patchID) throws RuntimeException {
        Properties newOnlineProp = new Properties();
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        Properties oldOnlineProp = getOnlinePropertyFromFile(oracleHomePath);
        // Unlike the Properties overload, a missing or unreadable file here is an error.
        if (oldOnlineProp == null) {
            throw new RuntimeException("Unable to setup the online properties file for the node \"" + nodeName + "\"");
        }
        String patchIDs = oldOnlineProp.getProperty("PATCH_ID");

        String sidArray[] = OPatchEnv.getDBSIDs();
        String dbNodes[] = OPatchEnv.getDBNodes();
        StringBuffer sidValue = new StringBuffer();

        // sidArray and dbNodes are parallel arrays, so dbNodes must be at least as long as
        // sidArray. A SID with an empty node belongs to the local node.
        for (int sidCount = 0; sidCount < sidArray.length; sidCount++) {
            String localNode = OPatchEnv.getLocalNode();
            if ((dbNodes[sidCount].equals(nodeName))) {
                sidValue.append(sidArray[sidCount]);
                sidValue.append(",");
            } else if ((dbNodes[sidCount].equals("")) && (nodeName.equals(localNode))) {
                sidValue.append(sidArray[sidCount]);
                sidValue.append(",");
            }
        }
        // Drops the trailing separator left by the loop. SIDs a and b give "a,b," and then "a,b".
        if (sidValue.toString().endsWith(",")) {
            String temp = sidValue.toString().substring(0, sidValue.toString().length() - 1);
            sidValue = new StringBuffer(temp);
        }

        String sidKey = "";
        buff.append(patchID);
        buff.append("_ONLINE_SID");
        sidKey = buff.toString();

        String oldSids = oldOnlineProp.getProperty(sidKey.toString());
        if (oldSids == null)
            oldSids = "";

        // New SIDs go before the old ones and duplicates are kept. For example, new "a" with old
        // "a,b" gives "a,a,b".
        if (!oldSids.equals("")) {
            sidValue.append(",");
            sidValue.append(oldSids);
        }

        // This aliases the loaded object rather than copying it, so every change below also lands
        // in oldOnlineProp.
        newOnlineProp = oldOnlineProp;

        boolean addPatchID = false;
        // A value of "unknown" is handled like a missing value: PATCH_ID becomes just this patch
        // ID.
        if ((patchIDs != null) && !(patchIDs.equals("")) && (!patchIDs.equals("unknown"))) {
            String existingIDs = patchIDs;
            buff.setLength(0);
            buff.append(existingIDs);

            String pattern1 = "," + patchID + ",";
            String pattern2 = "," + patchID;
            String pattern3 = patchID + ",";
            String pattern4 = patchID;

            // With commas present, the three patterns test the ID as a middle, last or first
            // entry. A single-entry list is tested by a plain substring search for the whole ID.
            if (existingIDs.indexOf(",") != -1) {
                addPatchID = ((existingIDs.indexOf(pattern1) == -1) && (existingIDs.indexOf(pattern2) == -1) && (existingIDs.indexOf(pattern3) == -1));
            } else {
                addPatchID = (existingIDs.indexOf(pattern4) == -1);
            }

            if (addPatchID) {
                buff.append(",");
                buff.append(patchID);
            }

            newOnlineProp.setProperty("PATCH_ID", buff.toString());
        } else {
            newOnlineProp.setProperty("PATCH_ID", patchID);
        }
        newOnlineProp.setProperty(sidKey, sidValue.toString());

        String onlinePropertyFilePath = OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
        // If the file disappeared after it was read, the merged properties are dropped without
        // notice.
        if (!(Files.exists(f))) {
            return;
        }

        try {
            OutputStream fout = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath));
            newOnlineProp.store(fout, null);
            fout.close();
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            buff.setLength(0);
            buff.append("Unable to commit changes to the online patch properties file ");
            buff.append("for the node \"" + nodeName + "\"");
            buff.append("\nThe online patch properties file is located at \"" + onlinePropertyFilePath + "\"");
            buff.append("\nPlease see log file for details.");
            OLogger.warn("OUI-67124", new Object[]{buff.toString()});
        }
        return;
    }


    /**
     * Removes this node's SIDs from each online patch's _ONLINE_SID entry in oldOnlineProp and
     * writes the file. Non-online patches are skipped.
     */
    public static void removeOnlineRollbackSids(Properties oldOnlineProp, PatchObject po[], String nodeName, String oracleHomePath) {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());

        for (int i = 0; (po != null) && (i < po.length); i++) {
            if ((po[i].isOnlinePatch()) && (oldOnlineProp != null)) {
                StringBuffer sidKey = new StringBuffer(po[i].getPatchID());
                sidKey.append("_ONLINE_SID");

                String sidValues = oldOnlineProp.getProperty(sidKey.toString());
                // A missing or empty SID entry is logged, and that patch is skipped.
                if (sidValues == null || sidValues.equals("")) {
                    buff.setLength(0);
                    buff.append("Not able to remove SIDs from online patch properties file ");
                    buff.append("for node " + nodeName);
                    OLogger.printlnOnLog(OLogger.INFO, buff.toString());
                    continue;
                }

                ArrayList appliedSet = new ArrayList();
                StringTokenizer strTok = new StringTokenizer(sidValues, ",");
                while (strTok.hasMoreTokens()) {
                    String temp = (String) strTok.nextToken();
                    appliedSet.add(temp);
                }

                ArrayList rollbackSet = new ArrayList();

                String dbSids[] = OPatchEnv.getDBSIDs();
                String dbNodes[] = OPatchEnv.getDBNodes();
                String localNode = OPatchEnv.getLocalNode();

                for (int j = 0; (dbSids != null) && (j < dbSids.length); j++) {

                    // SIDs whose node entry is null are never removed.
                    if (dbNodes[j] != null) {
                        if ((dbNodes[j].equals(nodeName)))
                            rollbackSet.add(dbSids[j]);
                        else if ((dbNodes[j].equals("")) && (localNode.equals(nodeName))) {
                            rollbackSet.add(dbSids[j]);
                        }
                    }
                }

                // When no SID belongs to this node, the patch's entry and the file stay unchanged.
                if (rollbackSet.size() == 0)
                    continue;

                // removeAll drops every occurrence of each rolled-back SID, including duplicates.
                appliedSet.removeAll(rollbackSet);

                StringBuffer newSids = new StringBuffer("");
                for (int j = 0; j < appliedSet.size(); j++) {
                    newSids.append((String) appliedSet.get(j));
                    if (j != appliedSet.size() - 1)
                        newSids.append(",");
                }
                oldOnlineProp.setProperty(sidKey.toString(), newSids.toString());
                // The whole property set is written once per online patch, so each write also
                // carries the SID changes made for earlier patches.
                setOnlinePropertyToFile(oracleHomePath, oldOnlineProp, nodeName);
            } else if (oldOnlineProp == null) {
                buff.setLength(0);
                buff.append("Got online patch property as NULL for the node " + nodeName);
                OLogger.printlnOnLog(OLogger.INFO, buff.toString());
                continue;
            }
        } //end of FOR loop
    }

    /**
     * setSqlPropertyToFile(Properties p, String oracleHomePath, String cookedPatchID)
     * Sets the Sql PatchProperties to that specified in the Properties object p
     */
    public static void setSqlPropertyToFile(Properties p, String oracleHomePath, String cookedPatchID) {
        String sqlPropertyFilePath = OPatchEnv.getSqlPropertyFilePath(oracleHomePath, cookedPatchID);
        Properties presentProp = getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
        String sid = "";
        if (presentProp != null) {
            sid = presentProp.getProperty("SID");
        }

        if (sid != null && !sid.equals("")) {
            // keep the already recorded SIDs unless the new properties ask to run sql
            String futureRunSql = p.getProperty("RUNSQL");
            // Boolean.valueOf is true only for a case-insensitive "true". A missing RUNSQL gives
            // false, so the recorded SIDs are kept.
            boolean isFutureRunSql = Boolean.valueOf(futureRunSql);
            if (!isFutureRunSql) {
                p.setProperty("SID", sid);
            }
        }

        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
        // Only an existing sql property file is rewritten. It is never created.
        if (!(Files.exists(f))) {
            return;
        }

        try {
            OutputStream fout = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath));
            p.store(fout, null);
            fout.close();
        } catch (Exception e) {
            OLogger.printStackTrace(e);
        }
    }


    /**
     * method to remove sids from the properties file
     */
    public static void removeSidFromSqlPropertyFile(String oracleHomePath, String cookedPatchID) {
        // A missing or unreadable sql property file means nothing to remove.
        Properties presentProp = getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
        String sid = "";

        if (presentProp != null) {
            sid = presentProp.getProperty("SID");
        } else {
            return;
        }

        String dbSids[] = OPatchEnv.getDBSIDs();
        String dbNodes[] = OPatchEnv.getDBNodes();
        String localNode = OPatchEnv.getLocalNode();

        ArrayList rollbackSet = new ArrayList();
        for (int j = 0; (dbSids != null) && (j < dbSids.length); j++) {
            // dbNodes entries must be non-null here. An empty node counts as local, as it does in
            // runSqlScript.
            if ((dbNodes[j].equals(localNode)) || (dbNodes[j].equals(""))) {
                rollbackSet.add(dbSids[j]);
            }
        }

        ArrayList appliedSet = new ArrayList();
        if (sid != null && !sid.equals("")) {
            StringTokenizer strTok = new StringTokenizer(sid, ",");
            while (strTok.hasMoreTokens()) {
                String temp = (String) strTok.nextToken();
                appliedSet.add(temp);
            }
        }


        // When no SID belongs to this node, the file is left untouched.
        if (rollbackSet.size() == 0)
            return;

        appliedSet.removeAll(rollbackSet);

        StringBuffer newSids = new StringBuffer("");
        for (int j = 0; j < appliedSet.size(); j++) {
            newSids.append((String) appliedSet.get(j));
            if (j != appliedSet.size() - 1)
                newSids.append(",");
        }
        // If every SID is rolled back, SID is stored as an empty string, not removed.
        presentProp.setProperty("SID", newSids.toString());

        String sqlPropertyFilePath = OPatchEnv.getSqlPropertyFilePath(oracleHomePath, cookedPatchID);

        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
        if (!(Files.exists(f))) {
            return;
        }

        try {

            OutputStream fout = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath));
            presentProp.store(fout, null);
            fout.close();

        } catch (Exception e) {
            OLogger.printStackTrace(e);
        }
    }

    /**
     * method to execute a sql script file on the specified db
     */
    public static void runSqlScript(String sqlFilePath, boolean sqlMigrate) throws RuntimeException {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::runSqlScript()");
        OLogger.debug(buff);

        // This does nothing unless running sql is enabled.
        if (!OPatchEnv.isRunSql())
            return;

        // Scripts run only when Rules.SystemWrite_continue() returns true.
        if (Rules.SystemWrite_continue()) {
            String[] dbSids = OPatchEnv.getDBSIDs();
            String[] dbUsers = OPatchEnv.getDBUsers();
            String[] dbPasswds = OPatchEnv.getDBPasswds();
            String[] dbNodes = OPatchEnv.getDBNodes();

            // A run with sql enabled but no SIDs is an error, not a silent no-op.
            if (dbSids == null || dbSids.length < 1) {
                RuntimeException re = new RuntimeException("Custom sql script execution : Database SIDs are not provided.");
                throw re;
            }

            String localNode = OPatchEnv.getLocalNode();
            SystemCall.ExecReturn ret = null;
            for (int sidIter = 0; sidIter < dbSids.length; sidIter++) {
                // A null or empty node means the SID runs on this node. dbSids, dbUsers, dbPasswds
                // and dbNodes are read as parallel arrays.
                if ((dbNodes[sidIter] == null) || dbNodes[sidIter].equals("") || dbNodes[sidIter].equals(localNode)) {
                    ret = null;
                    String oracleHomePath = OPatchEnv.getOracleHome();
                    try {
                        // The first SID that fails to start or run ends the loop with an
                        // exception, after the script has already run on the earlier SIDs.
                        if (!SQLUtilities.startupDB(oracleHomePath, OPatchEnv.isSqlMigrate(), dbUsers[sidIter], dbPasswds[sidIter], dbSids[sidIter])) {
                            RuntimeException re = new RuntimeException("Unable to startup the DB \"" + dbSids[sidIter] + "\"");
                            throw re;
                        }
                        ret = SQLUtilities.runSqlScript(oracleHomePath, sqlFilePath, dbUsers[sidIter], dbPasswds[sidIter], dbSids[sidIter]);
                    } catch (Exception e) {
                        buff = new StringBuffer(e.getMessage());
                        OLogger.debug(buff);

                        buff.append("\n");
                        buff.append("Failed to execute the sql script \"" + sqlFilePath + "\" on db instance \"" + dbSids[sidIter] + "\"");
                        RuntimeException rt = new RuntimeException(buff.toString(), e);
                        rt.setStackTrace(e.getStackTrace());
                        throw rt;
                    }
                }//end of if
            }
        }
    }

    public static void setFileEncodingValue(Transformer trans, String inFilePath) {
        if (trans == null) {
            return;
        }
        // The transformer's output encoding is set to the JVM default encoding. When none is
        // defined, the transformer keeps its own default.
        String defaultEncodingName = System.getProperty("file.encoding");
        if (defaultEncodingName != null && !defaultEncodingName.equals("")) {
            OLogger.printlnOnLog(OLogger.INFO, "Registered Encoding value is : " + defaultEncodingName + " for the file " + inFilePath);
            trans.setOutputProperty(OutputKeys.ENCODING, defaultEncodingName);
        } else {
            OLogger.printlnOnLog(OLogger.INFO, "Failed to get Encoding Value from machine before writing " + inFilePath);
        }
    }

    public static void performPatchApplicableProductPrereq(String oracleHomePath, PatchObject patchObject) throws PrereqFailedException {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        OLogger.log(OLogger.FINE, "Running Prerequisite check \"CheckApplicableProduct\"...\n" + "");
        PrereqResult resObj = null;
        resObj = PrereqAPI.checkApplicableProduct(oracleHomePath, patchObject);
        OLogger.debug(new StringBuffer("OPatch checks if the patch is applicable on this home product type"));

        // Only FAILED and NOT_EXECUTED stop the patch. Any other status lets it proceed.
        if (resObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            buff.append("Prerequisite check \"CheckApplicableProduct\" failed.\n");
            buff.append(resObj.toString());
            buff.append("\n");
            throw new PrereqFailedException(buff.toString());
        } else if (resObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
            buff.append("Prerequisite check \"CheckApplicableProduct\" could not be executed.\n");
            buff.append(resObj.toString());
            buff.append("\n");
            throw new PrereqFailedException(buff.toString());
        }
    }


    //
    // remove backup,scratch folder under the patch storage directory
    //
    public static void cleanupPatchStorage(String oracleHomePath, String cookedPatchID) {
        StringBuffer backup = new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID));
        backup.append(File.separator);
        // scratch is copied after the separator is added but before "backup", so both paths share
        // the storage prefix: <storage>/scratch and <storage>/backup.
        StringBuffer scratch = new StringBuffer(backup.toString());

        scratch.append("scratch");
        backup.append("backup");

        Path f = WrapperFactory.getNioServiceWrapper().getPath(scratch.toString());
        boolean debug = true;
        // Each directory is deleted only if it exists, and scratch is always handled before
        // backup.
        if (Files.exists(f)) {
            SystemCall.deleteRecurse(oracleHomePath, cookedPatchID, f, debug);
        }

        f = WrapperFactory.getNioServiceWrapper().getPath(backup.toString());
        if (Files.exists(f)) {
            SystemCall.deleteRecurse(oracleHomePath, cookedPatchID, f, debug);
        }
    }


    /* Method to release the inventory lock if it is still held */
    public static void releaseInventory(IIPMRWServices rwServices) {
        // Release is attempted only while the lock is held. Otherwise the call does nothing.
        if (rwServices.isLocked()) {
            try {
                StringBuilder dBuff = new StringBuilder("N-Apply: release() the home");
                OLogger.debug(dBuff.toString());
                rwServices.release();
            } catch (Throwable t) {
                // Any Throwable, including an Error, is rethrown unchecked with the original stack
                // trace.
                RuntimeException re = new RuntimeException(t.getMessage(), t);
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
        }
    }
}
