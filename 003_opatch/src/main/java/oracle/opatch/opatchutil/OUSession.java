/*
 * Holds the static report state of one util session and drives the session itself. process clears
 * every report list and map, sets the session_name option and hands the home to NApply or
 * NRollback. While the command runs, the add methods append patch ids and file prereq results into
 * those shared collections. For nrollback, the collected ids are printed when the command returns.
 * cleanup is separate from process and removes scratch directories under the patch storage
 * directory, then the report backup.
 */
package oracle.opatch.opatchutil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingFlow;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;

/**
 * The util session ("opatch napply", "opatch nrollback", ...). It keeps the session report:
 * the patches applied or rolled back and the prereq results.
 */
public class OUSession {

    /**
     * Assigned only by the napply branch of process, as an absolute normalized path; an nrollback
     * call leaves the previous value in place.
     */
    private static String patchBaseDir = null;
    /**
     * Reset at the start of each process call and read through isPhaseOneReport.
     */
    private static boolean phaseOneReport = false;

    /**
     * Patch ids in the order they were added; duplicates are kept, and the nrollback branch prints
     * nrollbackPatches joined with spaces.
     */
    private static final List<String> napplyPatches = new ArrayList<String>();
    private static final List<String> nrollbackPatches = new ArrayList<String>();
    /**
     * LinkedHashMaps keep prereqs in first-insertion order; putting the same prereq again replaces
     * its value but keeps its place.
     */
    private static final Map<OPatchPatchPrereq, PrereqResult> prereqResults =
        new LinkedHashMap<OPatchPatchPrereq, PrereqResult>();
    private static final Map<OPatchPatchPrereq, PrereqResult> applyPrereqResults =
        new LinkedHashMap<OPatchPatchPrereq, PrereqResult>();
    private static final Map<OPatchPatchPrereq, OPatchTarget.StatusCheck> applyPrereqStatus =
        new LinkedHashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck>();
    private static final Map<OPatchPatchPrereq, List> prereqResultArrays =
        new LinkedHashMap<OPatchPatchPrereq, List>();

    /**
     * Runs a util command ("napply", "nrollback") on the home. patchBaseDir is the patch
     * directory given to napply (the current directory when null).
     */
    public static void process(String command, String oracleHomePath, String patchBaseDir)
        throws FailedPrereqException {
        // Every collection is cleared before the command is dispatched, so each call reports only
        // its own session; an unknown command still clears them before it throws.
        napplyPatches.clear();
        nrollbackPatches.clear();
        prereqResults.clear();
        applyPrereqResults.clear();
        applyPrereqStatus.clear();
        prereqResultArrays.clear();
        phaseOneReport = false;
        // Matching ignores case, so NApply and napply are the same command.
        if (command.equalsIgnoreCase("napply")) {
            // A null directory means the JVM's working directory; e.g. "/stage/p1/../p2" becomes
            // "/stage/p2" after normalize, and a relative "p2" is resolved against the working
            // directory.
            String dir = (patchBaseDir == null) ? System.getProperty("user.dir") : patchBaseDir;
            patchBaseDir = Paths.get(dir).toAbsolutePath().normalize().toString();
            // Checked before the session name is set or NApply runs, so a bad location fails with
            // nothing started.
            if (!Files.isDirectory(Paths.get(patchBaseDir))) {
                throw new RuntimeException("The patch location \"" + patchBaseDir
                    + "\" is not a directory.");
            }
            // The parameter shadows the field, so the class name is needed to store the normalized
            // path.
            OUSession.patchBaseDir = patchBaseDir;
            OPatchEnv.setOption("session_name", "napply");
            NApply.process(oracleHomePath);
        } else if (command.equalsIgnoreCase("nrollback")) {
            OPatchEnv.setOption("session_name", "nrollback");
            // Phase one of two-phase patching only plans, like -report.
            boolean report = OPatchEnv.isReport() || (OPatchEnv.isCASPhase1()
                && !OPatchEnv.isCASPhase2()
                && PatchingFlow.TWO_PHASE.equals(OPatchEnv.getPatchingFlow()));
            // report only picks the wording of the two messages below: it is true with -report, or
            // in CAS phase one of a TWO_PHASE flow when phase two is not also set;
            // NRollback.process is called in both cases.
            NRollback.process(oracleHomePath);
            // Prints the ids added to nrollbackPatches during the call, space-separated; an empty
            // list leaves only the label.
            OLogger.println((report ? "\nPatches that would be rolled back: "
                : "\nPatches successfully rolled back: ") + String.join(" ", nrollbackPatches));
            OLogger.println(report ? "NRollback report done: nothing was changed."
                : "NRollback was successful.");
        } else {
            throw new RuntimeException("Unknown command \"" + command
                + "\". The commands are napply and nrollback.");
        }
    }

    /** The patch base directory given to napply. */
    public static String getPatchBaseDir() {
        return patchBaseDir;
    }

    /** True while an SDK phase-one report runs. */
    public static boolean isPhaseOneReport() {
        return phaseOneReport;
    }

    /**
     * Appends each patch's id in array order; passing the same patch twice lists it twice.
     */
    public static void addNApplyPatchesToReport(PatchObject[] patches) {
        for (PatchObject po : patches) {
            napplyPatches.add(po.getPatchID());
        }
    }

    public static void addNApplyPatchesToReport(String patchID) {
        napplyPatches.add(patchID);
    }

    public static void addNRollbackPatchesToReport(PatchObject[] patches, boolean autoRollback) {
        for (PatchObject po : patches) {
            nrollbackPatches.add(po.getPatchID());
        }
    }

    /**
     * A second result for the same prereq overwrites the first.
     */
    public static void addPrereqResultToReport(OPatchPatchPrereq prereq, PrereqResult result) {
        prereqResults.put(prereq, result);
    }

    public static void addApplyPrereqResult(OPatchPatchPrereq prereq, PrereqResult result) {
        applyPrereqResults.put(prereq, result);
    }

    public static void addApplyPrereqResultStatus(OPatchPatchPrereq prereq,
                                                  OPatchTarget.StatusCheck status) {
        applyPrereqStatus.put(prereq, status);
    }

    public static void addPrereqResultArray(OPatchPatchPrereq prereq, List results) {
        prereqResultArrays.put(prereq, results);
    }

    /** Removes the session's scratch and temporary files under the home. */
    public static void cleanup(String oracleHomePath) {
        // The two scratch directory names, each looked up under the home's patch storage
        // directory.
        String[] scratch = {"patch_unzip", "unzip_action"};
        for (String name : scratch) {
            Path p = Paths.get(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath), name);
            // Only existing paths are handed to deleteRecurse; a missing one is skipped.
            if (Files.exists(p)) {
                SystemCall.deleteRecurse(oracleHomePath, name, p, false);
            }
        }
        // Runs whether or not any scratch directory was found.
        OPatchUtilHelper.deleteReportBackup();
    }
}
