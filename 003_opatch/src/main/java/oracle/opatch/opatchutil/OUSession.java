package oracle.opatch.opatchutil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.PatchObject;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;

/**
 * The util session ("opatch napply", "opatch nrollback", ...). It keeps the session report:
 * the patches applied or rolled back and the prereq results.
 */
public class OUSession {

    private static String patchBaseDir = null;
    private static boolean phaseOneReport = false;

    private static final List<String> napplyPatches = new ArrayList<String>();
    private static final List<String> nrollbackPatches = new ArrayList<String>();
    private static final Map<OPatchPatchPrereq, PrereqResult> prereqResults =
        new LinkedHashMap<OPatchPatchPrereq, PrereqResult>();
    private static final Map<OPatchPatchPrereq, PrereqResult> applyPrereqResults =
        new LinkedHashMap<OPatchPatchPrereq, PrereqResult>();
    private static final Map<OPatchPatchPrereq, OPatchTarget.StatusCheck> applyPrereqStatus =
        new LinkedHashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck>();
    private static final Map<OPatchPatchPrereq, List> prereqResultArrays =
        new LinkedHashMap<OPatchPatchPrereq, List>();

    /** The patch base directory given to napply. */
    public static String getPatchBaseDir() {
        return patchBaseDir;
    }

    /** True while an SDK phase-one report runs. */
    public static boolean isPhaseOneReport() {
        return phaseOneReport;
    }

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
        throw new UnsupportedOperationException("SKEL");
    }
}
