/*
 * Static helpers for OPatchAuto's patch handling. They classify a patch location as one-off,
 * composite or system patch through the OPatch SDK, the bundle.xml file and a PatchAnalyzer. They
 * build PatchResult objects marked successful, failed or skipped, and they copy and delete files
 * and run shell commands through bash. They also wrap OPatchContext and OPatchTarget to delete
 * inactive patches and to list installed or to-be-applied patches. Most classification and lookup
 * helpers catch their errors, log them through OACLogger and return false or null instead of
 * throwing. The SDK-based list builders pass OPatchException on to the caller.
 */
package oracle.opatchauto.core.binary;

import com.oracle.cie.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.opatchsdk.ResultObject;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;
import oracle.opatchauto.core.patchanalyzer.PatchingConstants;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

/**
 * Utility methods used by OPatchAuto.
 *
 */
public class OPatchAutoBinaryUtil
{
    /**
     * This method determines whether or not a patch location is a one off patch.
     *
     * @param patch_locn
     * @return areOneoffs
     */
    public static boolean isOneOff(String patch_locn)
    {
        //OPatchPatch[] OPatchPatch.getPatchesNoSymbolResolve(patchLoc) returns a list of patches inside this patch location
        //If the list of patches is of size 1, then we can determine that this patch is a OneOff patch
        boolean value = false;

        try {
            // The location is a one-off only when the SDK reports exactly one patch inside it.
            // Zero or several patches give false, and so does any Throwable, which is logged
            // first.
            OPatchPatch[] patches  = OPatchPatch.getPatchesNoSymbolResolve(patch_locn);
            return patches.length == 1;
        }
        catch (OPatchException e){
            OACLogger.info("This is not a OneOff patch: \"" + patch_locn + "\"" );
            OACLogger.printStackTrace(e);
            value = false;
        }
        catch (Throwable t){
            OACLogger.info("This is not a OneOff patch: \"" + patch_locn + "\"" );
            OACLogger.printStackTrace(t);
            value = false;
        }

        return value;
    }

    /**
     * This method determines whether or not a patch location is a composite patch.
     *
     * @param patch_locn
     * @return isComposite
     */
    public static boolean isComposite(String patch_locn)
    {
        /* OPatchPatch[] OPatchPatch.getPatchesNoSymbolResolve(patchLoc) returns a list of patches inside this patch location.
         * See what isComposite() returns for any of those.
         */
        boolean value = false;

        try {
            OPatchPatch[] patches  = OPatchPatch.getPatchesNoSymbolResolve(patch_locn);
            // Returns true at the first patch that reports itself composite. If none does, or the
            // lookup throws, the result is false.
            for (OPatchPatch subPatch : patches)
            {
                if (subPatch.isComposite())
                {
                    OACLogger.info("Detected a composite Patch inside the patch at: " +
                            subPatch.getPatchLocation() + "\nSubpatches : " + subPatch.getSubPatchIds());
                    return true;
                }
            }
        }
        catch (OPatchException ex){
            OACLogger.info("This is not a Composite patch: \"" + patch_locn + "\"" );
            OACLogger.printStackTrace(ex);
            value = false;
        }
        catch (Throwable t){
            OACLogger.info("Hit an Error with this patch: \"" + patch_locn + "\"");
            OACLogger.printStackTrace(t);
            value = false;
        }

        return value;
    }

    public static OPatchPatch[] getOpatchPatch(String patchLocation)
    {
        OPatchPatch[] patches = null;

        try{
            // patches stays null when the lookup throws, so callers must check for null.
            patches  = OPatchPatch.getPatchesNoSymbolResolve(patchLocation);
        }
        catch (OPatchException e){
            OACLogger.info("This is not a valid patch: \"" + patchLocation + "\"");
            OACLogger.printStackTrace(e);
        }
        catch (Throwable t){
            OACLogger.info("Hit an Error with this patch: \"" + patchLocation + "\"");
            OACLogger.printStackTrace(t);
        }

        return patches;
    }

    /**
     * This method determines whether or not a patch location is a system patch.
     */
    public static boolean isSystemPatch(String patch_locn)
    {
        /*
        * Check if there is a "bundle.xml" in the patch location.
        */
        boolean value = false;
        try
        {
            File patch_directory = new File(patch_locn);
            File bundle = new File(patch_directory, "bundle.xml");

            // Two conditions are needed: a bundle.xml file directly in the directory, and at least
            // one sub-patch found by the analyzer. A bundle.xml with no sub-patches gives false,
            // and so does any exception raised while analysing.
            if (bundle.exists())
            {
                // Ensure that there are subpatches present, else it is a bogus SystemPatch
                if (getSubPatchesInSystemPatch(patch_locn).size() > 0)
                    value = true;
                else
                {
                    OACLogger.info("No sub-patches found here, it is not a valid SystemPatch: \"" + patch_locn + "\"");
                    value = false;
                }

            }
            else
            {
                OACLogger.info("This is not a SystemPatch: \"" + patch_locn + "\"" );
                value = false;
            }
        }
        catch (Exception e)
        {
            OACLogger.info("Unable to study this patch location \"" + patch_locn +"\". This directory will be ignored:");
            OACLogger.printStackTrace(e);
            value = false;
        }

        return value;
    }


    public static List<String> getSubPatchesInSystemPatch(String patchLocation){
        List<String> patchLocationList = new ArrayList<String>();
        PatchAnalyzer patchAnalyzer = new PatchAnalyzer();
        // The analyzer parses the system patch model and lists its sub-patches with a null second
        // argument. The returned list keeps the sub-patch locations in the order the analyzer
        // gives them.
        SystemPatchBundleXML systemPatchDetails = patchAnalyzer.analyzePatch(patchLocation);
        List<PatchAnalyzer.SubPatchInfo> patchDataList = patchAnalyzer.getSubPatchesInfoFromModel(systemPatchDetails, null);
        for (PatchAnalyzer.SubPatchInfo data : patchDataList){
           patchLocationList.add(data.getPatchLocation());
        }
       return patchLocationList;
    }


    protected static boolean checkValidLocn(String location)
    {
        File dirLoc = new File (location);
        // True only for a path that exists and is a directory. A plain file gives false.
        return dirLoc.exists() && dirLoc.isDirectory();
    }


    /**
     * Returns the core log directory, creating it if needed; falls back to
     * the temp directory if it cannot be created.
     *
     * @param oh
     */
    protected static String getCustomLogDirForCore(String oh)
    {
        String customDir;

            // When OACLogger.logDir is set, the result is that directory plus core. Otherwise it
            // is built from the home: for example, oh=/u01/home gives
            // /u01/home/cfgtoollogs/opatchauto/core.
            if (!StringUtil.isNullOrEmpty(OACLogger.logDir))
                customDir = OACLogger.logDir + File.separator + "core";
            else
                customDir = oh + File.separator + "cfgtoollogs" + File.separator
                        + "opatchauto" + File.separator + "core";

        File customDirFile = new File (customDir);


        if (!customDirFile.exists())
        {
            // If the directory is missing and mkdirs fails, the JVM temp directory is returned
            // instead, so callers always get a usable path string.
            if(!customDirFile.mkdirs())
                return System.getProperty("java.io.tmpdir");
        }

        return customDir;
    }


    public static String getOPatchAutoVersion(){
        return "13.9.5.0.0";
    }

    public static void printOutFile(String helpFileName)
    {
        StringBuffer helpM = new StringBuffer("\n");
        try{
            // The name is resolved as a classpath resource relative to this class's package. A
            // missing resource makes the reader construction throw, and the catch below reports
            // "File not found".
            InputStream is = new OPatchAutoBinaryUtil()
                    .getClass().getResourceAsStream(helpFileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String thisLine;
            while ((thisLine = br.readLine()) != null){
                // Lines that start with "/" are dropped. The printed text starts with one blank
                // line, and every kept line ends with a newline.
                if(thisLine.startsWith("/")) continue;
                helpM.append(thisLine);
                helpM.append("\n");
            }
            System.out.println(helpM.toString());
            br.close();
            is.close();
        }
        catch(Exception e){
            OACLogger.console("File not found : " + helpFileName);
        }
    }

    public static PatchResult buildSuccessfulPR(String patch)
    {
        // The short overloads pass "" for each field they do not take. This one leaves both the
        // patch id and the log location empty.
        return buildSuccessfulPR(patch,"","");
    }

    public static PatchResult buildSuccessfulPR(String patch, String log)
    {
        return buildSuccessfulPR(patch,"",log);
    }

    public static PatchResult buildSuccessfulPRwithID(String patch_id, String log)
    {
        return buildSuccessfulPR("",patch_id,log);
    }

    /**
     * Every success overload ends here: the location, id and log are set, then the result is
     * marked successful.
     */
    public static PatchResult buildSuccessfulPR(String patch_locn, String patch_id, String log)
    {
        PatchResult pr = new PatchResult(patch_locn,patch_id);
        pr.setLogLocn(log);
        pr.setResultAsSuc();
        return pr;
    }

    public static PatchResult buildFailedPR(String patch, String reason)
    {
        return buildFailedPR(patch,"",reason,"");
    }

    public static PatchResult buildFailedPR(String patch, String msg, Exception e, String log)
    {
        // The reason is msg followed directly by e.toString(), with no separator, so callers need
        // to end msg with their own spacing.
        return buildFailedPR(patch,"",msg+e.toString(),log);
    }

    public static PatchResult buildFailedPRwithID(String patch_id, String msg, Exception e, String log)
    {
        return buildFailedPR("",patch_id,msg+e.toString(),log);
    }

    public static PatchResult buildFailedPR(String patch, String patch_id, String msg, Exception e, String log)
    {
        return buildFailedPR(patch,patch_id,msg+e.toString(),log);
    }


    public static PatchResult buildFailedPR(String patch, String patch_id, String reason, String log)
    {
        PatchResult pr = new PatchResult(patch,patch_id);
        // Reasons longer than 500 characters are cut to their first 500 characters and " ..." is
        // added. A 620-character reason is stored as 504 characters, while a reason of exactly 500
        // is kept whole.
        if (reason.length() > 500){
            String short_reason = reason.substring(0, 500);
            short_reason = short_reason +" ...";
            pr.setReason(short_reason);
        }
        else
            pr.setReason(reason);
        pr.setLogLocn(log);
        pr.setResultAsFail();
        return pr;
    }

    public static PatchResult buildSkippedPR(String patch)
    {
        return buildSkippedPR(patch,"");
    }

    public static PatchResult buildSkippedPR(String patch, String reason)
    {
        // This path uses the single-argument constructor and sets no log location, unlike the
        // four-argument skip builder.
        PatchResult pr = new PatchResult(patch);
        pr.setReason(reason);
        pr.setResultAsSkip();
        return pr;
    }

    public static PatchResult buildSkippedPRwithID(String id, String reason)
    {
        // The patch location is set to "" so that the id identifies the skipped patch.
        PatchResult pr = new PatchResult("",id);
        pr.setReason(reason);
        pr.setResultAsSkip();
        return pr;
    }

    public static PatchResult buildSkippedPR(String patch, String reason, String log)
    {
        return buildSkippedPR(patch,"",reason,log);
    }

    protected static PatchResult buildSkippedPRwithID(String id, String reason, String log)
    {
        return buildSkippedPR("",id,reason,log);
    }

    protected static PatchResult buildSkippedPR(String patch, String id, String reason, String log)
    {
        PatchResult pr = new PatchResult(patch,id);
        pr.setReason(reason);
        pr.setLogLocn(log);
        pr.setResultAsSkip();
        return pr;
    }

    public static boolean copyFile(File source, File destination)
    {
        FileInputStream is = null;
        FileOutputStream os = null;
        try
        {
            // A missing destination is created first. Opening the output stream then truncates any
            // existing content, so the copy replaces the file rather than appending to it.
            if(!destination.exists())
                destination.createNewFile();

            is = new FileInputStream(source);
            os = new FileOutputStream(destination);

            byte[] buffer = new byte[1024];
            int size = 0;

            while(true)
            {
                // The copy runs in 1024-byte chunks until read returns -1 at end of stream. The
                // return value reflects only this copy loop.
                size = is.read(buffer);
                if (size <= 0)
                    break;
                os.write(buffer, 0, size);
                os.flush();
            }
            return true;
        }
        catch (Exception e)
        {
            OACLogger.printStackTrace(e);
            return false;
        }
        finally
        {
            try
            {
                // The finally block runs after both the success and the failure return. It closes
                // the streams, logs an ls -al of the destination and sets its mode to 640, which
                // is read-write for the owner and read for the group. The exit codes of both shell
                // commands are ignored.
                is.close();
                os.close();

                String lsCmd = "ls -al " + shellQuote(destination.getAbsolutePath());
                executeCmd(lsCmd);

                String chmodCmd = "chmod 640 "+ shellQuote(destination.getAbsolutePath());
                executeCmd(chmodCmd);

            }
            catch (Exception e)
            {
                OACLogger.console( "Exception occured while trying to close the input or output streams");
                OACLogger.printStackTrace(e);
            }

        }
    }

    // Wraps a value in single quotes so bash treats it as one literal word
    private static String shellQuote(String value)
    {
        // Each embedded quote ends the quoted text, adds an escaped quote and starts quoting
        // again. For example, it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static int executeCmd(String cmd)
    {
        int exitCode = 0;
        List<String> cmds = new ArrayList<String>();
        cmds.add("bash");
        cmds.add("-c");
        // The whole string is interpreted by bash -c, so callers must quote any argument that
        // contains spaces or shell characters, as copyFile does with shellQuote.
        cmds.add(cmd);

        ProcessBuilder pb = new ProcessBuilder(cmds);


        try
        {
            OACLogger.info("Executing command : " + cmds.toString());
            Process process = pb.start();
            InputStreamReader errorStream = new InputStreamReader(process.getErrorStream());
            InputStreamReader inputStream = new InputStreamReader(process.getInputStream());

            // Both output streams are drained on their own threads while waitFor blocks. This
            // keeps the child from stalling on a full pipe buffer.
            ReaderThread rerror = new ReaderThread(errorStream);
            ReaderThread rinput = new ReaderThread(inputStream);

            rinput.start();
            rerror.start();

            exitCode = process.waitFor();
            try
            {
                // The joins let the reader threads finish before outputString is read, so the
                // logged output is complete.
                rerror.join();
                rinput.join();

                OACLogger.info("Output: " + rinput.outputString);
                OACLogger.info("Error message: " + rerror.outputString);
            }
            catch (InterruptedException ie)
            {
                OACLogger.printStackTrace(ie);
            }
            OACLogger.info("Finished executing the command");
        }
        catch (Throwable t)
        {
            OACLogger.info("Hit an Exception trying to run the above command:");
            OACLogger.printStackTrace(t);
            // A failure to start the process, or any other Throwable, is logged and reported as
            // exit code -1. A normal run returns the process's own exit code.
            exitCode = -1;
        }
        OACLogger.info("Exit code: " + exitCode);


        return exitCode;
    }

    /**
     * Reads a stream to its end and keeps the text in outputString with a newline after each line.
     * If reading throws, outputString stays null.
     */
    static class ReaderThread extends Thread
    {
        private InputStreamReader isr;
        public String outputString;
        public ReaderThread(InputStreamReader isr)
        {
            this.isr = isr;
        }

        @Override
        public void run()
        {
            try
            {
                BufferedReader br = new BufferedReader(isr);

                StringBuffer sb = new StringBuffer();
                String line = "";
                while ((line = br.readLine()) != null)
                {
                    sb.append(line);
                    sb.append("\n");
                }
                outputString = sb.toString();
            }
            catch (Exception e)
            {
                //doNothing
            }
        }
    }

    /**
     * @param path can be either a regular File, or a Directory
     * This method will delete the file/directory, like rm -rf.
     */
    public static boolean deleteFileOrDirectory(String path)
    {
        try
        {
            File file = new File(path);

            // Plain files inside are deleted without checking the result. Subdirectories are
            // removed recursively, and the first one that cannot be removed makes the whole call
            // return false.
            if (file.isDirectory() && file.listFiles().length != 0)
            {
                File[] sub_files = file.listFiles();
                for (File subfile : sub_files)
                    if (!subfile.isDirectory())
                    {
                        subfile.delete();
                    }
                    else{
                        if (!deleteFileOrDirectory(subfile.getPath())) {
                            return false;
                        }
                    }
            }
            else
                file.delete();

            // Success is judged only by whether the path is gone afterwards. A path that did not
            // exist to begin with therefore gives true.
            file.delete();
            return !file.exists();
        }
        catch (Exception e)
        {
            OACLogger.printStackTrace(e);
            return false;
        }

    }

    public static PatchResult deleteInactivePatches(String oracleHome, String invPtrLocation, String logDir )
    {

        PatchResult result = null;
        try
        {
            OPatchContext.destroyContextReference();
            OPatchContext context = OPatchContext.getInstance(oracleHome, invPtrLocation);
            String customDir = "";
            // A supplied log directory gets opatchauto/core appended: /tmp/l becomes
            // /tmp/l/opatchauto/core. Without one, getCustomLogDirForCore picks the directory
            // under OACLogger.logDir or the home.
            if(logDir != null && logDir.length() != 0)
            {
                customDir = logDir + File.separator + "opatchauto" + File.separator + "core";
            }
            else{
                customDir = OPatchAutoBinaryUtil.getCustomLogDirForCore(oracleHome);
            }
            context.setCustomScratchWorkingdirectory(customDir);

            OPatchTarget target = new OPatchTarget(context);

            ResultObject resultObject = target.deleteInactivePatches();
            result = getDeleteInactiveResult(resultObject);

            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On any exception the stack trace is printed and null is returned, because result is
            // only assigned after the SDK call succeeds.
            return result;
        }
    }

    public static PatchResult getDeleteInactiveResult(ResultObject resultObject)
    {
        // Copies the SDK's return code, message and log location into a PatchResult.
        return new PatchResult(resultObject.getReturnCode(), resultObject.getMesg(), resultObject.getLogLocation());
    }

    public static boolean IsSubPatchCompositePatch(String subLocation)
    {
        File compositePatchDir = new File(subLocation);

        if(compositePatchDir.exists())
        {
            // Only the immediate subdirectories are checked. One that holds both the inventory xml
            // file and the composite xml file as regular files makes the location count as
            // containing a composite patch. A location that does not exist gives false.
            for (File subPatch : compositePatchDir.listFiles())
            {
                if(subPatch.isDirectory())
                {
                    File subPatchinvxml = new File(subPatch, PatchingConstants.INVENTORY_XML);
                    File compositeXml = new File(subPatch, PatchingConstants.COMPOSITE_XML);
                    if(subPatchinvxml.isFile() && compositeXml.isFile())
                    {
                        OACLogger.info("There is a composite patch in " + subLocation);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static String removeFileSeperatorAtEnd(String source)
    {
        String path = source;
        path = path.trim();
        // Surrounding whitespace is trimmed and then every trailing separator is stripped, so
        // /u01/p// becomes /u01/p and a bare / becomes an empty string.
        while(path.endsWith(File.separator))
        {
            path = path.substring(0, path.length() -1);
        }
        source = path;
        return source;
    }

    public static List<String> getAllPatchIds(String patch_locn, boolean isComposite) throws OPatchException
    {
        ArrayList<String> patchIds = new ArrayList<String>();
        if(isComposite)
        {
            // A composite location contributes the id of each patch the SDK lists. Otherwise the
            // location is read as one patch with one id. OPatchException propagates to the caller.
            OPatchPatch[] patchList = OPatchPatch.getPatches(patch_locn);
            for(OPatchPatch patch : patchList)
            {
                patchIds.add(patch.getPatchId());
            }
        }
        else{
            OPatchPatch patch = new OPatchPatch(patch_locn);
            patchIds.add(patch.getPatchId());
        }
        return patchIds;
    }


    public static List<OPatchPatch> getPatchListFromPatchLocnForRollback(OPatchTarget target, String patch_locn, boolean isComposite) throws OPatchException
    {
        List<String> patchIds = getAllPatchIds(patch_locn, isComposite);
        List<OPatchPatch> allPatchesList = new ArrayList<OPatchPatch>();


        // Ids that have no active installed patch in the target's context are left out. The list
        // keeps the order of the ids.
        for (String id : patchIds)
        {
            //What if there are more than one installed patches with same id. ?
            OPatchPatch patch = target.getContext().getInstalledActivePatch(id);
            if(patch != null)
                allPatchesList.add(patch);
        }
        return allPatchesList;
    }

    public static List<OPatchPatch> getPatchListFromPatchLocnForApply(OPatchTarget target,String patch_locn, boolean isComposite) throws OPatchException
    {
        List<OPatchPatch> allPatchesList = new ArrayList<OPatchPatch>();

        if(isComposite)
        {
            OPatchPatch[] patchList = OPatchPatch.getPatches(patch_locn);
            for(OPatchPatch patch : patchList)
            {
                //What if there are more than one installed patches with same id. ?
                OPatchPatch installedPatch = target.getContext().getInstalledActivePatch(patch.getPatchId());
                // For a composite, only sub-patches with no active installed patch of the same id
                // are kept. A single patch is added without checking what is installed.
                if(installedPatch == null)//not installed already
                    allPatchesList.add(patch);
            }
        }
        else{
            OPatchPatch patch = new OPatchPatch(patch_locn);
            allPatchesList.add(patch);
        }
        return allPatchesList;
    }


    public static OPatchPatch[] getPatchListFromHome(String oracleHome, String invPtrLocation){

        OPatchPatch[] activePatchList = null;
        try {
            // Unlike deleteInactivePatches, this method does not destroy the existing context
            // reference before calling getInstance. On an exception it prints the stack trace and
            // returns null.
            OPatchContext context = OPatchContext.getInstance(oracleHome, invPtrLocation);
            activePatchList=	context.getInstalledActivePatches();
            return activePatchList;
        }
        catch (Exception e) {

            e.printStackTrace();

        }
        return activePatchList;
    }

    public static boolean comparePaths(String path1, String path2)
    {
        // Two nulls count as equal, and exactly one null as unequal. Identical strings match
        // without touching the file system.
        if(path1 == null && path2 == null)
            return true;
        else if(path1 == null || path2 == null)
            return false;
        else if(path1.equals(path2))
            return true;
        else
        {
            File file1 = new File(path1);
            File file2 = new File(path2);
            try
            {
                // Canonical comparison resolves forms such as /a/./b and /a/b to the same file. If
                // resolution throws, the absolute paths are compared instead, which does not
                // resolve symbolic links.
                return file1.getCanonicalFile().equals(file2.getCanonicalFile());
            }
            catch (Exception ex)
            {
                //If there is an exception trying to resolve canonical path,
                //just do a absolute path compare to give it one try
                return file1.getAbsoluteFile().equals(file2.getAbsoluteFile());
            }
        }
    }

    /**
     * @return true if the cas feature is enabled
     */
    public static boolean isCASEnabled() {
        // The answer comes from the OPS singleton's support services and is logged each time the
        // method is called.
        boolean isCAS = OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS);
        OACLogger.info("Is CAS Enabled="+isCAS);
        return isCAS;
    }

    /**
     * Get a report from apply operation, and detect all patches that
     * were auto-rollbacked by OPatch.
     *
     * @param report analysis report of an apply operation
     * @return    list of patches that were auto-rollbacked
     * */
    public static ArrayList<String> getAutoRollbackPatchIDs(IAnalysisReport report)
    {
        ArrayList<String> patchIDs = new ArrayList<String>();

        // A null report, or a null rollback list, gives an empty list, so callers never receive
        // null.
        if(report == null)
        {
            OACLogger.info("The provided AnalysisReport is null, cannot detect " +
                    "auto-rollback patches from it.\n");
            return patchIDs;
        }

        List<OPatchPatch> autoRollback = report.getNRollbackPatches();
        if(autoRollback == null)
        {
            OACLogger.info("Auto rollback patch list is null.\n");
            return patchIDs;
        }

        //OK, everything seems fine
        OACLogger.info("Total number of auto-rollback patches is " + autoRollback.size());

        for(OPatchPatch patch : autoRollback)
        {
            String patchID = patch.getPatchId();
            OACLogger.info("ID of auto-rollbacked patch is " + patchID);
            patchIDs.add(patchID);
        }

        return patchIDs;
    }






}
