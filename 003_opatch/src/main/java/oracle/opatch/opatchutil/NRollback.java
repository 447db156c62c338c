/*
 * Rolls back several patches from one home as a single session. process picks the flow. Under
 * two-phase patching outside report mode, phase one prepares the work and phase two commits it.
 * Otherwise it parses the requested IDs and hands them to legacy_process. legacy_process checks
 * the IDs against the inventory and widens and orders the list. It merges every patch into one
 * MergedPatchObject, backs up the inventory and files, rolls each patch back through
 * RollbackSession, then runs the consolidated make, SQL, inventory and startup steps.
 * processRemote then repeats the rollback on RAC remote nodes. Shared state lives in OPatchEnv
 * flags and in the inventory read-write services, whose lock is taken early and released at the
 * end.
 */
package oracle.opatch.opatchutil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import oracle.opatch.Bug;
import oracle.opatch.CompositePatchObject;
import oracle.opatch.CopyInventory;
import oracle.opatch.ExitOPatchException;
import oracle.opatch.MergedPatchObject;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.OPatchFmwEnv;
import oracle.opatch.OPatchOverCAS;
import oracle.opatch.OPatchOverCASUtil;
import oracle.opatch.OPatchSession;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingFlow;
import oracle.opatch.PatchingModel;
import oracle.opatch.PatchmdXml;
import oracle.opatch.PrereqFailedException;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rac;
import oracle.opatch.RacFileCreator;
import oracle.opatch.RacProcessor;
import oracle.opatch.RollbackSession;
import oracle.opatch.Rules;
import oracle.opatch.UtilSession;
import oracle.opatch.cas.OPatchPatchKey;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.cup.CUPAdapter;
import oracle.opatch.cup.CUPPatchComponent;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.twophase.TwoPhaseOperations;
import oracle.opatch.wrappers.WrapperFactory;

/** Class NRollback does n-off rollback operation */
public class NRollback extends NSession
{
    /**
     * Session label reused for the merged patch object, patch storage paths, RAC files and the
     * restore warnings, so all of them agree on one name.
     */
    private final static String sessionName =
        OPatchEnv.getNRollbackSessionName();

    /**
     * Package-visible handle set to the utility session object; the methods below do not read it.
     */
    static OPatchSession NRollbackSession = OPatchSession.UTIL;

    /**
     * Instances are created only inside this class, where each one is passed to OPatchACL as the
     * calling session that is allowed to switch the local setting or invoke a rollback.
     */
    private NRollback()
    {; }

    /**
     * <code>process</code> receives a list pf n patches UIDs and
     * rolls them back.
     *
     * @param oracleHomePath a <code>String</code> is the path to
     * the Oracle Home from where the n patches are to be rolled back.
     * @exception RuntimeException thrown when a patch cannot be
     * rolled back.
     * @exception Error when the number of patches to be rolled back
     * is more than one and one rollback fails.
     */
    protected static void process(String oracleHomePath)
        throws RuntimeException, Error
    {
        // Report mode always takes the legacy branch, even when the configured flow is two-phase,
        // so a report run never prepares or commits two-phase work.
        if ((PatchingFlow.TWO_PHASE.equals(OPatchEnv.getPatchingFlow())) &&
                !OPatchEnv.isReport()) {
            OLogger.printlnOnLog("NRollback::CAS enabled, OPatch runs with two-phase patching.");
            OPatchEnv.setCASFlow(true);
            try {
                // The phase-one and phase-two flags are tested separately, so when both are set
                // one call prepares and then commits, and the cache is cleared after the commit.
                if (OPatchEnv.isCASPhase1()) {
                    OLogger.printlnOnLog("NRollback::OPatch runs phase one.");
                    OPatchOverCAS.INSTANCE.prepareTwoPhasePatching(TwoPhaseOperations.NROLLBACK);
                }
                if (OPatchEnv.isCASPhase2()) {
                    OLogger.printlnOnLog("NRollback::OPatch runs phase two.");
                    OPatchOverCAS.INSTANCE.commitTwoPhasePatching();
                    OPatchOverCASUtil.cleanupCache(oracleHomePath);
                }
            } catch (Exception e) {
                // Every exception from either phase leaves as a RuntimeException with the same
                // message and stack trace but no cause attached, matching the method's declared
                // throws clause.
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
                throw re;
            } finally {
                // The finally block clears both phase flags and the CAS flow whether or not a
                // phase failed, so a later session in the same process does not inherit them.
                OPatchEnv.unsetCASPhase1();
                OPatchEnv.unsetCASPhase2();
                OPatchEnv.setCASFlow(false);
                // The CAS cleanup runs when cleanup was flagged or the init counter is above zero,
                // and it lowers the counter by one for each call of process.
                if (OPatchEnv.isCASCleanupNeeded() || OPatchEnv.getCASInitCounter() > 0) {
                    OPatchOverCAS.INSTANCE.cleanupCAS();
                    OPatchEnv.decrementCASInitCounter();
                }
            }
        } else {
            // Clearing the CAS flow matters later: with it off, each patch keeps its pre, post and
            // init steps, and the consolidated make is not skipped.
            OPatchEnv.setCASFlow(false);
            if (OPatchEnv.isReport()) {
                OLogger.printlnOnLog("NRollback::Report mode, OPatch runs with legacy process.");
            } else {
                OLogger.printlnOnLog("NRollback::no CAS enabled, OPatch runs with legacy process.");
            }
            // One buffer is reused for every debug message; each message starts with setLength(0)
            // so that text from an earlier message is not carried over.
            StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
            if( OPatchEnv.isOPatchDebug())
            {
                buff.append("NRollback::process() on \"");
                buff.append(oracleHomePath);
                buff.append("\"");
                OLogger.debug(buff);
            }
            String[] patchesToRollback = null;
            try
            {
                if( OPatchEnv.isOPatchDebug())
                {
                buff.setLength(0);
                buff.append(" getting a list of patches to be n-rolled back.");
                OLogger.debug(buff);
                }
                // With no arguments, this reads the patch list the user supplied and throws a
                // RuntimeException when that list cannot be parsed.
                patchesToRollback = OPatchUtilHelper.getPatchesToRollback();
            } catch(RuntimeException e) {
                if( OPatchEnv.isOPatchDebug())
                {
                    buff.setLength(0);
                    buff.append("You need to specify a list of patch ID ");
                    buff.append("separated by commas.  For example: ");
                    buff.append("-id 1,2,3,4");
                    OLogger.debug(buff);
                }
                // The parsing failure's stack trace is kept; the message is the buffer content
                // built above (debug only), else the parsing failure's own message.
                RuntimeException re = new RuntimeException(
                    buff.length() > 0 ? buff.toString() : e.getMessage());
                // Only the stack trace is copied, so the new exception carries no cause, and the
                // usage hint appears only when debug output had filled the buffer.
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
            try {
                // Any failure or user exit from the rollback releases the inventory held by IPM's
                // read-write services and then rethrows. The throw compiles because the try block
                // can only raise unchecked throwables.
                legacy_process(oracleHomePath, patchesToRollback);
            } catch (Throwable t) {
                // A rollback that fails or is declined releases the inventory lock it took.
                OPatchSessionHelper.releaseInventory(IPM.INSTANCE.getRWServices());
                throw t;
            }
        }
    }

    /**
     * Preconditions: a non-empty ID array with no repeats. The ID list may grow through inactive
     * PSU trains, overlay subsets, conflicts and dependents, and may shrink for composite
     * rollbacks. Backups are taken before anything is changed. A failure after the first patch
     * restores the home from those backups. Restore failures surface as Error and other failures
     * as RuntimeException.
     */
    public static void legacy_process(String oracleHomePath, String[] patchesToRollback) throws RuntimeException, Error {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug()) {
            buff.append("NRollback::legacy_process() on \"");
            buff.append(oracleHomePath);
            buff.append("\"");
            OLogger.debug(buff);
        }

        IIPMRWServices rwServices = null;
        RacProcessor.MinDowntimeNodeSelection selects = null;
        // The n-rollback flag is set before any check runs and is not reset within this method.
        OPatchEnv.setNRollback(true);

        // The caller's local setting is saved because the setting is forced to true while patches
        // are rolled back here, then put back before processRemote decides what to do on the other
        // nodes.
        boolean isLocal = OPatchEnv.isLocal();

        // Automatic mode is refused unless running under the SDK.
        if (OPatchFmwEnv.isAuto() && !OPatchEnv.isOPatchSDKMode()) {
            String autoErrorMsg = OLogger.getString("OUI-67331",
                    new Object[]{ "nrollback"});
            throw new RuntimeException(autoErrorMsg);
        }

        // Node and database instance checks run before the inventory is locked, so a failure here
        // leaves no lock to release.
        validateConnectStringNodes(oracleHomePath);
        PrereqAPI.checkDBInstances();

        // Empty defaults, so the arrays are never null even before they are computed.
        String[] rbPatchIDs = new String[0];
        PatchObject[] rbPatchObjects = new PatchObject[0];

        // A null or empty list stops the rollback with the message as its text, after logging it
        // at debug level.
        if (patchesToRollback == null || patchesToRollback.length == 0) {
            buff.setLength(0);
            buff.append(OLogger.getString("OUI-67306",
                        new Object[]{"NRollback", "rollback"}));
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }

        // The TreeSet finds repeated IDs with a case-sensitive compare. For the list 1,2,1 the
        // third entry is already present, so the rollback stops naming patch 1. The IDs 12a and
        // 12A both pass.
        TreeSet set = new TreeSet();
        for (int i = 0; i < patchesToRollback.length; i++) {
            String id = patchesToRollback[i];
            buff.setLength(0);
            buff.append("Patch to roll back: ");
            buff.append(id);
            OLogger.log(OLogger.FINE, buff.toString());
            if (set.contains(id)) {
                buff.setLength(0);
                buff.append("You have specified patch ID ");
                buff.append(id);
                buff.append(" more than once.");
                OLogger.debug(buff);
                throw new RuntimeException(buff.toString());
            }
            set.add(id);
        }

        // When the rules allow inventory reads, the IDs are checked against the home's inventory.
        // Otherwise the IDs are used exactly as given and rwServices stays null.
        if (Rules.OUIRead_continue()) {
            // Lock the Session before we access the inventory.
            OLogger.log(OLogger.FINE, "Lock the home to access inventory.");
            try {
                // Getting the read-write services locks the home; any Throwable, including an
                // Error, is converted into a RuntimeException carrying the same message and stack
                // trace.
                rwServices = UtilSession.getRWServices(oracleHomePath);
            } catch (Throwable t) {
                RuntimeException e = new RuntimeException(t.getMessage());
                e.setStackTrace(t.getStackTrace());
                throw e;
            }

            // A lock without a loaded inventory stops here, because every later step reads patch
            // data from that inventory.
            if (!rwServices.isInventoryLoaded()) {
                buff.setLength(0);
                buff.append("NRollback::process() was not able to get a ");
                buff.append("Session.");
                OLogger.debug(buff);
                throw new RuntimeException(buff.toString());
            }

            // Run Prereqs to see if all the patches to be rolled back have
            // already been installed.
            OLogger.log(OLogger.FINE, "Running pre-requisite checks on patches to be rolled back.");
            Vector notInstalledPatches = new Vector();
            Vector installedPatches = new Vector();

            // The check fills the two vectors in place: one gets the IDs found installed, the
            // other the IDs that were not found.
            PrereqResult result =
                PrereqAPI.checkInstalledOneOffs(oracleHomePath,
                        patchesToRollback,
                        installedPatches,
                        notInstalledPatches);

            // The result is added to the report before it is judged, so a failed check still shows
            // up in the report.
            OUSession.addPrereqResultToReport(
                    OPatchPatchPrereq.CHECK_INSTALLED_ONE_OFFS,result);

            // A missing result or missing status is treated as fatal, because the vectors cannot
            // then be relied on.
            if (result == null || result.getResult() == null) {
                if( OPatchEnv.isOPatchDebug())
                {
                    buff.setLength(0);
                    buff.append("NRollback::process(): PrereqResult is NULL.");
                    OLogger.debug(buff);
                }
                throw new RuntimeException("Prereq checkInstalledOneOffs " +
                        "returned null.");
            } else if(result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                // A check that did not run is handed to the helper, which decides from the result
                // details whether to throw; anything it throws goes out unchanged.
                Vector detail = result.getResultDetails();
                try {
                    OPatchUtilHelper.processPrereqNotExecuted(detail);
                } catch (RuntimeException e)
                {
                    throw e;
                }
            } else if (result.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                // A FAILED result is fatal only when no not-installed IDs were reported. Otherwise
                // the missing IDs are printed and the rollback goes on with the installed ones.
                int size = notInstalledPatches.size();
                if (size <= 0) {
                    OLogger.println("Prereq. API failed but no detail is available.");
                    throw new RuntimeException("NRollback failed in prereq phase. ");
                }

                StringBuffer inactive_buff = new StringBuffer(OPatchEnv.getBufferSize());
                StringBuffer uninst_buff = new StringBuffer(OPatchEnv.getBufferSize());
                // Each missing ID is compared, ignoring case, with the inactive patches, to tell
                // inactive ones from absent ones. For missing IDs 5 and 7 with 7 inactive, the
                // absent list is "5," and the inactive list is "7,".
                OneOffEntry [] inactiveOneOffs = rwServices.getInactivePatches();
                for (int i = 0; i < size; i++) {
                    Object obj = notInstalledPatches.get(i);
                    if (obj instanceof String) {
                        String patchID = (String)obj;
                        boolean inactive = false;
                        for (int j = 0; j < inactiveOneOffs.length; j++) {
                            OneOffEntry inactive_oneoff = inactiveOneOffs[j];
                            String inactiveID = inactive_oneoff.getID();
                            if (inactiveID.equalsIgnoreCase(patchID)) {
                                inactive = true;
                                break;
                            }
                        } // end of for (int j = 0; j < inactiveOneOffs.length; j++) inner loop
                        if (inactive) {
                            inactive_buff.append(patchID).append(",");
                        } else {
                            uninst_buff.append(patchID).append(",");
                        }
                    } // end of if (obj instanceof String)
                }

                // Each list ends with a comma, which substring drops before printing, so "5," is
                // printed as 5.
                if (uninst_buff.length() > 0) {
                    String msg = OLogger.getString("OUI-67307",
                            new Object[]{
                                uninst_buff.substring(0, uninst_buff.length() -1)});
                    OLogger.println(msg);
                }

                if (inactive_buff.length() > 0) {
                    String msg = OLogger.getString("OUI-67637",
                            new Object[]{
                                inactive_buff.substring(0, inactive_buff.length() -1)});
                    OLogger.println(msg);
                }
            }

            if (!OPatchEnv.isCompositeRollback()) {

            }

            // Even after a FAILED check the rollback continues only if at least one requested
            // patch is installed.
            if (installedPatches == null || installedPatches.size() == 0) {
                buff.setLength(0);
                buff.append("Prereq. API succeeds but no patch ");
                buff.append("is available for rollback.");
                OLogger.debug(buff);
                throw new RuntimeException(buff.toString());
            }

            // rbPatchIDs keeps the same positions as the installed vector, so slot i is either the
            // installed ID or its replacement.
            rbPatchIDs = new String[installedPatches.size()];
            for (int i = 0; i < installedPatches.size(); i++) {
                Object obj = installedPatches.get(i);
                if (obj instanceof String) {
                    String patchID = (String)obj;
                    rbPatchIDs[i] = patchID;

                    // get multi-lingual patch objects from the home
                    PatchObject po = null;
                    try {
                        // A patch object that cannot be loaded is only logged; po stays null and
                        // the installed ID is kept unchanged.
                        po = PatchObject.getInstance(oracleHomePath, patchID);
                    } catch (Exception e) {
                        OLogger.printStackTrace(e);
                    }
                    // For a translation patch, the slot is replaced by the latest translation
                    // patch with the same original patch ID and language, so the newest language
                    // layer is the one rolled back.
                    if (po != null && po.getPatchInventory().mayBeTranslation()) {
                        // Find the latest patch available for rollback.
                        // If no such patch is found, keep the ID as is.
                        OneOffEntry oneoff = rwServices
                            .getLatestTranslationPatch(po.getOriginalPatchID(),
                                    po.getPatchInventory().getPatchLanguage());
                        if (oneoff != null) {
                           rbPatchIDs[i] = oneoff.getID();
                        }
                    }
                } else {
                    // Any non-String entry in the installed vector aborts the rollback rather than
                    // leave a null slot in rbPatchIDs.
                    buff.setLength(0);
                    buff.append("Prereq vector does not contain patchID.");
                    OLogger.debug(buff);
                    throw new RuntimeException(buff.toString());
                }
            }
        } else {
            // Without inventory reads, the IDs go forward unchecked and rwServices is not set.
            rbPatchIDs = patchesToRollback;
        }

        // IDs of the inactive PSU train are placed ahead of the requested IDs. For train entries A
        // and B and a request for 9, the list becomes A, B, 9.
        if (OPatchEnv.needRollbackInactivePSUTrain()) {
            OneOffEntry[] inactivePsuTrain = rwServices.getInactivePSUTrain();
            ArrayList<String> mergedRollbackIds = new ArrayList<String>();
            for (OneOffEntry subpatch : inactivePsuTrain) {
                mergedRollbackIds.add(subpatch.getPatchID());
            }
            for (String id : rbPatchIDs) {
                mergedRollbackIds.add(id);
            }
            rbPatchIDs = new String[mergedRollbackIds.size()];
            mergedRollbackIds.toArray(rbPatchIDs);
        }

        // Model code 1 widens the list through the overlay conflict map. Model code 2 is handled
        // later by reordering the patches for snowball rollback.
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        OracleHomeConflictMap conflictMap = null;
        if (modelCode == 1) {
            // Instantiate conflict map for overlay rendering
            conflictMap = OracleHomeConflictMap.getInstance(
                    rwServices.getInstalledPatchesIncludeInactive(),
                    oracleHomePath);

            // When automatic subset rollback is on, the subsets of each listed patch are added
            // recursively; the array is replaced only when the returned list is longer.
            if (OPatchEnv.isAutoRollbackSubsets()) {
                List<String> extendRollbackList =
                    conflictMap.addSubsetsRecursively(Arrays.asList(rbPatchIDs));

                if (extendRollbackList.size() > rbPatchIDs.length) {
                    rbPatchIDs = new String[extendRollbackList.size()];
                    extendRollbackList.toArray(rbPatchIDs);
                }
            }
            // Patches that conflict with patches waiting to be activated are added too; again the
            // array changes only when the list grew.
            List<String> extendRollbackList =
                conflictMap.addConflictsWithToActivePatch(Arrays.asList(rbPatchIDs));
            if (extendRollbackList.size() > rbPatchIDs.length) {
                rbPatchIDs = new String[extendRollbackList.size()];
                extendRollbackList.toArray(rbPatchIDs);
            }

        }

        // In optimize mode the complete dependent list replaces rbPatchIDs only when it is longer.
        // With IDs 1 and 2 and dependents 3, 1, 2, the list becomes 3, 1, 2 in the order the
        // helper returned.
        if (OPatchEnv.isOptimize()) {
            OneOffEntry[] dependents = OPatchSessionHelper.getCompleteDependentRollbackList
                    (oracleHomePath, rbPatchIDs);
            String[] rollbackPatchIds = new String[dependents.length];

            if (dependents.length > rbPatchIDs.length) {
                for (int i = 0; i < dependents.length; i++) {
                     rollbackPatchIds[i] = dependents[i].getPatchID();
                }
                rbPatchIDs = rollbackPatchIds;
            }
        }

        String[] constituentsToUpdate = new String[0];
        String[] constituentsToRollback = new String[0];
        // For a composite rollback that is not of all subpatches, the constituents to keep are
        // removed from the ID list. They are kept for the active-field update near the end, and
        // both arrays are kept for the summary message.
        if (OPatchEnv.isCompositeRollback() && !OPatchEnv.isAll_Subpatches()) {
            constituentsToUpdate = CompositePatchObject.getConstituentsToNotRollback(oracleHomePath, OPatchEnv.getCompositeActiveID());
            constituentsToRollback = CompositePatchObject.getConstituentsToRollback(oracleHomePath, OPatchEnv.getCompositeActiveID());
            List<String> ids = new ArrayList<String>(Arrays.asList(rbPatchIDs));
            ids.removeAll(Arrays.asList(constituentsToUpdate));
            rbPatchIDs = ids.toArray(new String[0]);
        }

        buff.setLength(0);
        buff.append("Construct a list of patch objects to roll back...");
        OLogger.log(OLogger.FINE, buff.toString());

        OLogger.log(OLogger.FINE, "Loading patches from Oracle Home inventory.");
        try
        {
            // The IDs are turned into patch objects from the home inventory under this session's
            // name; these objects drive every later step.
            rbPatchObjects =
                OPatchUtilHelper.getPatchesToRollback(oracleHomePath,
                        rbPatchIDs, sessionName);

            // Make sure that none of the patches to be rolled back is a snowball.
            for (PatchObject po : rbPatchObjects) {
                // The comparison with the snowball type is case-sensitive, and one snowball
                // anywhere in the list stops the whole rollback.
                if (po.getPatchType().equals("snowball")) {
                    throw new RuntimeException(OLogger.getString("OUI-67656"));
                }

                // CUP feature should be enabled when installed CUP patches
                if (!OPatchEnv.isCUPSupported()) {
                    // When CUP support is off, a patch whose subtype is upgrade, in any letter
                    // case, is refused.
                    String subType = po.getPatchSubType();
                    if (subType.equalsIgnoreCase("upgrade") ||
                            subType.equalsIgnoreCase("upgrade")) {
                        throw new RuntimeException("CUP feature not available, but incoming patches has CUP patches");
                    }
                }
            }

            if (modelCode == 1) {
                // For overlay homes the patches are sorted by overlay, composite members are
                // grouped next to each other, and if that order fails validation it is replaced by
                // reverse apply time.
                rbPatchObjects = OPatchSessionHelper.sortOnOverlay(rbPatchObjects, false);
                OPatchSessionHelper.groupCompositeByNeighbor(rbPatchObjects);
                if (!OPatchSessionHelper.validateRollbackOrder(rbPatchObjects)) {
                    OLogger.log("Rollback in the reverse order of apply.");
                    rbPatchObjects = OPatchSessionHelper.sortOnApplyTime(rbPatchObjects, oracleHomePath);
                }
            }
        } catch (RuntimeException e) {
            // Just pass the RuntimeException on for the main to catch.
            throw e;
        } catch (Exception e) {
            // Checked exceptions from loading and sorting become RuntimeExceptions with the same
            // message and stack trace; runtime ones pass through unchanged.
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }

        // One-off entries are derived from the chosen patch objects; they are used for the listing
        // message and the hot-patch and mini-patchset checks.
        OneOffEntry[] oneoffs = OPatchUtilHelper.getOneOffObjects(oracleHomePath,
                rbPatchObjects);
        // The one-element array is only a placeholder; both branches below replace it.
        OneOffEntry[]  sortOneoffs = new OneOffEntry[1];
        if (modelCode == 2)
        {
          // For model 2, the one-offs are sorted for snowball rollback, and the patch objects are
          // rebuilt in that order by matching ID and, ignoring case, language. A slot with no
          // match stays null and is caught when merging.
          sortOneoffs = OPatchSessionHelper.sortForRollbackSnowballs(oneoffs);
          PatchObject[] sortPo = new PatchObject[sortOneoffs.length];
          for(int k=0; k < sortOneoffs.length; k++){
            OneOffEntry o = sortOneoffs[k];
            for( int q=0; q<rbPatchObjects.length; q++ )
            {
               PatchObject po = rbPatchObjects[q];
               if( o.getID().equals(po.getPatchID()) &&
                   o.getPatchLanguage().equalsIgnoreCase
                                  (po.getPatchInventory().getPatchLanguage()))
               {
                   sortPo[k] = po;
               }
            }
         }
         rbPatchObjects = sortPo;
       }
       else
       {
          sortOneoffs = oneoffs;
       }
       // The final ordered list is added to the report before any change is made to the home.
       OUSession.addNRollbackPatchesToReport(rbPatchObjects,false);
       buff.setLength(0);
       // IDs are joined with three leading spaces each, for example "   11   12", to fill the
       // message that lists the patches being rolled back.
       for (int i = 0; i < sortOneoffs.length; i++) {
           buff.append("   ");
           buff.append(sortOneoffs[i].getID());
       }
       String msg = OLogger.getString("OUI-67322", new Object[] {buff.toString()});
       OLogger.println(msg);
       // Hot and non-hot patches cannot be rolled back together, nor mini patchsets together with
       // normal one-offs; either mix stops the rollback and both groups of IDs are named.
       PrereqSet patchesToRollbackSet = new PrereqSet(sortOneoffs);
       if (OPatchSessionHelper.hasHotPatch(patchesToRollbackSet) &&
               OPatchSessionHelper.hasNonHotPatch(patchesToRollbackSet)){
        throw new RuntimeException(OLogger.getString
                ("OUI-67321",new Object[]{OPatchSessionHelper.getHotPatchIDs
                        (patchesToRollbackSet),OPatchSessionHelper
                                .getNonHotPatchIDs(patchesToRollbackSet),"nrollback"}));
       }
       if (OPatchSessionHelper.hasMiniPatchset(patchesToRollbackSet) &&
               OPatchSessionHelper.hasNormalOneoffs(patchesToRollbackSet)){
        throw new RuntimeException(OLogger.getString
                ("OUI-67327",new Object[]{OPatchSessionHelper.getNonMiniPatchSetIDs
                        (patchesToRollbackSet),OPatchSessionHelper.getMiniPatchSetIDs
                                (patchesToRollbackSet),"nrollback"}));
       }

        try
        {
            // A failure in the run-SQL option check is rethrown with an NRollback prefix, and the
            // original exception is kept as the cause.
            OPatchUtilHelper.validateRunSqlOption(oracleHomePath,
                    rbPatchObjects, "rollback");
        }
        catch (RuntimeException e)
        {
            throw new RuntimeException ("NRollback: " + e.getMessage(), e);
        }

        // if the list of patches exist,
        //        create a MergedPatchObject for all of them.
        MergedPatchObject mPo = new MergedPatchObject(sessionName);
        // rbListMsg collects the IDs two spaces apart in rollback order and is printed just before
        // the shutdown prompt.
        StringBuffer rbListMsg = new StringBuffer(OPatchEnv.getBufferSize());
        rbListMsg.append("The following patch(es) will be rolled back: ");

        for(int i = 0; i < rbPatchObjects.length; i++)
        {
            PatchObject po = rbPatchObjects[i];
            // A null slot can only come from the model-2 reordering; merging cannot go on without
            // it.
            if (po == null)
            {
                buff = new StringBuffer("NRollback: " +
                            "a PatchObject is Null.");
                throw new RuntimeException(buff.toString());
            }

            OLogger.log(OLogger.FINE, "Create a merged patch using "
                    + "patch " + po.getPatchID());
            // Each patch is merged into mPo; the merged object is what later supplies the cooked
            // ID, the backups, the restore, the consolidated make and the prompts.
            mPo.merge(oracleHomePath, po, true);

            String id = po.getPatchID();
            rbListMsg.append(id).append("  ");
        } // end of for(int i = 0; i < rbPatchObjects.length; i++)

        buff.setLength(0);
        buff.append("\n");
        buff.append(sessionName);
        buff.append(": backed-up files are under \"");
        // The storage directory comes from the merged object's cooked patch ID; it is only logged
        // here.
        String loc = OPatchEnv.getPatchStorageDirectoryPath(
                oracleHomePath, mPo.getCookedPatchID());
        buff.append(loc);
        buff.append("\"\n");
        OLogger.log(OLogger.FINE, buff.toString());

        // =--------- Prerequisite checks -----------=
        buff = new StringBuffer("Run all the prereqs related to rollback.");
        OLogger.debug(buff);
        // The rollback prerequisites run in OPatchSessionHelper over the ordered patch objects,
        // before any prompt or backup.
        OPatchSessionHelper.runRollbackPrereqs(oracleHomePath, rbPatchObjects);

        // Print the rollback summary and prompt for shutdown.
        try {
            OLogger.println(rbListMsg.toString());

            if (OPatchEnv.isCompositeRollback()) {
                // The ID lists are built with a leading comma that substring(1) removes;
                // constituents a and b give ",a,b", which is printed as a,b.
                if (constituentsToUpdate.length > 0) {
                    String nonRollbackPatches = "";
                    String rollbackPatches = "";

                    // Create string for UI message
                    for (int x=0; x < constituentsToUpdate.length; x++) {
                        nonRollbackPatches = nonRollbackPatches + "," + constituentsToUpdate[x];
                    }
                    for (int x=0; x < constituentsToRollback.length; x++) {
                        rollbackPatches = rollbackPatches + "," + constituentsToRollback[x];
                    }

                    OLogger.println(OLogger.getString("OUI-67929", new Object[]{
                        nonRollbackPatches.substring(1), rollbackPatches.substring(1)
                    }));
                } else {
                    OLogger.println(OLogger.getString("OUI-67930"));
                }

            }

            // Bug IDs are gathered across all patches in order, with repeats removed through the
            // set. Bugs 10 and 11 on one patch and 11 and 12 on another print as 10,11,12; with no
            // bugs the list is empty.
            if (OPatchEnv.isOptimize() || OPatchEnv.isCompositeRollback()) {
                String bugsToRollbackList = "";
                Set<String> bugsFixedSet = new HashSet<String>();

                // Create string for UI message
                for (int x=0; x < rbPatchObjects.length; x++) {
                    Bug[] bugsFixed = rbPatchObjects[x].getBugsToFix();
                    for (int y=0; y < bugsFixed.length; y++) {
                        if (!bugsFixedSet.contains(bugsFixed[y].getBugID())) {
                            bugsToRollbackList = bugsToRollbackList + "," + bugsFixed[y].getBugID();
                        }
                        bugsFixedSet.add(bugsFixed[y].getBugID());
                    }
                }
                bugsToRollbackList = bugsToRollbackList.isEmpty() ? "" : bugsToRollbackList.substring(1);
                OLogger.println(OLogger.getString("OUI-67928", new Object[]{
                    bugsToRollbackList
                }));
            }

            // The node selection returned by the shutdown prompt is kept for processRemote, so
            // remote nodes follow the choices made here.
            selects =
                mPo.promptForShutdown(oracleHomePath, rwServices);
     }
        catch (ExitOPatchException e) {
            // A user exit is announced and rethrown unchanged; process then releases the inventory
            // lock.
            buff = new StringBuffer("UtilSession: NRollback exits on " +
                "user's request.");
            OLogger.println(buff.toString());
            throw e;
        } catch (RuntimeException e) {
            throw e;
        }

        // interim file population
        String sInterim =
            OPatchEnv.getInterimInventoryFileLoc(oracleHomePath);
        // The interim and record files are deleted first so each holds only this session's
        // entries; a failed delete is only logged at debug level.
        String rInterim =
            OPatchEnv.getRecordInventoryFileLoc(oracleHomePath);

        Path fInterim = null;
        fInterim = WrapperFactory.getNioServiceWrapper().getPath(sInterim);
        if (Files.exists(fInterim)) {
            try {
                Files.delete(fInterim);
            } catch (Exception e) {
                OLogger.debug(e.getMessage());
            }
        }

        Path frInterim = null;
        frInterim = WrapperFactory.getNioServiceWrapper().getPath(rInterim);
        if (Files.exists(frInterim)) {
            try {
                Files.delete(frInterim);
            } catch (Exception e) {
                OLogger.debug(e.getMessage());
            }
        }
        // now we are going to insert the history records into interim file.
        BufferedWriter interimWrite = null;
        try {

            // Recorded inventory entries go into both files first; the list of patches is then
            // appended to the interim file only.
            OPatchSessionHelper.writeRecordedEntries(fInterim,"nrollback",rwServices);
            OPatchSessionHelper.writeRecordedEntries(frInterim,"nrollback",rwServices);

            // CREATE with APPEND keeps the recorded entries just written and creates the file if
            // the helper did not.
            interimWrite = Files.newBufferedWriter(fInterim, Charset.forName("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            String comment = "# nrollback: list of patches to be rolled back.\n";
            interimWrite.write(comment);
            for(int i = 0; i < rbPatchObjects.length; i++)
            {
                StringBuffer line = new StringBuffer();
                PatchObject po = rbPatchObjects[i];
                String id = po.getPatchID();
                // Each line reads ID:rollback:bugs, so patch 100 fixing bugs 5 and 6 writes
                // 100:rollback:5,6, and a patch with no bugs writes 100:rollback:.
                line.append(id).append(":rollback:");
                Bug[] bugs = po.getBugsToFix();
                for (int j = 0; j < bugs.length; j++)
                {
                    String bID = bugs[j].getBugID();
                    line.append(bID);
                    if (j < (bugs.length - 1))
                        line.append(",");
                }
                line.append("\n");
                interimWrite.write(line.toString());
                interimWrite.flush();
            }
            // A failure while writing stops the file but not the rollback. The writer is closed
            // here and again in finally, and closing an already closed BufferedWriter has no
            // effect.
            interimWrite.close();
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                if (interimWrite != null) {
                    interimWrite.close();
                }
            } catch (IOException e) {
            }
        }

        // backup necessary Oracle Home inventory files.
        String cookedPatchID = mPo.getCookedPatchID();

        // backup inventory and oh
        String invBackupLoc = OPatchUtilHelper.getBackupLoc(oracleHomePath, cookedPatchID);
        OLogger.justlog(OLogger.INFO, "Backing up complete OH/inventory directory to :" + invBackupLoc);
        try {
	   // Copies <home>/inventory to <backup>/inventory. An IOException stops the rollback before
	   // any patch is touched, since a restore would copy back whatever part was copied.
	   Files.createDirectories(Paths.get(invBackupLoc));
           // The inventory tree is copied recursively from the home into the backup location.
           CopyInventory cpInv = new CopyInventory();
           Path srcInv = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath, "inventory");
           Path destInv = WrapperFactory.getNioServiceWrapper().getPath(invBackupLoc, "inventory");
           cpInv.copyDir(srcInv.toFile(), destInv.toFile());
           OLogger.justlog(OLogger.INFO, "Copied \n from -> " + srcInv + "\n to -> " + destInv);
       } catch (IOException e) {
           throw new RuntimeException(e.getMessage(), e);
       }

        // Prepare for Restore.  This does create a directory
        // PatchStorage within oracleHomePath that contains
        // all the files to be backed up.
        try {
            // The storage location is created before backupForRestore fills it; restoreOH later
            // reads these backups when a rollback step fails.
            OPatchUtilHelper.createUtilSessionPatchStorageLocation(oracleHomePath, cookedPatchID);
            mPo.backupForRestore(oracleHomePath, rwServices);
        } catch (RuntimeException e) {
            throw e;
        }

        // back up CUP components
        for (PatchObject po : rbPatchObjects) {
            // The CUP components of every patch are backed up separately, since the merged backup
            // is taken from the merged object alone.
            CUPAdapter cupAdapter = new CUPAdapter(po);
            for (CUPPatchComponent cupComponent: cupAdapter.getCUPPatchComponentList()) {
                cupComponent.backupForRestore();
            }
        }

        // A backup directory for regenerated libraries is set up under the same cooked ID;
        // loadNewdirsPS pairs with updateNewdirsTxtPS near the end of this method.
        OPatchUtilHelper.setupRLibBackupDir(oracleHomePath, cookedPatchID);

        OPatchUtilHelper.loadNewdirsPS(oracleHomePath);

        // create a session property object.
        if (Rules.SystemWrite_continue() || Rules.OUIWrite_continue()) {
            // Session properties record the final patch IDs in rollback order, with no triggered
            // patches, when system or inventory writes are allowed.
            String[] patchIDs = new String[rbPatchObjects.length];
            for (int i = 0; i < rbPatchObjects.length; i++)
            {
                patchIDs[i] = rbPatchObjects[i].getPatchID();
            }

            String[] triggeredPatchIDs = null;
            OPatchSessionHelper.createSessionProperties(oracleHomePath,
                    sessionName, mPo.getCookedPatchID(), patchIDs,
                    triggeredPatchIDs);
        }

        try {
            // The local setting is forced on while patches are rolled back here, and is put back
            // before processRemote. A refusal from OPatchACL is ignored.
            OPatchACL.setLocal(new NRollback(), true);
        } catch(IllegalAccessException e) {
            ;
        }

        // psLoc is only used in the restore warnings after a failure.
        String psLoc = OPatchUtilHelper.getUtilSessionPatchStorageLocation(oracleHomePath, mPo.getCookedPatchID());
        buff.setLength(0);
        buff.append("\nNRollback: begins rolling back each patch...");
        OLogger.debug(buff);

        // doRestore stays false for the first patch, so a RuntimeException on it is rethrown
        // without restoring the home; from the second patch on, a failure restores it.
        boolean doRestore = false;
        // In the CAS repository flow, the memento name is taken from the key of the first patch
        // object.
        if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())) {
            OPatchPatchKey opKey =
                new OPatchPatchKey(rbPatchObjects[0], "nrollback");
            OPatchEnv.PATCH_MEMENTO_WRAPPER.
                setPatchMementoName(opKey.toString());
        }

        // The set of IDs being rolled back is handed to OPatchUtilHelper before the loop so that
        // helper calls during the loop can consult it.
        Set<String> nrollbackPatchIds = new HashSet<String>();
        for (PatchObject po : rbPatchObjects) {
            nrollbackPatchIds.add(po.getPatchID());
        }

        OPatchUtilHelper.setNRollbackPatchIds(nrollbackPatchIds);

        for (int i = 0; i < rbPatchObjects.length; i++) {
            if (i > 0) {
                doRestore = true;
            }
            PatchObject po = rbPatchObjects[i];
            String patchID = po.getPatchID();
            String patchLoc = po.getPatchLocation();

            // disables any sub-process that may process multiple patchObjects.
            // when given a MergedPatchObject, OPatch does processing of data
            // structure of recorded actions.  So we can disable these
            po.disableFuserCheck();
            // The merged object does these steps once for all patches: the shutdown prompt before
            // the loop, then the consolidated make, the library regeneration and the startup
            // prompt after it.
            po.disableMakeAction();
            po.disablePromptForShutdown();
            po.disablePromptForStartup();
            po.disableRestoreFileCreation();
            po.disableSystemCommandCheck();
            po.disableRegenerateLibrary();
            if (OPatchEnv.isCASFlow()) {
                // In the CAS flow, each patch's pre, post and init steps are also turned off.
                po.disablePrePostInit();
                if (OPatchEnv.isOPatchDebug()) {
                    buff.setLength(0);
                    buff.append("N-Apply: Disable all pre/post/init of patch if CAS is enabled. ");
                    OLogger.debug(buff);
                }
            }

            buff.setLength(0);
            buff.append("\nRolling back patch ");
            buff.append(patchID);
            buff.append("...\n");
            OLogger.println(buff.toString());

            if( OPatchEnv.isOPatchDebug()) {
                buff.setLength(0);
                buff.append("Calling RollbackSession::process() ");
                buff.append(" with a PatchObject.");
                OLogger.debug(buff);
            }
            try {
                // A failure to update the session's patch list is ignored, so it does not stop the
                // rollback of this patch.
                OPatchUtilHelper.createAndUpdatePatchList(oracleHomePath, mPo.getCookedPatchID(),
                        po, sessionName);
            } catch (Exception e) {
                // ignore
            }
            RollbackSession rollbackSession = OPatchSession.ROLLBACK;

            try {
                // The rollback of one patch goes through OPatchACL, which checks that the caller
                // is an NRollback before running the rollback session.
                OPatchACL.processRollback(
                        new NRollback(),
                        rollbackSession, patchLoc, patchID, oracleHomePath, po);
            } catch(IllegalAccessException e) {
                buff.setLength(0);
                buff.append("NRollback doesn't have permission to invoke ");
                buff.append("RollbckSession::process(). ");
                buff.append(e.getMessage());
                RuntimeException re = new RuntimeException(buff.toString());
                re.setStackTrace(e.getStackTrace());
                throw re;
            } catch (RuntimeException e)
            {
                // re-throw
                if (doRestore) {
                    buff.setLength(0);
                    buff.append("Some patches have been processed --> treat as Error.");
                    OLogger.debug(buff);
                    boolean ok = mPo.restoreOH(oracleHomePath);
                    OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
                    if (!ok) {
                        Error err = new Error(e.getMessage());
                        err.setStackTrace(e.getStackTrace());
                        throw err;
                    }
                    throw e;
                }
                throw e;
            } catch (Error e) {
                // An Error always restores the home, even on the first patch. It stays an Error
                // only if the restore failed; otherwise it becomes a RuntimeException.
                boolean ok = mPo.restoreOH(oracleHomePath);
                OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
                if (!ok) {
                    throw e;
                }
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        } // end of loop, to process patches
        // possibly update the inventory with inventory manager
        boolean cont = Rules.OUIWrite_continue();
        // The inventory is updated once for all rolled-back patches and then saved. A failure here
        // is logged as severe and wrapped, and the home is not restored.
        if (cont) {
            try {
                rwServices.processPatches(rbPatchObjects, true);

                // write out inventory
                rwServices.savePatchesToInventory();
            } catch (Exception e) {
                OLogger.justlog(OLogger.SEVERE, e.getMessage());
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        OLogger.log(OLogger.FINE, "\nDone with rolling back all patches.\n");

        // The rolled-back one-offs are recorded with the helper before make, SQL and property
        // cleanup run.
        OPatchUtilHelper.setNRollbackOneOffs(rbPatchObjects, oracleHomePath);
        // The consolidated make is skipped in the CAS flow and in report mode. Any Throwable from
        // it restores the home, and the restore result picks Error or RuntimeException as in the
        // loop.
        if ( !OPatchEnv.isCASFlow() && !OPatchEnv.isReport()) {
            // =-------------- make --------------------------------------
            // Now, all the patches have been rolled back.  Time to invoke
            // make.  Make sure to merge all lists of relink and libpatchno
            // of all patches and update the binaries.
            try
            {
                mPo.invokeConsolidatedMake(oracleHomePath, rbPatchObjects);
            } catch(Throwable e) {
                boolean ok = mPo.restoreOH(oracleHomePath);
                OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
                if (!ok) {
                    Error err = new Error(e.getMessage());
                    err.setStackTrace(e.getStackTrace());
                    throw err;
                }
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }
        if (!OPatchEnv.isReport()) {
            // Library regeneration for all patches runs once, except in report mode.
            mPo.invokeConsolidatedRLib(oracleHomePath, rbPatchObjects);
        }

        // isRunSql is checked in the loop condition. Each script is read from that patch's backup
        // directory, an empty or null path is skipped, and a failed script only warns.
        for (int i = 0; i < rbPatchObjects.length && OPatchEnv.isRunSql(); i++){
            String originalPatchLoc = OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, rbPatchObjects[i].getCookedPatchID());
            PatchmdXml rollbackSql = new PatchmdXml(oracleHomePath, originalPatchLoc, false, rbPatchObjects[i].getAllIncludedCopyActions(), rbPatchObjects[i].getPatchID());
            String rollbackSqlPath = rollbackSql.getSqlPath();
            if (rollbackSqlPath != null && ! rollbackSqlPath.equals(""))
            {
               try
               {
                  OLogger.println(OLogger.getString("OUI-67272", new Object[]{"rollback",
                      rollbackSqlPath, rbPatchObjects[i].getPatchID()}));
                  OPatchSessionHelper.runSqlScript(rollbackSqlPath, rbPatchObjects[i].getPatchInventory().isSqlMigrate());
               }
               catch(RuntimeException e)
               {
                  OLogger.printStackTrace(e);
                  OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
                  OLogger.warn(OLogger.getString("OUI-67273", new Object[]{"rollback",
                      rollbackSqlPath, rbPatchObjects[i].getPatchID()}));
               }
            }
        }

        // run custom script
        try
        {
          // A failing custom script is logged and warned about but does not fail the rollback.
          OPatchSession.runCustomScript();
        }
        catch(RuntimeException e)
        {
          OLogger.printStackTrace(e);
          OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
          OLogger.warn("OUI-67266", new Object[]{OPatchEnv.getSqlScriptFilePath()});
        }

        // The online property is read even in report mode, but online SIDs are removed only
        // outside report mode.
        Properties onlineProp = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath);

        if (!OPatchEnv.isReport()) {
            OPatchSessionHelper.removeOnlineRollbackSids(onlineProp, rbPatchObjects,OPatchEnv.getLocalNode(), oracleHomePath);
        }

        if (OPatchEnv.isRunSql())
        {
            // With SQL enabled, only patches that have SQL actions have their SID removed from the
            // SQL property file.
            for (int i = 0; i < rbPatchObjects.length; i++)
            {
                if ( rbPatchObjects[i].isSqlRelatedActions())
                    OPatchSessionHelper.removeSidFromSqlPropertyFile(oracleHomePath, rbPatchObjects[i].getCookedPatchID());
            }
        }

        if (Rules.SystemWrite_continue()) {
            // constituentsToUpdate is empty unless a partial composite rollback ran. A failure
            // updating a kept constituent's active field restores the home in the same way as the
            // rollback loop.
            for (int i = 0; i < constituentsToUpdate.length; i++) {
                try {
                    CompositePatchObject.subtractActiveXMLField(oracleHomePath, constituentsToUpdate[i]);
                } catch (RuntimeException e)
                {
                    // re-throw
                    buff.setLength(0);
                    buff.append("Some patches have been processed --> treat as Error.");
                    OLogger.debug(buff);
                    boolean ok = mPo.restoreOH(oracleHomePath);
                    OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
                    if (!ok) {
                        Error err = new Error(e.getMessage());
                        err.setStackTrace(e.getStackTrace());
                        throw err;
                    }
                    throw e;
                }
            }
        }

        // The startup prompt runs once for the merged object, after all local changes are done.
        mPo.promptForStartup(oracleHomePath, rwServices);

        // restore the local setting, then roll back on remote nodes.
        try {
            // The caller's local setting is put back first, so processRemote sees the user's
            // choice; a refusal from OPatchACL is ignored.
            OPatchACL.setLocal(new NRollback(), isLocal);
        } catch(IllegalAccessException e) {
            ;
        }
        // Remote nodes are handled with the same selection, patch objects and merged object that
        // were used locally.
        processRemote(oracleHomePath, selects, rbPatchObjects, mPo);

        // post message about overlay-to Activate patches
        OracleHomeConflictMap.printToActivePatchMessage();

        // generate patchgen scripts for auto active-ed patches:
        if (!OPatchEnv.isReport() && (!OPatchEnv.isCASFlow() || !OPatchEnv.isCASPhase1())) {

            Map<String, String> autoActivePatches = OracleHomeConflictMap.getInstance().getToActivePatchMap();
            if (autoActivePatches != null) {
                for (String patchId : autoActivePatches.keySet())
                    OPatchSession.runPatchgen(oracleHomePath, patchId, true, false);
           }
        }

        // cleanup at the very end.
        OPatchSessionHelper.cleanup(oracleHomePath);

        // Newdirs data is updated after the general cleanup, closing the pair started by
        // loadNewdirsPS.
        OPatchUtilHelper.updateNewdirsTxtPS(oracleHomePath);

        // The home lock is released only when still held; a failed release becomes a
        // RuntimeException with the same message and stack trace.
        if (rwServices.isLocked())
        {
            try {
                rwServices.release();
            } catch (Throwable t) {
                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());
                throw re;
            }

        }
    }


  /**
   * <code>processRemote</code> patches any remote nodes if this install is
   * part of a RAC.
   * @param oracleHomePath a <code>String</code> is the Oracle Home
   * path, where patching is taking place.
   * @param selects a <code>MinDowntimeNodeSelection</code> is
   * the object used to determine if the nodes are to be patched
   * simultaneously or one by one; whether the node that triggers
   * automatic patching is to be patched first or last; whether the
   * nodes are to be reboot after patched, etc.  These are needed and
   * valid only if this install is a RAC install.  If it is null,
   * ask user for the settings.
   * @param rollbackPatchObjects a list of PatchObject that have
   * been rolled back.
   * @exception RuntimeException when one of the internal tasks
   * fails.
   */
    protected static void processRemote(String oracleHomePath,
            RacProcessor.MinDowntimeNodeSelection selects,
            PatchObject[] rollbackPatchObjects,
            MergedPatchObject mPo)
        throws RuntimeException
    {
        // The buffer holds the debug header and then the node and RAC details, so later appends
        // build on the same text.
        StringBuffer buff =
            new StringBuffer(OPatchEnv.getBufferSize());

        if( OPatchEnv.isOPatchDebug())
        {
            buff.append("NRollback::processRemote()");
            OLogger.debug(buff);
        }

        // RAC support libraries are loaded before the RAC object and the read services are used.
        OPatchSessionHelper.loadRACRelatedLibFile();
        IIPMReadServices readServices = null;

        String cookedPatchID = mPo.getCookedPatchID();

        Rac.RacType racType = null;
        Rac rac = OPatchExternalFactory.getRac(oracleHomePath);

        try
        {
            // Getting the read services can throw any Throwable, which is converted into a
            // RuntimeException with the same message and stack trace.
            readServices = PrereqSession.getReadServices(oracleHomePath);
        }
        catch (Throwable t)
        {
            RuntimeException e = new RuntimeException(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            throw e;
        }

        // && binds tighter than ||, so this reads as: (reads allowed and no home info) or a null
        // patch array, and in either case the inventory is not loaded. A loaded inventory lets the
        // method go on even with no home info.
        if (((Rules.OUIRead_continue() &&
                !readServices.isOracleHomeInfoExist() ||
                rollbackPatchObjects == null)) &&
                !readServices.isInventoryLoaded())
        {
            buff.append(" needs a non-null Inventory and patchObject");
            OLogger.debug(buff);
            throw new RuntimeException (buff.toString());
        }

        // With inventory reads, the RAC type comes from the read services; otherwise it is built
        // without them.
        if (Rules.OUIRead_continue())
            racType = rac.getInstance(readServices, true);
        else
            racType = rac.getInstance(null);

        // Remote work happens when files must be propagated or commands must run remotely;
        // otherwise the method only logs and returns.
        if (rac.shouldPropagate(racType) || rac.shouldRemoteRun(racType))
        {
        buff.setLength(0);
            buff.append("NRollback::processRemote() will roll back the patch ");
            buff.append("on the following nodes: ");

            String localNode = racType.getLocalNode();
            String[] remoteNodes = racType.getRemoteNodes();

            try {
                // The RAC file lists are generated under the patch storage for the cooked ID
                // before the paths are read back; an IOException is wrapped.
                OPatchUtilHelper.generateRacFiles(
                        oracleHomePath, rollbackPatchObjects, cookedPatchID, sessionName);
            } catch(IOException e) {
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }

            // remoteNodes may be null, in which case no node names are added to the debug message.
            if (remoteNodes != null)
            {
                for (int i = 0; i < remoteNodes.length; i++)
                {
                    String node = remoteNodes[i];
                    buff.append(" (node ");
                    buff.append(node);
                    buff.append(")");
                }
            }
            buff.append(".  RAC mode is: ");
            buff.append(racType.getDetail());
            boolean local = OPatchEnv.isLocal();
            boolean minDT = OPatchEnv.isMinDowntime();
            boolean rolling = mPo.isRolling();
            boolean shutdown = mPo.isShutdown();
            boolean allNode = OPatchEnv.isAllNode();
            boolean silent = OPatchEnv.isSilent();
            // The patching order comes from the RAC type and the local, rolling, minimum-downtime,
            // all-node and silent settings; the rolling and shutdown values come from the merged
            // object.
            Rules.RacPatchOrder order = Rules.getRacPatchOrder(
                    racType, local, rolling, minDT, allNode, silent);
            buff.append(".  Patching order is: ");
            buff.append(order.toString());
            OLogger.debug(buff);

            try
            {
                String FP = null;
                String DP = null;
                String FR = null;
                String DR = null;
                String MP = null;
                String RC = null;
                String patchStorageRac = "";

                try {
                    patchStorageRac =
                        OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath, cookedPatchID);
                    boolean createRacFile = OPatchEnv.isCreateRacFile();
                    Path f =
                        WrapperFactory.getNioServiceWrapper().getPath(patchStorageRac);
                    // If RAC files must not be created and the storage directory is missing, the
                    // method prints why and returns without rolling back the remote nodes.
                    if (!createRacFile && !Files.exists(f)) {
                        buff.setLength(0);
                        buff.append("NRollback::processRemote() was not able to ");
                        buff.append("locate the directory containing listed ");
                        buff.append("files/dirs to be propagated/removed on ");
                        buff.append("remote nodes.  ");
                        buff.append("Moreover, since users request that no RAC ");
                        buff.append("listed files be generated, OPatch cannot ");
                        buff.append("go on patching remote nodes.  ");
                        OLogger.println(buff.toString());
                        return;
                    }
                    // After the storage is checked, each final list name is read back; any of them
                    // may be null, and a null one is left out of the report.
                    RacFileCreator.checkPsRac(patchStorageRac);
                    FP = RacFileCreator.getFPFinalName(patchStorageRac);
                    DP = RacFileCreator.getDPFinalName(patchStorageRac);
                    FR = RacFileCreator.getFRFinalName(patchStorageRac);
                    DR = RacFileCreator.getDRFinalName(patchStorageRac);
                    MP = RacFileCreator.getMPFinalName(patchStorageRac);
                    RC = RacFileCreator.getRCFinalName(patchStorageRac);
                } catch (IOException e) {
                    RuntimeException re = new RuntimeException(e.getMessage());
                    re.setStackTrace(e.getStackTrace());
                    throw re;
                }
                StringBuffer report = new StringBuffer(OPatchEnv.getBufferSize());
                report.append("OPatch will use the following files to patch ");
                report.append("remote nodes:\n");
                if (FP != null)
                {
                    report.append("   \"");
                    report.append(FP);
                    report.append("\"\n");
                }
                if (RC != null)
                {
                    report.append("   \"");
                    report.append(RC);
                    report.append("\"\n");
                }
                if (DP != null)
                {
                    report.append("   \"");
                    report.append(DP);
                    report.append("\"\n");
                }
                if (FR != null)
                {
                    report.append("   \"");
                    report.append(FR);
                    report.append("\"\n");
                }
                if (DR != null)
                {
                    report.append("   \"");
                    report.append(DR);
                    report.append("\"\n");
                }
                if (MP != null)
                {
                    report.append("   \"");
                    report.append(MP);
                    report.append("\"\n");
                }
                OLogger.log(OLogger.FINE, report.toString());

                // These flags run the remote step as a plain rollback: not an apply, and not a
                // rollback triggered by a failed apply.
                boolean apply = false;
                boolean rollback = true;
                boolean autoRollBack = false;

                // The remote run takes the list files, the shutdown message and the node selection
                // from the local session, and passes the local node so it is handled apart from
                // the remote ones.
                RacProcessor.patchRemoteNodes(oracleHomePath,
                        remoteNodes, order, FP, DP, FR, DR, MP, RC, shutdown,
                        sessionName, selects, apply, rollback, autoRollBack, patchStorageRac, mPo.getShutdownMsg(), rollbackPatchObjects, null, localNode, rac.shouldPropagate(racType),
                          rac.shouldRemoteRun(racType) );
            }
            // Errors from RAC operations are passed on as is.
            catch (RuntimeException e) {
                // RAC failures are rethrown as they are: no restore is attempted here, and the
                // local home keeps its rollback.
                throw e;
            } catch (Error e) {
               throw e;
            }
        } // end of if remote/rac
        else {
            // A home where the RAC type calls for neither propagation nor remote runs ends here
            // with only a debug note.
            buff.setLength(0);
            buff.append(" not a RAC system, no-op for ");
            buff.append("NRollback::processRemote()");
            OLogger.debug(buff);
            return;
        }
    } // end of processRemote

    /**
     * Runs up to four checks in turn. Each stops at the first result that is NOT_EXECUTED or
     * FAILED by throwing PrereqFailedException, after printing or logging the result.
     */
    private static void runPrereqs(String oracleHomePath, PatchObject[] rbPatchObjects)
        throws PrereqFailedException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        // Required system commands are checked for each patch only when system writes are allowed.
        if (Rules.SystemWrite_continue())
        {
            // check system command per patch.
            for(int i = 0; i < rbPatchObjects.length; i++)
            {
                PrereqResult sysCmdRes =
                    PrereqAPI.checkSystemCommandAvailable(
                            oracleHomePath,
                            rbPatchObjects[i].toOneOffEntry(oracleHomePath),
                            rbPatchObjects[i].getExecutables(oracleHomePath));
                if (sysCmdRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                             sysCmdRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    buff.append(
                        "\nPre-requiste \"CheckSystemCommandAvailable\" failed.");
                    buff.append(sysCmdRes.toString());
                    OLogger.println(buff.toString());
                    throw new PrereqFailedException(
                                "Prereq checkSystemCommandAvailable failed.");
                }
                OLogger.log(OLogger.FINE, "All the required system commands are present.");
            } // end of for
        }

        // The compatibility check runs only for database homes, outside the CAS flow, not for
        // next-generation homes, and only when reads or writes are allowed.
        if ( OPatchEnv.isDBHome(oracleHomePath) && !OPatchEnv.isCASFlow() &&
          !OPatchEnv.isNextGenHome() &&
          (Rules.OUIRead_continue() || Rules.SystemWrite_continue())) {
            OLogger.printlnOnLog("Running PrereqAPI.checkOPatchCompatibleAgainstOH()");
            PrereqResult opatchCompatible = PrereqAPI.checkOPatchCompatibleAgainstOH(
                           oracleHomePath, Arrays.asList(rbPatchObjects));
            if (opatchCompatible.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                 opatchCompatible.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                buff.setLength(0);
                buff.append(
                    "\nPre-requiste \"checkOPatchCompatibleAgainstOH\" failed.");
                buff.append(opatchCompatible.toString());
                OLogger.printlnOnLog(buff.toString());
                throw new PrereqFailedException(
                            "Prereq checkOPatchCompatibleAgainstOH failed.");
            }

            // A SKIP result passes and is logged separately from a real pass.
            if (opatchCompatible.getResult() == PrereqResult.ExecuteStatus.SKIP) {
                  OLogger.printlnOnLog("NRollback : checkOPatchCompatibleAgainstOH SKIPPED");
            } else {
                  OLogger.printlnOnLog("NRollback : OPatch is Compatible");
            }
        }

        // Active files and executables are checked per patch, again only when system writes are
        // allowed.
        if (Rules.SystemWrite_continue())
        {
            // Check active File
            for (int i = 0; i < rbPatchObjects.length; i++)
            {
                PrereqResult activeFilesRes =
                    PrereqAPI.checkActiveFilesAndExecutables(oracleHomePath,
                            rbPatchObjects[i]);
                if (activeFilesRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                             activeFilesRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    buff.setLength(0);
                    buff.append(
                        "\nPre-requiste \"CheckActiveFilesAndExecutables\" failed.");
                    buff.append(activeFilesRes.toString());
                    OLogger.println(buff.toString());
                    throw new PrereqFailedException(
                                "Prereq checkActiveFilesAndExecutables failed.");
                }
                OLogger.log(OLogger.FINE, "None of the executables are active.");
            }
        }

        // Whether all patches can be rolled back is checked in one call over the whole array, and
        // only when both reads and writes are allowed.
        if (Rules.OUIRead_continue() && Rules.SystemWrite_continue())
        {
            // Check if the actions are applicable.
            PrereqResult applicableRes =
                PrereqAPI.checkRollbackable(oracleHomePath, rbPatchObjects);
            if (applicableRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                         applicableRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                buff.setLength(0);
                buff.append("\nPre-requiste \"CheckApplicable\" failed.");
                buff.append(applicableRes.toString());
                OLogger.println(buff.toString());
                throw new PrereqFailedException("Prereq checkApplicable failed.");
            }
           OLogger.log(OLogger.FINE, "All the actions of the given patches are applicable.");
        }
    }

}
