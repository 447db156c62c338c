package oracle.opatch;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchPatchFactory;
import oracle.opatch.opatchsdk.patchrepresentation.InvalidPatchPackageException;
import oracle.opatch.opatchsdk.patchrepresentation.PatchType;
import oracle.opatch.opatchsdk.patchrepresentation.PatchVariant;
import oracle.opatch.opatchutil.ClassPathAdder;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.patchsdk.PatchPackageException;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchSessionHelper
{

    public static void loadRACRelatedLibFile ()
    {
        //put srvm*.jar into classpath
        Properties prop = System.getProperties();
        boolean isWindows = OPatchEnv.isWindows();
        if (null != prop)
        {
            //get oracle home
            String oh = prop.getProperty("OPatch.ORACLE_HOME");
            // A missing or empty OPatch.ORACLE_HOME is fatal, because every jar path is built from
            // it.
            if (null == oh || oh.equals(""))
            {
                throw new RuntimeException("Failed to load SRVM jar due to oracle home is not valid:" + oh);
            }

            String classpath = prop.getProperty("java.class.path");

            StringBuffer srvm_lib_location = new StringBuffer(OPatchEnv.getBufferSize());
            StringBuffer srvmhas_lib_location = new StringBuffer(OPatchEnv.getBufferSize());

            List<StringBuffer> listBuffer = new ArrayList<StringBuffer>();
            listBuffer.add(srvm_lib_location);
            listBuffer.add(srvmhas_lib_location);
            // Get all the jar path.
            for (StringBuffer b : listBuffer) {
                // On Unix with home /u01/oh this yields /u01/oh/jlib/srvm.jar and
                // /u01/oh/jlib/srvmhas.jar.
                b.append(oh);
                b.append(File.separator);
                b.append("jlib");
                b.append(File.separator);
            }

            // Add the jar name to the path.
            listBuffer.get(0).append("srvm.jar");
            listBuffer.get(1).append("srvmhas.jar");

            // Only in all-node mode must both jars exist, and they are then added to the running
            // class path. Otherwise the paths are still appended below even if the files are
            // absent.
            if (OPatchEnv.isAllNode())
            {
                // If anything required jar is missing, just throw exception immediately.
                for (StringBuffer b : listBuffer) {
                    String jar_str = b.toString();
                    if (new File(jar_str).exists())
                    {
                        try
                        {
                            ClassPathAdder.add(Paths.get(jar_str));
                            OLogger.justlog(OLogger.INFO,"Loaded jar: "+ jar_str + "  dynamically at runtime");
                        }
                        catch(Exception e)
                        {
                            OLogger.printStackTrace(e);
                            throw new RuntimeException("Failed to load jar at runtime:"+ jar_str);
                        }
                    }
                    else
                    {
                        throw new RuntimeException("Required jar: " + jar_str + " does not exist.");
                    }

                }
            }


            // The separator is ";" on Windows and ":" elsewhere, matching the platform path
            // separator.
            if (isWindows)
            {
                //need to append srvm.jar into classpath
                classpath = classpath + ";" + srvm_lib_location.toString() + ";" + srvmhas_lib_location.toString();
            }
            else
            {
                classpath = classpath + ":" + srvm_lib_location.toString() + ":" + srvmhas_lib_location.toString();
            }

            OLogger.justlog(OLogger.INFO, "Loading classpatch: " + classpath);
            // Changing java.class.path alone does not alter classes already visible to the running
            // class loader.
            prop.setProperty("java.class.path", classpath);

            OPatchOOPHelper.updateClassPath();

            // also load the jar and corresponding dll library
            loadExternalLibFile(srvm_lib_location.toString());
            OPatchOOPHelper.loadExternalLibs(srvm_lib_location.toString());
        }
    }

    public static void loadRACRelatedLibFile (String oh)
    {
        Properties prop = System.getProperties();
        boolean isWindows = OPatchEnv.isWindows();
        if (null != prop)
        {
            String oui = "";

            String classpath = prop.getProperty("java.class.path");

            StringBuffer srvm_lib_location = new StringBuffer(OPatchEnv.getBufferSize());


            if (null == oui || oui.equals(""))
            {
                srvm_lib_location.append(oh);
                srvm_lib_location.append(File.separator);
                srvm_lib_location.append("oui");
            }
            else
            {
                srvm_lib_location.append(oui);
            }

            srvm_lib_location.append(File.separator);
            srvm_lib_location.append(OPatchEnv.isNextGen()?"modules":"jlib");
            srvm_lib_location.append(File.separator);
            // The path is <oh>/oui/jlib/srvm.jar, or <oh>/oui/modules/srvm.jar on next gen.
            srvm_lib_location.append("srvm.jar");

            if (isWindows)
            {
                //need to append srvm.jar into classpath
                classpath = classpath + ";" + srvm_lib_location.toString();
            }
            else
            {
                classpath = classpath + ":" + srvm_lib_location.toString();
            }

            prop.setProperty("java.class.path", classpath);

            OPatchOOPHelper.updateClassPath();

            // also load the jar and corresponding dll library
            loadExternalLibFile(srvm_lib_location.toString());
            OPatchOOPHelper.loadExternalLibs(srvm_lib_location.toString());
        }
    }

    public static void loadCRSRelatedLibFiles(String oracleHomePath)
    {

        // For example, /u01/oh/jlib/netcfg.jar, or /u01/oh/modules/netcfg.jar on next gen.
        String jlibLoc = oracleHomePath + File.separator +
                (OPatchEnv.isNextGen() ? "modules" : "jlib");
        String srvmasm = jlibLoc + File.separator + "srvmasm.jar";
        String srvmhas = jlibLoc + File.separator + "srvmhas.jar";
        String netcfg =  jlibLoc + File.separator + "netcfg.jar";

        try
        {
            // The jars are loaded before java.class.path is extended. A failure at any step is
            // rethrown unchecked with the original stack trace.
            loadExternalLibFile(srvmasm);
            loadExternalLibFile(srvmhas);
            loadExternalLibFile(netcfg);

            // also load the jar and corresponding dll library
            OPatchOOPHelper.loadExternalLibs(srvmasm);
            OPatchOOPHelper.loadExternalLibs(srvmhas);
            OPatchOOPHelper.loadExternalLibs(netcfg);

            String classpath = System.getProperty("java.class.path");
            if(OPatchEnv.isWindows()) {
                classpath = classpath + ";" + srvmasm;
                classpath = classpath + ";" + srvmhas;
                classpath = classpath + ";" + netcfg;
            } else {
                classpath = classpath + ":" + srvmasm;
                classpath = classpath + ":" + srvmhas;
                classpath = classpath + ":" + netcfg;
            }
            System.setProperty("java.class.path", classpath);
            OPatchOOPHelper.updateClassPath();

        }
        catch (Exception e)
        {
            OLogger.printStackTrace(e);
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }


    // run rvp regeneration if needed only for next gen. opatch
    public static void runLibraryRegeneration(PatchObject patchObject,
                                              String oracleHomePath,
                                              boolean isAutoRollback)
    {
        // Regeneration runs only on next-gen OPatch, and never when CUP is supported.
        if( !OPatchEnv.isNextGen()
                || OPatchEnv.isCUPSupported() )
        {
            return;
        }
        StringBuffer ts = new StringBuffer(OPatchEnv.getBufferSize());
        String sessionName = "";
        // Check whether library regeneration is needed
        // (for apply/rollback/autoRollback session)
        if (patchObject.shouldInvokeRegenerateLibrary()
                || isAutoRollback)
        {
            ts.setLength(0);
            ts.append("Start regenerating library files at ");
            OLogger.logTime(ts);

            // Get session name
            sessionName = OPatchEnv.getSessionName();

            RegenerateLib rLib;

            // if this is an apply session (should trigger auto rollback when failed),
            // its original to-be-applied patch and potential-be-rolledback patches
            // should be merged, and then sent to RegenerateLib constructor()
            if( sessionName != null && sessionName.equals("apply") )
            {
                // Auto-rollback candidates come first and the patch being applied goes last. For
                // example, with 2 candidates the array has 3 slots and patchObject sits at index
                // 2.
                PatchObject [] arbPatches = OPatchEnv.getArbPatchObjectsForRLib();
                PatchObject [] mergedPatches  = new PatchObject[arbPatches.length + 1];
                // copy each arbPatches to mergedPatches;
                ts.setLength(0);
                ts.append("Patches proceed for library regeneration checking from apply session are\n");
                ts.append("[");
                for (int i = 0; i < arbPatches.length; i++)
                {
                    mergedPatches[i] = arbPatches[i];
                    ts.append( mergedPatches[i].getPatchID() + ", ");
                }
                // merge the regular apply patch
                mergedPatches[arbPatches.length] = patchObject;
                ts.append( mergedPatches[ arbPatches.length ].getPatchID() + ", ");
                ts.append("]");
                OLogger.logTime(ts);

                rLib =  new RegenerateLib( mergedPatches, oracleHomePath );
            }
            else // non apply session (rollback session) call the regular constructor
            {
                ts.setLength(0);
                ts.append("Patches proceed for library regeneration checking from rollback session are\n");
                ts.append("[");
                rLib =
                        new RegenerateLib( patchObject, oracleHomePath );
                ts.append( patchObject.getPatchID() + ", ");
                ts.append("]");
                OLogger.logTime(ts);
            }
            try
            {
                rLib.regenerate();
            }
            catch (Throwable t)
            {
                // print the exception error stack
                ts = new StringBuffer(String.valueOf(t.getMessage()));
                OLogger.logTime(ts);
                OLogger.printStackTrace(t);
                // throw RuntimeException to terminate the session
                RuntimeException re = new RuntimeException(t.getMessage(), t);
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
            ts.setLength(0);
            ts.append("Finish regenerating library files at ");
            OLogger.logTime(ts);
        }
        else
        {
            ts.setLength(0);
            ts.append("In ");
            // Get session name
            sessionName = OPatchEnv.getSessionName();
            ts.append("session "+ sessionName + ": ");
            ts.append("library regeneration for patch ");
            ts.append( patchObject.getPatchID());
            ts.append(" is delayed. It will be done in the end.");
            OLogger.logTime(ts);
        }
    }

    public static void runLibraryRegeneration(PatchObject [] patchObjects,
                                              String oracleHomePath)
    {
        if( !OPatchEnv.isNextGen()
                || OPatchEnv.isCUPSupported() )
        {
            return;
        }
        StringBuffer ts = new StringBuffer(OPatchEnv.getBufferSize());
        ts.append("Start the delayed library regeneration at ");
        OLogger.logTime(ts);
        ts.setLength(0);
        ts.append( "Patches proceed for library regeneration checking from napply/nrollback session are\n");
        ts.append("[");
        for(int i=0; i<patchObjects.length; i++)
        {
            ts.append( patchObjects[i].getPatchID() + ", ");
        }
        ts.append("]");
        OLogger.logTime(ts);
        RegenerateLib rLib =
                new RegenerateLib ( patchObjects, oracleHomePath );
        try
        {
            rLib.regenerate();
        }
        catch (Throwable t)
        {
            // print the exception error stack
            ts = new StringBuffer(String.valueOf(t.getMessage()));
            OLogger.logTime(ts);
            OLogger.printStackTrace(t);
            // throw RuntimeException to terminate the session
            RuntimeException re = new RuntimeException(t.getMessage(), t);
            re.setStackTrace(t.getStackTrace());
            throw re;
        }

        ts.setLength(0);
        ts.append("Finish the delayed library regeneration at ");
        OLogger.logTime(ts);
    }

    public static void setupRLibBackupDir(String oracleHomePath,
            String cookedPatchID)
    {
        // The result is <patch storage dir>/library_backup.
        String patchStorageDir = OPatchEnv.getPatchStorageDirectoryPath(
            oracleHomePath, cookedPatchID);
        StringBuilder sb = new StringBuilder(OPatchEnv.getBufferSize());
        sb.append(patchStorageDir);
        sb.append(File.separator);
        sb.append("library_backup");
        OPatchEnv.setRLibBackupDir(sb.toString());
    }


    public static boolean CanWrite(String oracleHomePath, Path dst)
    {
        IIPMReadServices readServices = null;
        try
        {
            readServices = PrereqSession.getReadServices(oracleHomePath);
        }
        catch(Throwable t)
        {
            OLogger.printlnOnLog("Throwable occured: " + t.getMessage());
            RuntimeException rt = new RuntimeException("Error in Load IIPMReadServices.", t);
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        }
        int platformID = 0;
        try
        {
            platformID = PatchObjectUtil.getARU_ID(oracleHomePath, readServices);
        }
        catch (Throwable t)
        {
            // If the platform ID lookup fails, 0 is used, so the check falls through to the plain
            // Files.isWritable test.
            platformID = 0;
        }

        // platforms whose write check goes through canWriteForHpPlatform first
        if( platformID == 59
                || platformID == 2
                || platformID == 278
                || platformID == 197 )
        {
            // The result is true if either check allows writing. Files.isWritable is only
            // consulted when the first check returns false.
            boolean canWrite = OUIReplacer.canWriteForHpPlatform(dst.toAbsolutePath().toString());
            if(!canWrite)
            {
                canWrite = Files.isWritable(dst);
            }
            return canWrite;
        }
        return Files.isWritable(dst);
    }

    /**
     * Check whether a patch is type of ESys or not
     * @param patchLoc patch location
     * @return true if the patch is an engineered-system patch
     */
    public static boolean checkIsEsysPatch(final String patchLoc)
    {
        // disable the console output of PatchSDK.
        final boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        boolean hasBundle = false;

        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchLoc);

        // we got directory path, check whether this directory contains bundle.xml
        if (f == null || !Files.exists(f) || Files.isDirectory(f) ){
            // Each entry's full path is tested by substring, so any direct child whose path
            // contains "bundle.xml" counts. Only immediate children are listed, not
            // subdirectories. An IOException is logged and leaves hasBundle false, so the result
            // is false.
            try(DirectoryStream<Path> stream = Files.newDirectoryStream(f)) {
                for( Iterator<Path> iterator = stream.iterator(); iterator.hasNext(); ) {
                    String entry = iterator.next().toString();
                    if( entry.indexOf("bundle.xml") != -1 ) {
                        hasBundle = true;
                    }
                }
            }
            catch (IOException e)
            {
                OLogger.debug(e.getMessage());
            }
        }

        if(hasBundle == true) // the patch directory contains bundle.xml
        {
            try
            {
                if( !isConsoleOutputDisabled )
                {
                    // The patch SDK would otherwise print to the console while parsing the
                    // package.
                    OLogger.disableConsoleOutput(true);
                }
                // Both package exceptions below mean the location is not a readable patch, and
                // both give false rather than an error.
                PatchVariant pv = OPatchPatchFactory.getPatchInstance(patchLoc);
                if( pv.getPatchType() == PatchType.ENGSYSTEM )
                {
                    return true;
                }
                return false;
            }
            catch (PatchPackageException e)
            {
                return false;   // not good patch
            }
            catch (InvalidPatchPackageException e)
            {
                return false; // if patch location is not even a package ( zip )
            }
            finally
            {
                // Console output is re-enabled only if it was enabled on entry, so a caller that
                // had already disabled it keeps it disabled after return.
                if( !isConsoleOutputDisabled )
                {
                    OLogger.enableConsoleOutput(true);
                }
            }
        }
        return false;
    }


    public static boolean checkApplyHasCompositePatch(String oracleHomePath){

        try {
            OneOffEntry[] patchesToApply = OPatchUtilHelper.getPatchesToApply(oracleHomePath, OPatchEnv.getNApplySessionName());

            // Returns true at the first composite patch and false for an empty list. Any lookup
            // failure is rethrown unchecked.
            for (OneOffEntry patchToApply : patchesToApply) {
                if (patchToApply.getIsComposite())
                    return true;
            }
            return false;

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    // Collects all the variables required for checking if the RAC node requires rollback operation.
    public static class LocalInfo{

        private IIPMReadServices readServices;
        private PatchObject patchObject;
        /**
         * The public constructor boxes a primitive, so this field is never null when set through
         * it.
         */
        private Boolean needRollback;
        private Rac.RacType racType;
        private RacProcessor.MinDowntimeNodeSelection selects;

        /**
         * Outside code must supply every field through the public constructor.
         */
        private LocalInfo(){}

        public LocalInfo( IIPMReadServices rs, PatchObject po, boolean nRb,
                          Rac.RacType rt, RacProcessor.MinDowntimeNodeSelection sel){

            this.readServices = rs;
            this.patchObject = po;
            this.needRollback = nRb;
            this.racType = rt;
            this.selects = sel;
        }

        // getters

        protected IIPMReadServices getReadServices(){
            return this.readServices;
        }
        protected PatchObject getPatchObject(){
            return this.patchObject;
        }
        protected Boolean getNeedRollbac(){
            return this.needRollback;
        }
        protected Rac.RacType getRacType(){
            return this.racType;
        }
        protected RacProcessor.MinDowntimeNodeSelection getSelection(){
            return this.selects;
        }
    }

    private static boolean isCASReportSDK() {
        // True only for a CAS-flow report in SDK mode during the phase-one report.
        return (OPatchEnv.isReport() && OPatchEnv.isCASFlow() && OPatchEnv.isOPatchSDKMode() && OUSession.isPhaseOneReport());
    }


    // we use brute force to check the rollback order.
    public static boolean validateRollbackOrder(PatchObject[] pObjs) {
        boolean isCorrect = true;

        // Every later entry is compared with every earlier one, O(n^2). The order is wrong if a
        // later patch overlays an earlier patch or is a superset of it. An empty or one-element
        // array always passes.
        for (int i = pObjs.length - 1; i > 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (pObjs[i].isOverlay(pObjs[j].getPatchID()) || pObjs[i].isSuperset(pObjs[j])) {
                    isCorrect = false;
                    return isCorrect;
                }
            }
        }

        return isCorrect;
    }

    ////////// private member functions

    /**
     * This functions returns a single ID used to represent all platforms constitutents found in a composite patch.
     *
     * @param pList patch objects to inspect
     * @return the shared active constituent id, or null if there is none or they differ
     */
    private static String hasOneComposite(List<PatchObject> pList){
        if (null == pList) return null;

        int size = pList.size();
        OLogger.justlog(OLogger.INFO, "size of PatchObject list: " + size);
        String activeId = null;
        for (int i=0; i<size; i++){
            PatchObject po = pList.get(i);
            if (po.getIsComposite() && po.isActiveCompositeSubPatch()) {

                String temp = po.getPatchInventory().constituentActiveField;
                OLogger.justlog(OLogger.INFO,  "Constituent id: " + temp);
                if (null == activeId) {
                    activeId = temp;
                }
                else {
                    // Constituent ids are compared ignoring case, so "A" and "a" count as one id.
                    // Any mismatch makes the result null. Null is also returned for a null list or
                    // when no active composite sub-patch is present.
                    if (0 != activeId.compareToIgnoreCase(temp)) {
                        activeId = null;
                        break;
                    }
                }
            }
        }
        return activeId;
    }

    private static boolean isSubPatchOfComposite(PatchObject po, String activeConstituentId) {

        if ((null == po) || (null == activeConstituentId)) return false;

        if (po.getIsComposite()) {
            String poActiveId = po.getPatchInventory().constituentActiveField;
            // This is a case-sensitive substring test, unlike the case-insensitive equality in
            // hasOneComposite.
            if (poActiveId.contains(activeConstituentId)) {
                OLogger.justlog(OLogger.INFO, "Oneoff [" + po.getPatchID() + "] is sub-patch of composite(s): " + poActiveId);
                return true;
            }
        }
        return false;
    }

    // Returns the index of the patch whose id matches the active constituent id, or -1.
    private static int getIndexOfActivePatchInComposite(List<PatchObject> pList, String activeConstituentId) {
        if ((null == pList) || (null == activeConstituentId)) return -1;


        int size = pList.size();
        OLogger.justlog(OLogger.INFO, "getIndexOfActivePatchInComposite (size=" + size + ") - activeConstituent ID: " + activeConstituentId);

        for (int i=0; i<size; i++) {
            PatchObject po = pList.get(i);
            String id = po.getPatchID();
            OLogger.justlog(OLogger.INFO, "PO id: " + id);
            // The first case-insensitive match wins. With no match the result is -1.
            if (0 == id.compareToIgnoreCase(activeConstituentId)) {
                return i;
            }
        }
        OLogger.justlog(OLogger.WARNING, "Found no match of active constituent id: " + activeConstituentId);
        return -1;
    }

}
