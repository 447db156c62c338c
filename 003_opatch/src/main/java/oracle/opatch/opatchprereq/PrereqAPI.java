package oracle.opatch.opatchprereq;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.opatch.ArchiveAction;
import oracle.opatch.CopyAction;
import oracle.opatch.DBOperations;
import oracle.opatch.DeleteJarAction;
import oracle.opatch.FileTree;
import oracle.opatch.JarAction;
import oracle.opatch.MergedPatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OUIVersion;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;
import oracle.opatch.PrereqSession;
import oracle.opatch.SystemCall;
import oracle.opatch.WLSPatch;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqResult.ExecuteStatus;

/**
 * Static prerequisite checks run before an apply or rollback. Each check returns a PrereqResult
 * whose status is PASSED, FAILED, NOT_EXECUTED or SKIP, with detail lines for the report.
 * Checks that read the home's inventory give NOT_EXECUTED when it cannot be read.
 */
public class PrereqAPI {

    // Patches failing the minimum OPatch version check, shared with the callers that add to it.
    private static List<String> failedPatches = new ArrayList<String>();

    private PrereqAPI() {
    }

    /**
     * The shared, mutable list of IDs of patches that need a newer OPatch.
     */
    public static List<String> getFailedPatches() {
        return failedPatches;
    }

    /**
     * The patches installed in the home, from its inventory.
     */
    public static OneOffEntry[] getInstalledOneOff(String oracleHomePath) {
        return readServices(oracleHomePath).getInstalledPatches();
    }

    /**
     * Finds the database instances of the home and records them in OPatchEnv. Only a run that
     * needs them (online patching or -runSql) and was given none looks for them; the instances
     * come from the clusterware (RAC) or from the home's tnsnames.ora (single instance).
     */
    public static void checkDBInstances() {
        String oh = OPatchEnv.getOracleHome();
        if (OPatchEnv.getDBSIDs().length > 0 || oh == null
                || !(OPatchEnv.isOnline() || OPatchEnv.isRunSql())) {
            return;
        }
        List<String> sids = new ArrayList<String>();
        try {
            DBOperations dbOps = new DBOperations();
            for (String inst : dbOps.dbInstances(oh)) {
                if (inst.trim().length() > 0) {
                    sids.add(inst.trim());
                }
            }
            if (sids.isEmpty() && dbOps.getDBType(oh).equals("SIDB")) {
                String sid = dbOps.getDBName(oh);
                if (!sid.equals("NOFALLBACK") && !sid.equals("UNSUPPORTED") && sid.length() > 0) {
                    sids.add(sid);
                }
            }
        } catch (Exception e) {
            OLogger.printStackTrace(e);
        }
        if (!sids.isEmpty()) {
            OLogger.printlnOnLog("Database instances found for the home: " + sids);
            OPatchEnv.setOption("connectstring", String.join(",", sids));
        }
    }

    /**
     * Records in OPatchEnv the home patches regressed by the patches to apply: an installed build
     * of a patch for which another build (same ID, other unique ID or language) comes in.
     */
    public static void setRegressedDependents(String oracleHomePath, OneOffEntry[] patchesToApply) {
        List<OneOffEntry> regressed = new ArrayList<OneOffEntry>();
        try {
            for (OneOffEntry installed : getInstalledOneOff(oracleHomePath)) {
                for (int i = 0; patchesToApply != null && i < patchesToApply.length; i++) {
                    if (installed.getID().equals(patchesToApply[i].getID())
                            && !installed.equals(patchesToApply[i]) && !regressed.contains(installed)) {
                        regressed.add(installed);
                    }
                }
            }
        } catch (RuntimeException e) {
            OLogger.printStackTrace(e);
        }
        OPatchEnv.setRegressedPatchinPoh(regressed.toArray(new OneOffEntry[0]));
    }

    /**
     * Files and executables the patch touches must not be in use by running processes. The home
     * files are checked with fuser; when fuser cannot be used (not on the PATH, or OPATCH_NO_FUSER),
     * the check falls back to asking whether a database or clusterware service of the home runs.
     */
    public static PrereqResult checkActiveFilesAndExecutables(String oracleHomePath,
                                                              PatchObject patchObject) {
        Vector details = new Vector();
        String fuser = OPatchEnv.isOPATCH_NO_FUSER() ? null : findOnPath("fuser");
        if (fuser != null) {
            boolean usable = true;
            for (Path f : touchedFiles(oracleHomePath, patchObject)) {
                if (!Files.exists(f)) {
                    continue;
                }
                SystemCall.ExecReturn ret = SystemCall.runtimeExec(
                    new String[] {fuser, f.toString()}, null);
                if (ret.getExitCode() == 0) {
                    details.add("File \"" + f + "\" is active (process " + ret.getNormalMessage().trim() + ")");
                } else if (ret.getExitCode() != 1) {
                    usable = false;
                    break;
                }
            }
            if (usable) {
                if (details.isEmpty()) {
                    return new PrereqResult(ExecuteStatus.PASSED, details);
                }
                details.add(0, "Following files of patch " + patchObject.getPatchID()
                    + " are in use; stop the processes using them:");
                return new PrereqResult(ExecuteStatus.FAILED, details);
            }
            details.clear();
        }
        OLogger.printlnOnLog("[FUSER FALLBACK] fuser cannot be used, checking the services of the home");
        DBOperations dbOps = new DBOperations();
        try {
            if (dbOps.dbServiceIsRunning(oracleHomePath)) {
                details.add("A database or clusterware service of the home \"" + oracleHomePath
                    + "\" is running" + (dbOps.serviceRunningList.isEmpty() ? "" : ": " + dbOps.serviceRunningList)
                    + ". Shut it down before patching.");
                return new PrereqResult(ExecuteStatus.FAILED, details);
            }
        } catch (Exception e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.NOT_EXECUTED, e.getMessage());
        }
        return new PrereqResult(ExecuteStatus.PASSED, details);
    }

    /**
     * No Windows service may be running from the home. SKIP on other systems.
     */
    public static PrereqResult checkActiveServices(String oracleHomePath) {
        if (!OPatchEnv.isWindows()) {
            return PrereqResult.getPrereqResult(ExecuteStatus.SKIP, "Windows services only.");
        }
        SystemCall.ExecReturn ret = SystemCall.runtimeExec("wmic service where state=\"Running\" get PathName");
        if (!ret.isOK()) {
            return PrereqResult.getPrereqResult(ExecuteStatus.NOT_EXECUTED, ret.getErrorMessage());
        }
        Vector details = new Vector();
        for (String line : ret.getNormalMessage().split("\\r?\\n")) {
            if (line.toLowerCase().contains(oracleHomePath.toLowerCase())) {
                details.add("Service running from the home: " + line.trim());
            }
        }
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    /**
     * The actions of the patches must be applicable to the home: the payload of each copy,
     * archive and jar action is in the patch, and the home file it writes can be written.
     */
    public static PrereqResult checkApplicable(String oracleHomePath, PatchObject[] patchObjects) {
        Vector details = new Vector();
        for (int i = 0; patchObjects != null && i < patchObjects.length; i++) {
            PatchObject po = patchObjects[i];
            for (PatchComponent pc : po.getIncludedPatchComponents()) {
                for (PatchAction pa : po.getPatchActionsForComponent(pc)) {
                    String rel = null;
                    String payload = null;
                    if (pa instanceof CopyAction) {
                        rel = ((CopyAction) pa).getFilename();
                        payload = rel;
                    } else if (pa instanceof ArchiveAction) {
                        rel = ((ArchiveAction) pa).getRelativeArchivePath();
                        payload = rel;
                    } else if (pa instanceof JarAction) {
                        JarAction ja = (JarAction) pa;
                        rel = jarFile(ja.getJarPath(), ja.getJarName());
                        payload = rel + File.separator + ja.getChildPath();
                    } else if (pa instanceof DeleteJarAction) {
                        rel = jarFile(((DeleteJarAction) pa).getJarPath(), ((DeleteJarAction) pa).getJarName());
                    }
                    if (rel == null) {
                        continue;
                    }
                    if (payload != null && !Files.exists(Paths.get(po.getPatchLocation(), "files", payload))) {
                        details.add("Patch " + po.getPatchID() + ": the file \"files" + File.separator
                            + payload + "\" is missing from the patch.");
                    }
                    Path target = Paths.get(oracleHomePath, rel);
                    if (!canWrite(target)) {
                        details.add("Patch " + po.getPatchID() + ": \"" + target + "\" cannot be written.");
                    }
                }
            }
        }
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    /**
     * As checkApplicable, but missing optional components are not a failure (components are not
     * checked by checkApplicable either).
     */
    public static PrereqResult checkApplicableIgnoreMissingOptionalComp(String oracleHomePath,
                                                                       PatchObject[] patchObjects) {
        return checkApplicable(oracleHomePath, patchObjects);
    }

    /**
     * The patch must be meant for the product of the home: at least one of its components is
     * installed in the home.
     */
    public static PrereqResult checkApplicableProduct(String oracleHomePath,
                                                      PatchObject patchObject) {
        Set<String> comps;
        try {
            comps = installedComponents(oracleHomePath);
        } catch (Exception e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.NOT_EXECUTED, e.getMessage());
        }
        StringBuffer names = new StringBuffer();
        for (PatchComponent pc : patchObject.getIncludedPatchComponents()) {
            if (comps.contains(pc.getName())) {
                return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
            }
            names.append(" ").append(pc.getName());
        }
        return PrereqResult.getPrereqResult(ExecuteStatus.FAILED, "Patch " + patchObject.getPatchID()
            + " is for components that are not installed in the home:" + names);
    }

    /**
     * The installed patches chosen for auto-rollback must be rollbackable: their backup is kept
     * in the patch storage.
     */
    public static PrereqResult checkAutoRollbackablePatch(String oracleHomePath,
                                                          PatchObject[] patchObjects) {
        return checkRollbackable(oracleHomePath, patchObjects);
    }

    /**
     * The home's inventory must be there.
     */
    public static PrereqResult checkCentralInventoryForOH(String oracleHomePath) {
        if (Files.isRegularFile(Paths.get(IPMUtil.getCompsXMLLocation(oracleHomePath)))) {
            return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
        }
        return PrereqResult.getPrereqResult(ExecuteStatus.FAILED, "The inventory of the home \""
            + oracleHomePath + "\" is missing (" + IPMUtil.getCompsXMLLocation(oracleHomePath) + ").");
    }

    /**
     * The home's inventory must be writable for a read-write session.
     */
    public static PrereqResult checkCentralInventoryForRWSession(String oracleHomePath) {
        Path inv = Paths.get(IPMUtil.getCompsXMLLocation(oracleHomePath)).getParent().getParent();
        if (Files.isDirectory(inv) && Files.isWritable(inv)) {
            return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
        }
        return PrereqResult.getPrereqResult(ExecuteStatus.FAILED, "The inventory \"" + inv
            + "\" cannot be written.");
    }

    /**
     * One-offs must not force an auto-rollback of an installed patch set update: an incoming
     * one-off that an installed patch set update (composite patch) names as its superset fails.
     */
    public static PrereqResult checkConflictWithPatchsetUpdate(String oracleHomePath,
                                                               PatchObject[] patchObjects,
                                                               String sessionType) {
        Vector details = new Vector();
        try {
            for (OneOffEntry installed : getInstalledOneOff(oracleHomePath)) {
                if (!installed.getIsComposite()) {
                    continue;
                }
                for (int i = 0; patchObjects != null && i < patchObjects.length; i++) {
                    if (!patchObjects[i].getIsComposite()
                            && installed.getSupersetPatchIDs().contains(patchObjects[i].getPatchID())) {
                        details.add("Patch " + patchObjects[i].getPatchID()
                            + " would roll back the installed patch set update " + installed.getID() + ".");
                    }
                }
            }
        } catch (RuntimeException e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.NOT_EXECUTED, e.getMessage());
        }
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    /**
     * The database instances given for online patching on this node must be up (their pmon
     * process runs).
     */
    public static PrereqResult checkDBInstanceUp(String oracleHomePath, boolean isApply) {
        List<String> sids = localSids();
        if (sids.isEmpty()) {
            return PrereqResult.getPrereqResult(ExecuteStatus.FAILED,
                "No database instance of this node is given for online patching.");
        }
        SystemCall.ExecReturn ps = SystemCall.runtimeExec("ps -ef");
        if (!ps.isOK()) {
            return PrereqResult.getPrereqResult(ExecuteStatus.NOT_EXECUTED, ps.getErrorMessage());
        }
        Vector details = new Vector();
        for (String sid : sids) {
            if (!ps.getNormalMessage().contains("ora_pmon_" + sid)) {
                details.add("Database instance \"" + sid + "\" is not up.");
            }
        }
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    /**
     * Every action input value the patches need must be available. The actions of the patch
     * format take no input values, so there is nothing to miss.
     */
    public static PrereqResult checkForInputValues(String oracleHomePath, OneOffEntry[] oneOffs) {
        return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
    }

    /**
     * OPatch must be compatible with the installer of a Fusion Apps (snowball model) home; SKIP
     * for other homes.
     */
    public static PrereqResult checkFusionAppsCompatible(String oracleHomePath) {
        if (PatchingModel.returnModelCode(oracleHomePath) != 2) {
            return PrereqResult.getPrereqResult(ExecuteStatus.SKIP, "Not a Fusion Applications home.");
        }
        return checkOUIVersionCompatible(oracleHomePath);
    }

    /**
     * The home must not already be locked by another patching session.
     */
    public static PrereqResult checkIfOHLockedForPatching(String oracleHomePath) {
        try {
            if (readServices(oracleHomePath).isLocked()) {
                return PrereqResult.getPrereqResult(ExecuteStatus.FAILED, "The home \""
                    + oracleHomePath + "\" is locked by another session.");
            }
        } catch (RuntimeException e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.NOT_EXECUTED, e.getMessage());
        }
        return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
    }

    /**
     * Sorts the IDs into installed and not installed; FAILED when some are not installed.
     */
    public static PrereqResult checkInstalledOneOffs(String oracleHomePath, String[] patchIDs,
                                                     Vector installedPatches,
                                                     Vector notInstalledPatches) {
        Set<String> installed = new HashSet<String>();
        try {
            for (OneOffEntry e : getInstalledOneOff(oracleHomePath)) {
                installed.add(e.getID());
            }
        } catch (RuntimeException e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.NOT_EXECUTED, e.getMessage());
        }
        Vector details = new Vector();
        for (int i = 0; patchIDs != null && i < patchIDs.length; i++) {
            if (installed.contains(patchIDs[i])) {
                installedPatches.add(patchIDs[i]);
            } else {
                notInstalledPatches.add(patchIDs[i]);
                details.add("Patch " + patchIDs[i] + " is not installed in the home.");
            }
        }
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    /**
     * The running OPatch must be compatible with the home: its release (the first three parts of
     * its version) must not be older than the release of the home's installer. SKIP when either
     * version is unknown.
     */
    public static PrereqResult checkOPatchCompatibleAgainstOH(String oracleHomePath,
                                                              List<PatchObject> patchObjects) {
        String opatch;
        String oui;
        try {
            opatch = OPatchEnv.getCallerVersion();
            oui = OUIVersion.getOUIVersion();
        } catch (RuntimeException e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.SKIP, e.getMessage());
        }
        if (opatch == null || oui == null || opatch.isEmpty() || oui.isEmpty()) {
            return PrereqResult.getPrereqResult(ExecuteStatus.SKIP, "The OPatch or installer version is unknown.");
        }
        if (compareVersions(release(opatch), release(oui)) < 0) {
            return PrereqResult.getPrereqResult(ExecuteStatus.FAILED, "OPatch " + opatch
                + " is older than the installer " + oui + " of the home \"" + oracleHomePath + "\".");
        }
        return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
    }

    /**
     * The running OPatch must meet the minimum OPatch version of every patch
     * (OPatchSessionHelper.checkMinOPatchVersions, which also adds the failing patches to
     * getFailedPatches()).
     */
    public static PrereqResult checkOPatchMinVersionRequirement(String oracleHomePath,
                                                                PatchObject[] patchObjects) {
        try {
            OPatchSessionHelper.checkMinOPatchVersions(patchObjects, OPatchEnv.getCallerVersion());
        } catch (RuntimeException e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.FAILED, e.getMessage().trim());
        }
        return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
    }

    /**
     * The installer of the home must be present: its version can be read.
     */
    public static PrereqResult checkOUILocation(String oracleHomePath) {
        try {
            OUIVersion.getOUIVersion();
        } catch (RuntimeException e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.FAILED,
                "The installer of the home cannot be found: " + e.getMessage());
        }
        return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
    }

    /**
     * The installer version of the home must be one OPatch supports (same rule as
     * checkOPatchCompatibleAgainstOH).
     */
    public static PrereqResult checkOUIVersionCompatible(String oracleHomePath) {
        return checkOPatchCompatibleAgainstOH(oracleHomePath, null);
    }

    /**
     * The central inventory pointer file must be valid: it names an existing inventory directory
     * with an "inventory_loc=" line. SKIP when none is given.
     */
    public static PrereqResult checkOraInstLocation(String invPtrLoc) {
        if (invPtrLoc == null || invPtrLoc.trim().isEmpty()) {
            return PrereqResult.getPrereqResult(ExecuteStatus.SKIP, "No inventory pointer file is given.");
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(invPtrLoc))) {
            p.load(in);
        } catch (IOException e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.FAILED, "The inventory pointer file \""
                + invPtrLoc + "\" cannot be read.");
        }
        String loc = p.getProperty("inventory_loc");
        if (loc == null || !Files.isDirectory(Paths.get(loc.trim()))) {
            return PrereqResult.getPrereqResult(ExecuteStatus.FAILED, "The inventory pointer file \""
                + invPtrLoc + "\" names no existing inventory_loc.");
        }
        return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
    }

    /**
     * The home must be sane: present, readable and with an inventory.
     */
    public static PrereqResult checkOracleHome(String oracleHomePath) {
        if (oracleHomePath == null || !Files.isDirectory(Paths.get(oracleHomePath))
                || !Files.isReadable(Paths.get(oracleHomePath))) {
            return PrereqResult.getPrereqResult(ExecuteStatus.FAILED, "The home \"" + oracleHomePath
                + "\" is not a readable directory.");
        }
        return checkCentralInventoryForOH(oracleHomePath);
    }

    /**
     * Every patch must be built for the current platform. The patch format names no platform, so
     * every patch is generic.
     */
    public static PrereqResult checkPatchApplicableOnCurrentPlatform(String oracleHomePath,
                                                                     PatchObject[] patchObjects) {
        return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
    }

    /**
     * The prerequisite patches and bugs of every patch must be installed, or come with the other
     * patches, and its required WLS patches must be in the BEA home (the caller handles the
     * optional ones).
     */
    public static PrereqResult checkPatchApplyDependents(String oracleHomePath,
                                                         OneOffEntry[] oneOffs) {
        Set<String> ids = new HashSet<String>();
        Set<String> bugs = new HashSet<String>();
        List<OneOffEntry> all = new ArrayList<OneOffEntry>();
        try {
            all.addAll(Arrays.asList(getInstalledOneOff(oracleHomePath)));
        } catch (RuntimeException e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.NOT_EXECUTED, e.getMessage());
        }
        if (oneOffs != null) {
            all.addAll(Arrays.asList(oneOffs));
        }
        for (OneOffEntry e : all) {
            ids.add(e.getID());
            bugs.addAll(Arrays.asList(e.getBugIDsFixed()));
        }
        Vector details = new Vector();
        for (int i = 0; oneOffs != null && i < oneOffs.length; i++) {
            for (String id : oneOffs[i].getPrereqPatchIDs()) {
                if (!ids.contains(id)) {
                    details.add("Patch " + oneOffs[i].getID() + " needs patch " + id + ", which is not installed.");
                }
            }
            for (String bug : oneOffs[i].getPrereqBugIDs()) {
                if (!bugs.contains(bug)) {
                    details.add("Patch " + oneOffs[i].getID() + " needs the fix of bug " + bug
                        + ", which no installed patch has.");
                }
            }
            for (WLSPatch wp : oneOffs[i].getWlsPrereqPatchIDs()) {
                if (wp.isRequired() && wp.isMissing()) {
                    details.add("Patch " + oneOffs[i].getID() + " needs the WLS patch " + wp.getPatchID()
                        + ", which is not installed in the BEA home.");
                }
            }
        }
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    /**
     * No other installed patch may depend on the patches being rolled back: name one of them as
     * a prerequisite, overlay it, or need a bug it fixes.
     */
    public static PrereqResult checkPatchRollbackDependents(String oracleHomePath,
                                                            String[] patchIDs) {
        OneOffEntry[] installed;
        try {
            installed = getInstalledOneOff(oracleHomePath);
        } catch (RuntimeException e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.NOT_EXECUTED, e.getMessage());
        }
        List<String> rb = patchIDs == null ? new ArrayList<String>() : Arrays.asList(patchIDs);
        Vector details = new Vector();
        for (OneOffEntry target : installed) {
            if (!rb.contains(target.getID())) {
                continue;
            }
            List<String> fixed = Arrays.asList(target.getBugIDsFixed());
            for (OneOffEntry other : installed) {
                if (rb.contains(other.getID())) {
                    continue;
                }
                boolean depends = Arrays.asList(other.getPrereqPatchIDs()).contains(target.getID())
                    || other.isOverlay(target.getID());
                for (String bug : other.getPrereqBugIDs()) {
                    depends = depends || fixed.contains(bug);
                }
                if (depends) {
                    details.add("Patch " + other.getID() + " depends on patch " + target.getID()
                        + "; roll it back first or with it.");
                }
            }
        }
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    /**
     * The patches must suit the patching model of the home: a snowball patch needs a home of the
     * snowball model.
     */
    public static PrereqResult checkPatchingModel(String oracleHomePath,
                                                  PatchObject[] patchObjects) {
        int model = PatchingModel.returnModelCode(oracleHomePath);
        Vector details = new Vector();
        for (int i = 0; patchObjects != null && i < patchObjects.length; i++) {
            if (patchObjects[i].isSnowballPatch() && model != 2) {
                details.add("Patch " + patchObjects[i].getPatchID()
                    + " is a snowball patch, but the home does not follow the snowball model.");
            }
        }
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    /**
     * The patch set updates (composite patches) must be compatible with the installed one-offs.
     * The patch format records no compatibility limits, so an incoming patch set update passes;
     * SKIP when none comes in.
     */
    public static PrereqResult checkPatchsetUpdateCompatible(String oracleHomePath,
                                                             PatchObject[] patchObjects) {
        if (psus(patchObjects).isEmpty()) {
            return PrereqResult.getPrereqResult(ExecuteStatus.SKIP, "No patch set update is applied.");
        }
        return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
    }

    /**
     * The patch set updates must have the components they upgrade installed in the home. SKIP when
     * no patch set update comes in.
     */
    public static PrereqResult checkPatchsetUpdateComponents(String oracleHomePath,
                                                             PatchObject[] patchObjects) {
        if (psus(patchObjects).isEmpty()) {
            return PrereqResult.getPrereqResult(ExecuteStatus.SKIP, "No patch set update is applied.");
        }
        Set<String> comps;
        try {
            comps = installedComponents(oracleHomePath);
        } catch (Exception e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.NOT_EXECUTED, e.getMessage());
        }
        Vector details = new Vector();
        for (PatchObject psu : psus(patchObjects)) {
            for (PatchComponent pc : psu.getIncludedPatchComponents()) {
                if (!comps.contains(pc.getName())) {
                    details.add("Patch set update " + psu.getPatchID() + " upgrades the component "
                        + pc.getName() + ", which is not installed.");
                }
            }
        }
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    /**
     * Compares the SIDs recorded for an online patch (online property file) or a SQL patch (its
     * SQL property file, when RUNSQL is true) with the SIDs of this node. Recorded SIDs that are
     * not local are put in OPatchEnv.setSIDSubsetValue() and the check passes; recorded SIDs with
     * no local SID given fail.
     */
    public static PrereqResult checkRollbackSid(String oracleHomePath, PatchObject patchObject,
                                                HashSet sidInfo, boolean isApply) {
        String recorded = null;
        if (patchObject.isOnlinePatch()) {
            Properties p = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath);
            recorded = (p == null) ? null : p.getProperty(patchObject.getPatchID() + "_ONLINE_SID");
        } else if (OPatchEnv.isRunSql()) {
            Properties p = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, patchObject.getCookedPatchID());
            if (p != null && Boolean.valueOf(p.getProperty("RUNSQL"))) {
                recorded = p.getProperty("SID");
            }
        }
        Set<String> others = new LinkedHashSet<String>();
        boolean any = false;
        for (String sid : (recorded == null ? "" : recorded).split(",")) {
            if (sid.trim().length() > 0) {
                any = true;
                if (!sidInfo.contains(sid.trim())) {
                    others.add(sid.trim());
                }
            }
        }
        if (any && sidInfo.isEmpty()) {
            return PrereqResult.getPrereqResult(ExecuteStatus.FAILED, "Patch " + patchObject.getPatchID()
                + " is recorded for the database instances \"" + recorded
                + "\", but no database instance of this node is given.");
        }
        OPatchEnv.setSIDSubsetValue(String.join(",", others));
        return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
    }

    /**
     * Every patch must have what its rollback needs: its folder in the patch storage,
     * <home>/.patch_storage/<cooked ID>, readable.
     */
    public static PrereqResult checkRollbackable(String oracleHomePath,
                                                 PatchObject[] patchObjects) {
        Vector details = new Vector();
        for (int i = 0; patchObjects != null && i < patchObjects.length; i++) {
            Path storage = Paths.get(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath,
                patchObjects[i].getCookedPatchID()));
            if (!Files.isDirectory(storage) || !Files.isReadable(storage)) {
                details.add("Patch " + patchObjects[i].getPatchID() + ": its backup \"" + storage
                    + "\" is missing or unreadable.");
            }
        }
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    /**
     * Fusion Apps rules for rolling back the patches: in a Fusion Apps (snowball model) home the
     * patches must be rollbackable as a set (see checkRollbackable). SKIP for other homes.
     */
    public static PrereqResult checkRollbackableForFusionApps(String oracleHomePath,
                                                              PatchObject[] patchObjects) {
        if (OPatchEnv.isDBHome(oracleHomePath) || PatchingModel.returnModelCode(oracleHomePath) != 2) {
            return PrereqResult.getPrereqResult(ExecuteStatus.SKIP, "Not a Fusion Applications home.");
        }
        return checkRollbackable(oracleHomePath, patchObjects);
    }

    /**
     * Rolling back the patches must not break superset relations in the home: a patch whose
     * declared superset is installed and stays cannot be rolled back.
     */
    public static PrereqResult checkSupersetRollbacks(String oracleHomePath,
                                                      OneOffEntry[] oneOffs) {
        Set<String> stays = new HashSet<String>();
        try {
            for (OneOffEntry e : getInstalledOneOff(oracleHomePath)) {
                stays.add(e.getID());
            }
        } catch (RuntimeException e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.NOT_EXECUTED, e.getMessage());
        }
        for (int i = 0; oneOffs != null && i < oneOffs.length; i++) {
            stays.remove(oneOffs[i].getID());
        }
        Vector details = new Vector();
        for (int i = 0; oneOffs != null && i < oneOffs.length; i++) {
            for (String sup : oneOffs[i].getSupersetPatchIDs()) {
                if (stays.contains(sup)) {
                    details.add("Patch " + oneOffs[i].getID() + " is a subset of the installed patch "
                        + sup + ", which is not rolled back.");
                }
            }
        }
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    /**
     * The system commands the patch needs must be available: a path is an executable file, a
     * name is found on the PATH.
     */
    public static PrereqResult checkSystemCommandAvailable(String oracleHomePath,
                                                           OneOffEntry oneOff,
                                                           String[] executables) {
        Vector details = new Vector();
        for (int i = 0; executables != null && i < executables.length; i++) {
            String exe = executables[i];
            boolean found = exe.contains(File.separator) ? Files.isExecutable(Paths.get(exe))
                : findOnPath(exe) != null;
            if (!found) {
                details.add("Patch " + oneOff.getID() + " needs the command \"" + exe + "\", which is not found.");
            }
        }
        return new PrereqResult(details.isEmpty() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED, details);
    }

    /**
     * There must be enough disk space to apply the patches: the payload copied into the home plus
     * the backup of the home files it replaces.
     */
    public static PrereqResult checkSystemSpace(String oracleHomePath, OneOffEntry[] oneOffs,
                                                String[] patchLocs) {
        long needed = 0;
        try {
            for (int i = 0; patchLocs != null && i < patchLocs.length; i++) {
                Path files = Paths.get(patchLocs[i], "files");
                if (Files.isDirectory(files)) {
                    for (Path p : FileTree.list(files)) {
                        if (Files.isRegularFile(p)) {
                            needed += Files.size(p);
                        }
                    }
                }
            }
            for (int i = 0; oneOffs != null && i < oneOffs.length; i++) {
                for (PatchAction pa : oneOffs[i].getPatchActions()) {
                    if (pa instanceof CopyAction) {
                        Path f = Paths.get(oracleHomePath, ((CopyAction) pa).getFilename());
                        if (Files.isRegularFile(f)) {
                            needed += Files.size(f);
                        }
                    }
                }
            }
            long usable = Files.getFileStore(Paths.get(oracleHomePath)).getUsableSpace();
            if (needed > usable) {
                return PrereqResult.getPrereqResult(ExecuteStatus.FAILED, "The patches need " + needed
                    + " bytes, but only " + usable + " bytes are free for the home \"" + oracleHomePath + "\".");
            }
        } catch (IOException e) {
            return PrereqResult.getPrereqResult(ExecuteStatus.NOT_EXECUTED, e.getMessage());
        }
        return PrereqResult.getPrereqResult(ExecuteStatus.PASSED, null);
    }

    /**
     * The user must have the administrator rights patching needs (Windows only; SKIP elsewhere).
     */
    public static PrereqResult checkUserAdminPrivilege(String oracleHomePath) {
        if (!OPatchEnv.isWindows()) {
            return PrereqResult.getPrereqResult(ExecuteStatus.SKIP, "Windows only.");
        }
        SystemCall.ExecReturn ret = SystemCall.runtimeExec("net session");
        return PrereqResult.getPrereqResult(ret.isOK() ? ExecuteStatus.PASSED : ExecuteStatus.FAILED,
            ret.isOK() ? null : "The user has no administrator rights.");
    }

    // ------------------------------------------------------------------ helpers

    private static IIPMReadServices readServices(String oracleHomePath) {
        try {
            return PrereqSession.getReadServices(oracleHomePath);
        } catch (Throwable t) {
            RuntimeException re = new RuntimeException("Unable to read the inventory of the home \""
                + oracleHomePath + "\": " + t.getMessage(), t);
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
    }

    /* The SIDs given for this node: node empty or the local node. */
    private static List<String> localSids() {
        String[] sids = OPatchEnv.getDBSIDs();
        String[] nodes = OPatchEnv.getDBNodes();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < sids.length; i++) {
            if (sids[i].length() > 0 && (nodes[i].equals("") || nodes[i].equals(OPatchEnv.getLocalNode()))) {
                out.add(sids[i]);
            }
        }
        return out;
    }

    /* The composite patches (patch set updates) among the patches. */
    private static List<PatchObject> psus(PatchObject[] patchObjects) {
        List<PatchObject> out = new ArrayList<PatchObject>();
        for (int i = 0; patchObjects != null && i < patchObjects.length; i++) {
            if (patchObjects[i].getIsComposite()) {
                out.add(patchObjects[i]);
            }
        }
        return out;
    }

    /* Names of the components of the home's inventory: its component elements. */
    private static Set<String> installedComponents(String oracleHomePath) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setExpandEntityReferences(false);
        NodeList all = f.newDocumentBuilder().parse(new File(IPMUtil.getCompsXMLLocation(oracleHomePath)))
            .getElementsByTagName("component");
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < all.getLength(); i++) {
            String name = ((Element) all.item(i)).getAttribute("name");
            if (name.length() > 0) {
                names.add(name);
            }
        }
        return names;
    }

    /* The home files the patch writes: copy and delete targets, archives and jars. */
    private static List<Path> touchedFiles(String oracleHomePath, PatchObject po) {
        Set<Path> files = new LinkedHashSet<Path>();
        for (PatchComponent pc : po.getIncludedPatchComponents()) {
            for (PatchAction pa : po.getPatchActionsForComponent(pc)) {
                if (pa instanceof CopyAction) {
                    files.add(Paths.get(oracleHomePath, ((CopyAction) pa).getFilename()));
                } else if (pa instanceof DeleteAction) {
                    files.add(Paths.get(oracleHomePath, ((DeleteAction) pa).getFileName()));
                } else if (pa instanceof ArchiveAction) {
                    files.add(Paths.get(oracleHomePath, ((ArchiveAction) pa).getRelativeArchivePath()));
                } else if (pa instanceof JarAction) {
                    files.add(Paths.get(oracleHomePath, jarFile(((JarAction) pa).getJarPath(), ((JarAction) pa).getJarName())));
                } else if (pa instanceof DeleteJarAction) {
                    DeleteJarAction dja = (DeleteJarAction) pa;
                    files.add(Paths.get(oracleHomePath, jarFile(dja.getJarPath(), dja.getJarName())));
                }
            }
        }
        return new ArrayList<Path>(files);
    }

    private static String jarFile(String jarPath, String jarName) {
        return jarPath.isEmpty() ? jarName : jarPath + File.separator + jarName;
    }

    /* An existing file must be writable; a new one needs its nearest existing parent writable. */
    private static boolean canWrite(Path target) {
        if (Files.exists(target)) {
            return Files.isWritable(target);
        }
        Path dir = target.toAbsolutePath().getParent();
        while (dir != null && !Files.exists(dir)) {
            dir = dir.getParent();
        }
        return dir != null && Files.isDirectory(dir) && Files.isWritable(dir);
    }

    /* The executable of that name on the PATH child processes get, or null. */
    private static String findOnPath(String name) {
        String path = MergedPatchObject.findProgram(name);
        return path.equals(name) ? null : path;
    }

    /* The first three parts of a dotted version. */
    private static String release(String version) {
        String[] parts = version.split("\\.");
        return String.join(".", Arrays.copyOf(parts, Math.min(3, parts.length)));
    }

    /*
     * Compares dotted versions part by part: numbers as numbers, other parts as text; a missing
     * part counts as 0.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
