package oracle.opatch.opatchprereq;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import oracle.opatch.ArchiveAction;
import oracle.opatch.CopyAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.conflicttextualinterpreter.ConflictMapBuilder;
import oracle.opatch.conflicttextualinterpreter.IConflictMap;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelation;
import oracle.opatch.conflicttextualinterpreter.Patch;
import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqResult.ExecuteStatus;
import oracle.opatch.opatchsdk.FailedPrereqException;

/**
 * Prerequisite session for the SDK report flow: each check runs, prints its outcome and returns
 * its result(s) for the session report. The forms that take only the home check the patches of
 * the session (NApplyData.getPrereqPatchObject()). A null list means no patches. A check that
 * cannot read the home's inventory throws FailedPrereqException.
 */
public class PQSession {

    private PQSession() {
    }

    /**
     * Active files check for each patch, printed and returned one result per patch.
     */
    public static ArrayList<PrereqResult>
        checkActiveFilesAndExecutablesAndPrint(String oracleHomePath, List patchObjects)
        throws FailedPrereqException {
        ArrayList<PrereqResult> results = new ArrayList<PrereqResult>();
        for (PatchObject po : patches(patchObjects)) {
            results.add(print("CheckActiveFilesAndExecutables", po,
                PrereqAPI.checkActiveFilesAndExecutables(oracleHomePath, po)));
        }
        return results;
    }

    /**
     * Applicable check for each patch, printed and returned one result per patch.
     */
    public static ArrayList<PrereqResult> checkApplicableAndPrint(String oracleHomePath,
                                                                  List patchObjects)
        throws FailedPrereqException {
        ArrayList<PrereqResult> results = new ArrayList<PrereqResult>();
        for (PatchObject po : patches(patchObjects)) {
            results.add(print("CheckApplicable", po,
                PrereqAPI.checkApplicable(oracleHomePath, new PatchObject[] {po})));
        }
        return results;
    }

    /**
     * Central inventory location check, printed: the inventory pointer file when one is given,
     * else the inventory of the current home.
     */
    public static PrereqResult checkCentralInventoryLocationAndPrint() {
        String invPtrLoc = OPatchEnv.getInvPtrLoc();
        PrereqResult res = (invPtrLoc != null && invPtrLoc.length() > 0)
            ? PrereqAPI.checkOraInstLocation(invPtrLoc)
            : PrereqAPI.checkCentralInventoryForOH(OPatchEnv.getOracleHome());
        return print("CheckCentralInventoryLocation", null, res);
    }

    /**
     * Conflicts of the patches against the home, with details, printed.
     */
    public static PrereqResult checkConflictAgainstOHWithDetailAndPrint(String oracleHomePath,
                                                                        List patchObjects)
        throws FailedPrereqException {
        List<IPatch> pis = toIPatches(oracleHomePath, patches(patchObjects));
        List<IPatch> pohs = new ArrayList<IPatch>();
        for (OneOffEntry e : installed(oracleHomePath)) {
            pohs.add(new Patch(e, true));
        }
        IConflictMap map = ConflictMapBuilder.getInstance().build(pis, pohs);
        return print("CheckConflictAgainstOH", null, conflicts(map, pis, true));
    }

    /**
     * Conflicts among the given patches, printed.
     */
    public static PrereqResult checkConflictAmongPatchesAndPrint(String oracleHomePath,
                                                                 List patchObjects)
        throws FailedPrereqException {
        List<IPatch> pis = toIPatches(oracleHomePath, patches(patchObjects));
        IConflictMap map = ConflictMapBuilder.getInstance().build(pis);
        return print("CheckConflictAmongPatches", null, conflicts(map, pis, false));
    }

    /**
     * Identical patches (same ID, build and language) already in the home, printed.
     */
    public static PrereqResult checkForIdenticalPatchInOracleHomeAndPrint(String oracleHomePath,
                                                                          List patchObjects)
        throws FailedPrereqException {
        OneOffEntry[] installed = installed(oracleHomePath);
        Vector details = new Vector();
        for (PatchObject po : patches(patchObjects)) {
            OneOffEntry e = po.toOneOffEntry(oracleHomePath);
            if (Arrays.asList(installed).contains(e)) {
                details.add("Patch " + po.getPatchID() + " is already installed in the home.");
            }
        }
        return print("CheckForIdenticalPatchInOracleHome", null, status(details));
    }

    /**
     * Input values check, printed.
     */
    public static PrereqResult checkForInputValuesAndPrint(String oracleHomePath,
                                                           List patchObjects)
        throws FailedPrereqException {
        return print("CheckForInputValues", null,
            PrereqAPI.checkForInputValues(oracleHomePath, entries(oracleHomePath, patches(patchObjects))));
    }

    /**
     * No-operation patch check, printed. A patch is a no-op when it changes nothing in the home:
     * every copied file and archive object is already there with the patch's content, and every
     * file it deletes is already gone. IF_ALL_NO_OPS fails when every patch is a no-op,
     * IF_SOME_NO_OPS when some but not all are, IF_NONE_NO_OPS unless none is.
     */
    public static PrereqResult checkForNooppatchesAndPrint(String oracleHomePath,
                                                           CheckNoOpPatchesOption option,
                                                           List patchObjects) {
        List<PatchObject> pos = patches(patchObjects);
        Vector details = new Vector();
        for (PatchObject po : pos) {
            if (isNoOp(oracleHomePath, po)) {
                details.add("Patch " + po.getPatchID() + " has nothing to apply to the home.");
            }
        }
        boolean failed;
        if (option == CheckNoOpPatchesOption.IF_ALL_NO_OPS) {
            failed = !pos.isEmpty() && details.size() == pos.size();
        } else if (option == CheckNoOpPatchesOption.IF_SOME_NO_OPS) {
            failed = !details.isEmpty() && details.size() < pos.size();
        } else {
            failed = !details.isEmpty();
        }
        return print("CheckForNoOpPatches", null,
            new PrereqResult(failed ? ExecuteStatus.FAILED : ExecuteStatus.PASSED, details));
    }

    /**
     * Fusion Apps compatibility check, printed.
     */
    public static PrereqResult checkFusionAppsCompatibleAndPrint(String oracleHomePath) {
        return print("CheckFusionAppsCompatible", null,
            PrereqAPI.checkFusionAppsCompatible(oracleHomePath));
    }

    /**
     * Required delete actions check, printed: each file or directory a patch deletes must be in
     * the home.
     */
    public static PrereqResult checkIfRequiredDeleteActionExistAndPrint(String oracleHomePath,
                                                                        List patchObjects) {
        Vector details = new Vector();
        for (PatchObject po : patches(patchObjects)) {
            for (PatchComponent pc : po.getIncludedPatchComponents()) {
                for (PatchAction pa : po.getPatchActionsForComponent(pc)) {
                    if (pa instanceof DeleteAction
                            && !Files.exists(Paths.get(oracleHomePath, ((DeleteAction) pa).getFileName()))) {
                        details.add("Patch " + po.getPatchID() + " deletes \""
                            + ((DeleteAction) pa).getFileName() + "\", which is not in the home.");
                    }
                }
            }
        }
        return print("CheckIfRequiredDeleteActionExist", null, status(details));
    }

    /**
     * Minimum OPatch version check for the session patches, printed.
     */
    public static PrereqResult checkMinimumOpatchVersionAndPrint(String oracleHomePath) {
        return print("CheckMinimumOPatchVersion", null,
            PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, sessionArray()));
    }

    /**
     * Platform check for each session patch, printed; one result per patch.
     */
    public static ArrayList<PrereqResult>
        checkPatchApplicableOnCurrentPlatformAndPrint(String oracleHomePath) {
        ArrayList<PrereqResult> results = new ArrayList<PrereqResult>();
        for (PatchObject po : patches(NApplyData.getPrereqPatchObject())) {
            results.add(print("CheckPatchApplicableOnCurrentPlatform", po,
                PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHomePath, new PatchObject[] {po})));
        }
        return results;
    }

    /**
     * Apply dependents check for each session patch, printed; one result per patch.
     */
    public static ArrayList<PrereqResult> checkPatchApplyDependentsAndPrint(String oracleHomePath) {
        ArrayList<PrereqResult> results = new ArrayList<PrereqResult>();
        for (PatchObject po : patches(NApplyData.getPrereqPatchObject())) {
            results.add(print("CheckPatchApplyDependents", po,
                PrereqAPI.checkPatchApplyDependents(oracleHomePath,
                    new OneOffEntry[] {po.toOneOffEntry(oracleHomePath)})));
        }
        return results;
    }

    /**
     * Patch ship home check for each patch, printed; one result per patch: the patch directory
     * holds its metadata and the payload of its copy actions.
     */
    public static ArrayList<PrereqResult> checkPatchShipHomeAndPrint(List patchObjects)
        throws FailedPrereqException {
        ArrayList<PrereqResult> results = new ArrayList<PrereqResult>();
        for (PatchObject po : patches(patchObjects)) {
            Vector details = new Vector();
            if (!Files.isRegularFile(Paths.get(po.getPatchLocation(), "etc", "config", "inventory.xml"))) {
                details.add("Patch " + po.getPatchID() + ": \"" + po.getPatchLocation()
                    + "\" has no etc/config/inventory.xml.");
            }
            for (CopyAction ca : po.getAllIncludedCopyActions()) {
                if (!Files.isRegularFile(Paths.get(po.getPatchLocation(), "files", ca.getFilename()))) {
                    details.add("Patch " + po.getPatchID() + ": \"files" + File.separator
                        + ca.getFilename() + "\" is missing.");
                }
            }
            results.add(print("CheckPatchShipHome", po, status(details)));
        }
        return results;
    }

    /**
     * Patching model check for the session patches, printed.
     */
    public static PrereqResult checkPatchingModelAndPrint(String oracleHomePath) {
        return print("CheckPatchingModel", null,
            PrereqAPI.checkPatchingModel(oracleHomePath, sessionArray()));
    }

    /**
     * Required libraries check, printed: in all-node mode the cluster libraries
     * (jlib/srvm.jar, jlib/srvmhas.jar) of the home must be there; SKIP otherwise.
     */
    public static PrereqResult checkRequiredLibsAndPrint(String oracleHomePath) {
        if (!OPatchEnv.isAllNode()) {
            return print("CheckRequiredLibs", null,
                PrereqResult.getPrereqResult(ExecuteStatus.SKIP, "Only all-node patching needs the cluster libraries."));
        }
        Vector details = new Vector();
        for (String jar : new String[] {"srvm.jar", "srvmhas.jar"}) {
            if (!Files.isRegularFile(Paths.get(oracleHomePath, "jlib", jar))) {
                details.add("Required library \"" + Paths.get(oracleHomePath, "jlib", jar) + "\" is missing.");
            }
        }
        return print("CheckRequiredLibs", null, status(details));
    }

    /**
     * System commands check for each session patch, printed; one result per patch.
     */
    public static ArrayList<PrereqResult>
        checkSystemCommandAvailableAndPrint(String oracleHomePath) {
        ArrayList<PrereqResult> results = new ArrayList<PrereqResult>();
        for (PatchObject po : patches(NApplyData.getPrereqPatchObject())) {
            results.add(print("CheckSystemCommandAvailable", po,
                PrereqAPI.checkSystemCommandAvailable(oracleHomePath,
                    po.toOneOffEntry(oracleHomePath), po.getExecutables(oracleHomePath))));
        }
        return results;
    }

    /**
     * System space check for the session patches, printed.
     */
    public static PrereqResult checkSystemSpaceAndPrint(String oracleHomePath) {
        PatchObject[] pos = sessionArray();
        String[] locs = new String[pos.length];
        OneOffEntry[] entries = new OneOffEntry[pos.length];
        for (int i = 0; i < pos.length; i++) {
            locs[i] = pos[i].getPatchLocation();
            entries[i] = pos[i].toOneOffEntry(oracleHomePath);
        }
        return print("CheckSystemSpace", null,
            PrereqAPI.checkSystemSpace(oracleHomePath, entries, locs));
    }

    // ------------------------------------------------------------------ helpers

    private static PrereqResult print(String check, PatchObject po, PrereqResult res) {
        StringBuffer buff = new StringBuffer("Prerequisite check \"" + check + "\"");
        if (po != null) {
            buff.append(" for patch ").append(po.getPatchID());
        }
        if (res.getResult() == ExecuteStatus.FAILED) {
            buff.append(" failed.");
        } else if (res.getResult() == ExecuteStatus.NOT_EXECUTED) {
            buff.append(" could not be executed.");
        } else if (res.getResult() == ExecuteStatus.SKIP) {
            buff.append(" skipped.");
        } else {
            buff.append(" passed.");
        }
        buff.append(res.toString());
        OLogger.println(buff.toString());
        return res;
    }

    private static PrereqResult status(Vector details) {
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    @SuppressWarnings("unchecked")
    private static List<PatchObject> patches(Collection patchObjects) {
        return patchObjects == null ? new ArrayList<PatchObject>()
            : new ArrayList<PatchObject>((Collection<PatchObject>) patchObjects);
    }

    private static PatchObject[] sessionArray() {
        return patches(NApplyData.getPrereqPatchObject()).toArray(new PatchObject[0]);
    }

    private static OneOffEntry[] entries(String oracleHomePath, List<PatchObject> pos) {
        OneOffEntry[] entries = new OneOffEntry[pos.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = pos.get(i).toOneOffEntry(oracleHomePath);
        }
        return entries;
    }

    private static List<IPatch> toIPatches(String oracleHomePath, List<PatchObject> pos) {
        List<IPatch> pis = new ArrayList<IPatch>();
        for (OneOffEntry e : entries(oracleHomePath, pos)) {
            pis.add(new Patch(e, false));
        }
        return pis;
    }

    private static OneOffEntry[] installed(String oracleHomePath) throws FailedPrereqException {
        try {
            return PrereqAPI.getInstalledOneOff(oracleHomePath);
        } catch (RuntimeException e) {
            throw new FailedPrereqException(e.getMessage());
        }
    }

    /* The conflicts of the incoming patches: with home patches (againstOH) or with each other. */
    private static PrereqResult conflicts(IConflictMap map, List<IPatch> pis, boolean againstOH) {
        Vector details = new Vector();
        for (IPatch pi : pis) {
            for (NPatchRelation rel : map.getRelations(pi).getConflicts()) {
                if (rel.to().isInOh() == againstOH) {
                    details.add("Patch " + pi.getPatchId() + " conflicts with patch " + rel.to().getPatchId()
                        + (againstOH ? " of the home" : "") + ": " + rel.getDetails());
                }
            }
        }
        return status(details);
    }

    private static boolean isNoOp(String oracleHomePath, PatchObject po) {
        for (PatchComponent pc : po.getIncludedPatchComponents()) {
            for (PatchAction pa : po.getPatchActionsForComponent(pc)) {
                if (pa instanceof CopyAction && !((CopyAction) pa).verify(oracleHomePath, po.getPatchLocation())) {
                    return false;
                } else if (pa instanceof ArchiveAction
                        && !((ArchiveAction) pa).verify(oracleHomePath, po.getPatchLocation())) {
                    return false;
                } else if (pa instanceof DeleteAction
                        && Files.exists(Paths.get(oracleHomePath, ((DeleteAction) pa).getFileName()))) {
                    return false;
                } else if (!(pa instanceof CopyAction || pa instanceof ArchiveAction
                        || pa instanceof DeleteAction)) {
                    return false;
                }
            }
        }
        return true;
    }
}
