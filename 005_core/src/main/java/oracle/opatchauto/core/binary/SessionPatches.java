/*
 * Tracks the patches picked for one session and answers questions about patch directories. Static
 * helpers sort a directory into a PatchType by asking OPatchAutoBinaryUtil, in turn, whether it is
 * a system, composite or one-off patch. Other static helpers query the SDK helper singletons for
 * RHP, GI online (named Tomcat here), two-stage rolling, RU version and OJVM traits, and turn any
 * exception into false, an empty string or null. The instance keeps three lists: registered patch
 * locations, registered parent locations and rollback patch IDs. addParentLocn scans a directory's
 * subdirectories and hands each usable one to addPatch, merging the per-patch outcomes into one
 * SessionResults.
 */
package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.GIOnlinePatchHelper;
import oracle.opatch.opatchsdk.GIOnlinePatchHelperFactory;
import oracle.opatch.opatchsdk.OJVMHelper;
import oracle.opatch.opatchsdk.OJVMHelperFactory;
import oracle.opatch.opatchsdk.RHPHelper;
import oracle.opatch.opatchsdk.RHPHelperFactory;
import oracle.opatch.opatchsdk.RUHelper;
import oracle.opatch.opatchsdk.RUHelperFactory;
import oracle.opatch.opatchsdk.TwoStageRPHelper;
import oracle.opatch.opatchsdk.TwoStageRPHelperFactory;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;
import oracle.opatchauto.core.validator.JdkValidatorResult;

/*
 * Helper class to maintain a list of patches/parentlocations/patchIDs selected by the user.
 * Also returns patch related information like patch type, and sub-patches within a system patch
 *
 * 1. A patch location can be registered only once. A parent location can be registered only once.
 *
 * 2. Only a fully qualified simple patch, system patch, composite patch will be added or returned in this class.
 *
 */
public class SessionPatches
{
    /**
     * Collection of various types of patches supported
     */
    public static enum PatchType
    {
        /**
         * ONE_OFF, COMPOSITE and SYSTEM_PATCH are the accepted kinds; callers treat ERROR and
         * UNKNOWN alike as not a patch.
         */
        ONE_OFF,
        COMPOSITE,
        SYSTEM_PATCH,
        /**
         * ERROR means the location is not an existing directory or classification threw an
         * exception; UNKNOWN means it is a directory that matched none of the three checks.
         */
        ERROR,
        UNKNOWN;
    }

    /**
     * Filled only by addPatch, with canonical paths, so the duplicate check in addPatch compares
     * canonical forms.
     */
    private ArrayList<String> registeredPatchLocations = new ArrayList<String>();
    /**
     * Stores parent locations exactly as passed in, so "/stage" and "/stage/" count as two
     * different parents.
     */
    private ArrayList<String> registeredParentLocations = new ArrayList<String>();
    /**
     * Replaced wholesale by registerRollbackPatchIDs rather than appended to.
     */
    private ArrayList<String> rollbackPatchIDs = new ArrayList<String>();

    public SessionPatches()
    {
    }

    /**
     * Method to return the type of the patch (one-off, system, composite, unknown) given a patch location
     */
    public static PatchType getPatchType(String patchLocn)
    {
        // Checked first so that missing paths and plain files return ERROR without reaching the
        // utility checks.
        if (!OPatchAutoBinaryUtil.checkValidLocn(patchLocn))
        {
            OACLogger.info("INVALID: Either this location does not exist or it is not a Directory.");
            return PatchType.ERROR;
        }

        try
        {
            // The order of the checks decides the type: a directory that passes the system patch
            // check is reported as SYSTEM_PATCH even if a later check would also match.
            if (OPatchAutoBinaryUtil.isSystemPatch(patchLocn))
            {
                return PatchType.SYSTEM_PATCH;
            }
            else if (OPatchAutoBinaryUtil.isComposite(patchLocn))
            {
                return PatchType.COMPOSITE;
            }
            else if (OPatchAutoBinaryUtil.isOneOff(patchLocn))
            {
                return PatchType.ONE_OFF;
            }
        }
        catch (Exception e)
        {
            // Any exception from the three checks becomes ERROR instead of propagating to the
            // caller.
            return PatchType.ERROR;
        }

        return PatchType.UNKNOWN;
    }


    public static boolean isPatchValid(String patchLocn)
    {
        boolean isPatchValid = true;
        PatchType patchType = getPatchType(patchLocn);
        // Valid means one of ONE_OFF, COMPOSITE or SYSTEM_PATCH.
        if (patchType == PatchType.ERROR || patchType == PatchType.UNKNOWN)
        {
            isPatchValid = false;
        }

        return isPatchValid;
    }


    /**
     * Reads all child subdirectories within the parentLoc and returns all valid patches.
     *
     * Types of patches handled currently are:  ONE_OFF, SYSTEM_PATCH, COMPOSITE
     *
     * @param parentLocn directory whose subdirectories are scanned
     * @return ArrayList<String>   A list of absolute paths for all valid patches found inside parentLocn
     */
    public static ArrayList<String> readParentLocation(String parentLocn)
    {
        ArrayList<String> completePatchList = new ArrayList<String>();
        PatchType patchType;

        File parentDirectory = new File(parentLocn);

        // listFiles returns null when the path is not a directory or cannot be read, which yields
        // an empty list rather than an exception.
        File[] patchDirlist = parentDirectory.listFiles(new FilterDirectories());
        if (patchDirlist == null)
        {
            return completePatchList;
        }

        for (File patchDir : patchDirlist)
        {
            String patchLocation = "";
            try
            {
                // Canonical paths are returned, so a symbolic link to a patch is listed under its
                // real location.
                patchLocation = patchDir.getCanonicalPath();
                patchType = getPatchType(patchLocation);

                if (patchType == PatchType.ERROR || patchType == PatchType.UNKNOWN)
                {
                    OACLogger.info("Unable to detect patch type of \"" + patchLocation + "\". This directory will be ignored.");
                }
                else
                {
                    if (PatchType.SYSTEM_PATCH == patchType)
                    {   // validation checks
                        // A system patch counts only if it holds at least one sub-patch; one with
                        // none is logged and left out, unlike one-off and composite patches, which
                        // are added unchecked.
                        List<String> innerPatches = OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(patchLocation);
                        if (innerPatches.size() < 1)
                        {
                            OACLogger.info("Unable to locate valid patches inside \"" + patchLocation + "\". This directory will be ignored.");
                        }
                        else
                        {
                            completePatchList.add(patchLocation);
                        }
                    }
                    else if (PatchType.ONE_OFF == patchType || PatchType.COMPOSITE == patchType)
                    {
                        completePatchList.add(patchLocation);
                    }
                }
            }
            catch (Exception e)
            {
                // Each subdirectory has its own try, so one failing directory is logged and
                // skipped while the scan goes on with the rest.
                OACLogger.info("Error handling this patch location \""+ patchLocation + "\". This directory will be ignored.");
                OACLogger.printStackTrace(e);
            }
        }

        return completePatchList;
    }

    /**
     * Given a patch location, returns all sub patches inside it if it is a system patch.
     * Returns itself if it is a one-off/composite patch. Returns empty list if it is an invalid location/patch/system patch.
     *
     * @param patchLocn patch location
     *
     * @return list of sub-patches
     */
    public static List<String> getAllSubpatches(String patchLocn)
    {
        PatchType pt;
        List<String> innerPatches = new ArrayList<String>();
        try
        {
            // For example, a system patch holding sub-patches A and B returns [A, B], a one-off
            // returns a list holding only patchLocn, and anything unusable returns an empty list.
            pt = getPatchType(patchLocn);
            if (pt == PatchType.ERROR || pt == PatchType.UNKNOWN)
            {
                OACLogger.info("INVALID: Unable to detect patch type of this location: " + patchLocn);
                return new ArrayList<String>();
            }

            if (PatchType.SYSTEM_PATCH == pt)
            {
                innerPatches = OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(patchLocn);
                if (innerPatches.size() < 1)
                {
                    OACLogger.info("INVALID: Unable to locate valid patches inside this SystemPatch: " + patchLocn);
                    return new ArrayList<String>();
                }
                else
                {
                    return innerPatches;
                }
            }
            else if (PatchType.ONE_OFF == pt || PatchType.COMPOSITE == pt)
            {
                innerPatches.add(patchLocn);
                return innerPatches;
            }
        }
        catch (Exception e)
        {
            OACLogger.info("ERROR handling this patch location: " + patchLocn);
            OACLogger.printStackTrace(e);
            // Drops anything already added, so a failure part way through still yields an empty
            // list.
            innerPatches = new ArrayList<String>();
        }

        return innerPatches;
    }
    
    public static boolean isRHPPatchForApply(String patchLocation)
    {
    	boolean isRHPPatchForApply;
    	// Each call fetches the helper from its factory; a failing check is logged and reported as
    	// false.
    	RHPHelper rhphelper = RHPHelperFactory.getInstance();
    	
    	try 
        {
    		isRHPPatchForApply =  rhphelper.isRHPPatchForPatchApply(patchLocation);
		    OACLogger.info("isRHPPatchForApply patchLocation "+ patchLocation +" isRHPPatchForApply " + isRHPPatchForApply);
        } 
    	catch (Exception e) 
    	{
    		isRHPPatchForApply = false;
    		OACLogger.info("Unable to determine RHP Patch for apply "+e.getMessage());
        }
    	
    	return isRHPPatchForApply;
    }
    
    public static boolean isRHPPatchForRollback(String oracleHome, String patchID)
    {
    	boolean isRHPPatchForRollback;
    	RHPHelper rhphelper = RHPHelperFactory.getInstance();
    	
    	try 
        {
    		isRHPPatchForRollback =  rhphelper.isRHPPatchForPatchRollback(oracleHome, patchID);
            OACLogger.info("isRHPPatchForRollback patchID " + patchID +" isRHPPatchForRollback " + isRHPPatchForRollback);
        } 
    	catch (Exception e) 
    	{
    		isRHPPatchForRollback = false;
    		OACLogger.info("Unable to determine RHP Patch for rollback "+e.getMessage());
        }
    	
    	return isRHPPatchForRollback;
    }

    public static boolean isJDKPatchForApply(String patchLocation)
    {
        boolean isJDKPatchForApply = false;
        PatchAnalyzer analyzer = new PatchAnalyzer();
        JdkValidatorResult result = new JdkValidatorResult();

        try
        {

            // True only when the analyzer sees a JDK patch and the GI online helper also marks it
            // for apply; isTomcatPatchForApply catches its own exceptions, so this catch covers
            // only the analyzer.
            if ((analyzer.isJDKPatch(patchLocation)) && (isTomcatPatchForApply(patchLocation)))
                return true;

        }

        catch(Exception e)
        {
            isJDKPatchForApply = false;
        }

        return isJDKPatchForApply;

    }

    public static boolean isJDKPatchForRollback(String oracleHome, String patchID, String patchLocation)
    {
        boolean isJDKPatchForRollback = false;
        PatchAnalyzer analyzer = new PatchAnalyzer();
        JdkValidatorResult result = new JdkValidatorResult();

        try
        {
            // The JDK check still inspects the patch location, while the GI online check looks up
            // the patch ID in the given home.
            if ((analyzer.isJDKPatch(patchLocation)) && (isTomcatPatchForRollback(oracleHome, patchID)))
                return true;

        }
        catch(Exception e)
        {
            isJDKPatchForRollback = false;
        }

        return isJDKPatchForRollback;

    }

    public static boolean isTomcatPatchForApply(String patchLocation)
    {
        boolean isTomcatPatchForApply;
        GIOnlinePatchHelper gionlinehelper = GIOnlinePatchHelperFactory.getInstance();

        try
        {
            // Unlike the rollback variant, this one logs nothing, whether the check succeeds or
            // fails.
            isTomcatPatchForApply = gionlinehelper.isGIOnlinePatchForPatchApply(patchLocation);
        }
        catch (Exception e)
        {
            isTomcatPatchForApply = false;
        }

        return isTomcatPatchForApply;
    }
    
    public static boolean isTomcatPatchForRollback(String oracleHome, String patchID)
    {
    	boolean isTomcatPatchForRollback;
    	GIOnlinePatchHelper gionlinehelper = GIOnlinePatchHelperFactory.getInstance();
    	
    	try
        {
    		isTomcatPatchForRollback =  gionlinehelper.isGIOnlinePatchForPatchRollback(oracleHome, patchID);
            OACLogger.info("rollback patchID " + patchID +" online_gi_installable " + isTomcatPatchForRollback);
        }
    	catch (Exception e)
    	{
    		isTomcatPatchForRollback = false;
    		OACLogger.info("Unable to determine online_gi_installable metadata for rollback "+e.getMessage());
        }
    	
    	return isTomcatPatchForRollback;
    }

    public static boolean isTwoStageRPForApply(String patchLocation)
    {
        boolean isTwoStageRPForApply = false;
        TwoStageRPHelper rphelper = TwoStageRPHelperFactory.getInstance();

        try
        {
            isTwoStageRPForApply =  rphelper.isTwoStageRollingPatchForPatchApply(patchLocation);
            OACLogger.info("isTwoStageRPForApply patchLocation "+ patchLocation +
              " isTwoStageRollingPatchForPatchApply " + isTwoStageRPForApply);
        }
        catch (Exception e)
        {
            isTwoStageRPForApply = false;
            OACLogger.info("Unable to determine Two Stage Rolling Patch for apply "+e.getMessage());
        }

        return isTwoStageRPForApply;

    }

    public static boolean isTwoStageRPForRollback(String oracleHome, String patchID)
    {
        boolean isTwoStageRPForRollback = false;
        TwoStageRPHelper twostagerphelper = TwoStageRPHelperFactory.getInstance();

        try
        {
            isTwoStageRPForRollback =  twostagerphelper.isTwoStageRollingPatchForPatchRollback(oracleHome, patchID);
            OACLogger.info("isTwoStageRPForRollback patchID " + patchID +" isTwoStageRPForRollback " + isTwoStageRPForRollback);
        }
        catch (Exception e)
        {
            isTwoStageRPForRollback = false;
            OACLogger.info("Unable to determine two stage rolling Patch for rollback "+e.getMessage());
        }

    	return isTwoStageRPForRollback;

    }
   
    public static String getRUVersionForRollback(String oracleHome, String patchID)
    {
    	RUHelper ruverhelper = RUHelperFactory.getInstance();
    	String strRUVersion = "";
    	
    	try 
        {
    		// On failure the result is an empty string, so callers cannot tell a failed lookup
    		// from an empty version.
    		strRUVersion =  ruverhelper.getRUVersionForPatchRollback(oracleHome, patchID);
		    OACLogger.info("RU Version for "+ patchID +" is " + strRUVersion);
        } 
    	catch (Exception e) 
    	{
            strRUVersion = "";
    		OACLogger.info("Unable to determine RU Version for rollback "+e.getMessage());
        }
    	
    	return strRUVersion;
    }
    
    public static String getRUVersionForApply(String patchLocation)
    {
    	RUHelper ruverhelper = RUHelperFactory.getInstance();
    	String strRUVersion = "";
    	
    	try 
        {
            strRUVersion =  ruverhelper.getRUVersionForPatchApply(patchLocation);
		    OACLogger.info("RU Version for "+ patchLocation +" is " + strRUVersion);
        } 
    	catch (Exception e) 
    	{
            strRUVersion = "";
    		OACLogger.info("Unable to determine RU Version for apply "+e.getMessage());
        }

    	return strRUVersion;

    }

    public static boolean isOJVMPatching(String home, boolean rollbackUsingID, boolean rollback, String patchID, String patchLoc,
                                         String phBaseDir)
    {
    	// Wraps the single location and ID in a one-entry list and reports whether the scan found
    	// a non-empty path.
    	ArrayList<OPatchPatchInfo> patchList = new ArrayList<OPatchPatchInfo>();
    	patchList.add(new OPatchPatchInfo(patchLoc, patchID));
    	String patchPath = getOJVMPatchPathOrID(home, rollbackUsingID, rollback,patchID, patchLoc, phBaseDir, patchList);
    	if(patchPath != null && patchPath.length()>0)
    		return true;
    	
    	return false;
    }

    /**
     * Returns the location of the first entry the OJVM helper matches, or null. In rollback mode
     * the check uses the entry's patch ID, and in apply mode it uses the entry's location.
     */
    public static String getOJVMPatchPathOrID(String home, boolean rollbackUsingID, boolean rollback, String patchID, String patchLoc,
                                              String phBaseDir, ArrayList<OPatchPatchInfo> patchList)
    {
        OJVMHelper ojvmHelper = OJVMHelperFactory.getInstance();
        String pid = null;
        if (patchList!=null && !patchList.isEmpty())
        {
            for (OPatchPatchInfo individualPatchInfo : patchList)
            {
                String individualPatch = individualPatchInfo.getPatchLocation();
                // In rollback mode an entry whose check throws is skipped and the loop moves on;
                // in apply mode the helper call is not wrapped, so its exceptions reach the
                // caller.
                if (rollback) {
                    OACLogger.info("Identifying OJVM for rollback");
                    pid = individualPatchInfo.getPatchID();
                    File patch;
                    // With no ID, the last segment of the location serves as the ID, for example
                    // "/stage/12345" gives "12345"; an entry with neither ID nor location ends the
                    // whole scan with null.
                    if(null==pid)
                    {
                        OACLogger.info("PID is null");
                        if(null==individualPatch)
                        {
                            OACLogger.info("PID not found");
                            return null;
                        }
                        patch = new File(individualPatch);
                        pid = patch.getName();
                        OACLogger.info("PID from path is " + pid);
                    }
                    OACLogger.info("PID being checked : " + pid);
                    try {
                        if(ojvmHelper.isOJVMPatchForPatchRollback(home, pid))
                            return individualPatch;
                    } catch (Exception e) {
                        continue;
                    }
                } else if (ojvmHelper.isOJVMPatchForPatchApply(individualPatch)) {
                    return individualPatch;
                }
            }
        }
        return null;
    }

    public static String getFileLocationForPatchApply(String patch, String libName)
    {
        OJVMHelper ojvmHelper = OJVMHelperFactory.getInstance();
        // Only the first location the helper returns is used; null or an empty list gives null.
        List<String> locations = ojvmHelper.getFileLocationForPatchApply(patch, libName);
        if(locations != null && locations.size() > 0)
            return locations.get(0);
        
        return null;
    }
    
    public static String getFileLocationForPatchRollback(String home, String libName, String patchID)
    {
        OJVMHelper ojvmHelper = OJVMHelperFactory.getInstance();
        List<String> locations = ojvmHelper.getFileLocationForPatchRollback(home, libName, patchID);
        if(locations != null && locations.size() > 0)
            return locations.get(0);
        
        return null;
    }
    
    /**
     * Reads all child subdirectories within the parentLoc and registers all valid patches (ONE_OFF, SYSTEM_PATCH, COMPOSITE).
     * Only those patches get added to the list which have previously not been registered using addPatch(String) or addParentLocn(String).
     *
     * Types of patches registered currently are:  ONE_OFF, SYSTEM_PATCH, COMPOSITE
     *
     * @param parentLocn directory whose subdirectories are scanned
     * @return SessionResults containing results of each patch location processed
     */
    public SessionResults addParentLocn(String parentLocn)
    {
        SessionResults results = new SessionResults();

        // A repeated parent returns an empty result set, logging only a warning.
        if (registeredParentLocations.contains(parentLocn))
        {
            OACLogger.info("WARNING : This parent location has already been registered: "+ parentLocn);
            return results;
        }

        PatchType pt;

        File parentDirectory = new File(parentLocn);

        File[] patchDirList = parentDirectory.listFiles(new FilterDirectories());
        // On an unreadable directory the parent gets a FAILED result and is not registered, so a
        // later call can try it again.
        if (patchDirList == null)
        {
            String reason = "Unable to read the directories inside \"" + parentLocn + "\".";
            OACLogger.info(reason);
            results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(parentLocn, reason));
            return results;
        }

        for (File patchDir : patchDirList)
        {
            String patchLocation = "";
            String reason = "";
            try
            {
                patchLocation = patchDir.getCanonicalPath();
                pt = getPatchType(patchLocation);

                if (pt == PatchType.ERROR || pt == PatchType.UNKNOWN)
                {
                    // A directory of unknown type is SKIPPED, while a system patch with no
                    // sub-patches or an exception below is reported as FAILED.
                    reason = "Unable to detect patch type of \"" + patchLocation + "\". This directory will be ignored.";
                    OACLogger.info(reason);
                    results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patchLocation, reason));
                }
                else
                {
                    if (PatchType.SYSTEM_PATCH == pt)
                    {   // validation checks
                        List<String> innerPatches = OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(patchLocation);
                        if (innerPatches.size() < 1)
                        {
                            reason = "Unable to locate valid patches inside \"" + patchLocation + "\". This directory will be ignored.";
                            OACLogger.info(reason);
                            results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patchLocation, reason));
                        }
                        else
                        {
                            // Registration goes through addPatch, so a patch already added
                            // directly comes back as SKIPPED instead of being registered twice.
                            SessionResults single = addPatch(patchLocation);
                            results.addPatchResults(single.getAllResults());
                        }
                    }
                    else if (PatchType.ONE_OFF == pt || PatchType.COMPOSITE == pt)
                    {
                        SessionResults single = addPatch(patchLocation);
                        results.addPatchResults(single.getAllResults());
                    }
                }
            }
            catch (Exception e)
            {
                reason = "Error handling this patch location \"" + patchLocation + "\". This directory will be ignored";
                OACLogger.info(reason);
                OACLogger.printStackTrace(e);
                results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patchLocation, reason +":\n"+e.toString()));
            }
        }

        OACLogger.info("Registered this parent location: " + parentLocn);
        // The parent is registered even when none of its subdirectories gave a valid patch; the
        // warning below is the only sign of that.
        registeredParentLocations.add(parentLocn);

        if (results.getSuccessfulPatches().size() < 1)
        {
            OACLogger.info("WARNING: No VALID patches found inside this parent location: " + parentLocn);
        }

        return results;
    }


    /**
     * Method to register the location of the specified patch.
     *
     * Types of patches registered currently are:  ONE_OFF, SYSTEM_PATCH, COMPOSITE
     *
     * @param location  Patch Location to be registered
     * @return SessionResults containing results of each patch location processed
     */
    public SessionResults addPatch(String location)
    {
        // Canonicalize before the duplicate check, typing and storing so entries added from
        // addParentLocn and here share one form.
        String patchLocn = getAbsolutepath(location);
        SessionResults result = new SessionResults();

        // A location already registered is returned as SKIPPED and nothing changes.
        if (registeredPatchLocations.contains(patchLocn))
        {
            String reason = "This patch location has already been registered: "+ patchLocn;
            OACLogger.info("WARNING : "+ reason);
            result.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patchLocn, reason));
            return result;
        }

        PatchType pt = getPatchType(patchLocn);
        // Any determinable type is accepted here; unlike addParentLocn, a system patch is not
        // checked for sub-patches before it is registered.
        if (pt != PatchType.ERROR && pt != PatchType.UNKNOWN)
        {
            this.registeredPatchLocations.add(patchLocn);
            OACLogger.console("Patch selected: " + patchLocn + "\n");

            result.addPatchResult(OPatchAutoBinaryUtil.buildSuccessfulPR(patchLocn));
            return result;
        }
        else
        {
            String reason = "Unable to detect patch type at this location: "+ patchLocn;
            OACLogger.info(reason);
            result.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patchLocn, reason));
            return result;
        }
    }


    /**
     * @param patchLocn
     * @return canonical path of patchLocn, or its absolute path if the canonical path cannot be resolved
     */
    private String getAbsolutepath(String patchLocn)
    {
        String patchLocation = patchLocn;
        try
        {
            patchLocation = new File(patchLocation).getCanonicalPath();
        }
        catch (IOException e)
        {
            // If the path cannot be resolved, the absolute path is used instead, which keeps
            // symbolic links and "." segments as they are.
            patchLocation = new File(patchLocation).getAbsolutePath();
        }

        return patchLocation;
    }

    /**
     * Registers the Patch IDs for performing rollback.
     *
     * @param patchIDs   ArrayList of patch IDs to be rolled back
     * @return  list of registered patchIDs
     */
    public List<String> registerRollbackPatchIDs(ArrayList<String> patchIDs)
    {
       // Keeps the caller's list object itself, so later changes the caller makes to it show up
       // here, and a null argument makes the getter return null.
       this.rollbackPatchIDs = patchIDs;
       return this.rollbackPatchIDs;
    }

    public List<String> getRegisteredRollbackPatchIDs()
    {
        return this.rollbackPatchIDs;
    }

    /**
     * Returns all valid patches which have been registered previously using addParentLocn(String) or addPatch(String)
     */
    public List<String> getAllRegisteredPatches()
    {
        // Returns the live internal list, so a caller that changes it also changes what addPatch
        // treats as already registered.
        return this.registeredPatchLocations;
    }

    /**
     * Returns all parent locations which have been registered previously using addParentLocn(String)
     */
    public List<String> getAllRegisteredParentLocns()
    {
        // Also a live list; removing an entry lets addParentLocn scan that parent again.
        return this.registeredParentLocations;
    }

}
