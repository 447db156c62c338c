package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;

/**
 * One object standing for all the patches of an napply/nrollback session, so that backup,
 * shutdown/startup prompts, make and library regeneration run once for the whole session. Its
 * cooked patch ID names the session folder in patch storage.
 *
 * Session folder &lt;home&gt;/.patch_storage/&lt;cooked id&gt;: backup/ holds the home files as
 * they were before the session, new_files.txt the files the session creates, inventory/ the
 * inventory copy taken by the session.
 */
public class MergedPatchObject {

    private final String sessionName;
    private String cookedPatchID = null;
    private boolean rolling = false;
    private boolean shutdown = false;
    private String shutdownMsg = null;
    private final List<PatchObject> applyPatches = new ArrayList<PatchObject>();
    private final List<PatchObject> rollbackPatches = new ArrayList<PatchObject>();

    public MergedPatchObject(String sessionName) {
        this.sessionName = sessionName;
    }

    /** Adds the actions of po (to apply, or to roll back when rollback is true). */
    public void merge(String oracleHomePath, PatchObject po, boolean rollback) {
        if (cookedPatchID == null) {
            String base = sessionName + "_"
                + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            cookedPatchID = base;
            for (int n = 2; oracleHomePath != null && Files.exists(Paths.get(
                OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID))); n++) {
                cookedPatchID = base + "_" + n;
            }
            rolling = true;
        }
        (rollback ? rollbackPatches : applyPatches).add(po);
        // A patch needs the instances down unless it is online or says it needs no shutdown;
        // the session can go node by node (rolling) only when none needs it.
        OneOffEntry e = po.toOneOffEntry(oracleHomePath);
        if (!po.isOnlinePatch() && e.isInstanceShutdown()) {
            shutdown = true;
            rolling = false;
            shutdownMsg = "The patches need the instances of the Oracle home \""
                + oracleHomePath + "\" to be shut down.";
        }
    }

    public String getCookedPatchID() {
        return cookedPatchID;
    }

    public boolean isRolling() {
        return rolling;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public String getShutdownMsg() {
        return shutdownMsg;
    }

    /**
     * Asks whether the local system is ready (only when a patch needs a shutdown). Returns the
     * node selection for remote patching, null outside RAC. Throws ExitOPatchException on "no".
     */
    public RacProcessor.MinDowntimeNodeSelection promptForShutdown(String oracleHomePath,
                                                                   IIPMRWServices rwServices) {
        if (shutdown && !OPatchEnv.isOnline()) {
            StringBuffer msg = new StringBuffer(shutdownMsg);
            msg.append("\nPlease shut them down before going on. Is the local system ready for"
                + " patching?");
            if (!OPatchEnv.proceedWithOperationDefaultYes(msg)) {
                throw new ExitOPatchException("The local system is not ready for patching.");
            }
        }
        return OPatchEnv.isMinDowntime() ? new RacProcessor.MinDowntimeNodeSelection() : null;
    }

    /** Tells the user the instances can be started again. */
    public void promptForStartup(String oracleHomePath, IIPMRWServices rwServices) {
        if (shutdown && !OPatchEnv.isOnline() && Rules.SystemWrite_continue()) {
            OLogger.println("Patching of the local system is done: the instances of the Oracle"
                + " home \"" + oracleHomePath + "\" can be started again.");
        }
    }

    /** nrollback: backs up every home file the merged actions change or delete. */
    public void backupForRestore(String oracleHomePath, IIPMRWServices rwServices) {
        List<PatchObject> all = new ArrayList<PatchObject>(applyPatches);
        all.addAll(rollbackPatches);
        backup(oracleHomePath, all);
    }

    /**
     * napply: backs up the home files touched by the listed patches (keys are
     * OneOffEntry.getTripletID() values) and records the files that are new.
     */
    public void backupForRestore(String oracleHomePath, IIPMRWServices rwServices,
                                 String[] patchesToApply, String[] patchesToRollback) {
        List<PatchObject> chosen = select(oracleHomePath, applyPatches, patchesToApply);
        chosen.addAll(select(oracleHomePath, rollbackPatches, patchesToRollback));
        backup(oracleHomePath, chosen);
    }

    private static List<PatchObject> select(String oh, List<PatchObject> pos, String[] keys) {
        List<String> wanted = Arrays.asList(keys == null ? new String[0] : keys);
        List<PatchObject> out = new ArrayList<PatchObject>();
        for (PatchObject po : pos) {
            if (wanted.contains(po.toOneOffEntry(oh).getTripletID())) {
                out.add(po);
            }
        }
        return out;
    }

    private void backup(String oracleHomePath, List<PatchObject> patches) {
        if (!Rules.SystemWrite_continue()) {
            return;
        }
        Path home = Paths.get(oracleHomePath);
        Path session = sessionFolder(oracleHomePath);
        Path backup = session.resolve("backup");
        try {
            Set<String> newFiles = new LinkedHashSet<String>(
                ApplySession.readList(session.resolve("new_files.txt")));
            for (String rel : touchedFiles(patches)) {
                Path saved = backup.resolve(rel);
                if (newFiles.contains(rel) || Files.exists(saved)) {
                    continue;
                }
                Path f = home.resolve(rel);
                if (Files.exists(f)) {
                    ApplySession.copyTree(f, saved);
                } else {
                    newFiles.add(rel);
                }
            }
            Files.createDirectories(backup);
            ApplySession.writeList(session.resolve("new_files.txt"), newFiles);
        } catch (IOException e) {
            throw new RuntimeException(sessionName + ": backup of the home files failed: "
                + e.getMessage(), e);
        }
    }

    /** Puts the backed-up files back and deletes new files and directories. True on success. */
    public boolean restoreOH(String oracleHomePath) {
        List<PatchObject> all = new ArrayList<PatchObject>(applyPatches);
        all.addAll(rollbackPatches);
        return restore(oracleHomePath, all);
    }

    /** As restoreOH(String), for the files of the given patches. True on success. */
    public boolean restoreOH(String oracleHomePath, OneOffEntry[] patches) {
        Set<String> keys = new HashSet<String>();
        for (OneOffEntry e : patches) {
            keys.add(e.getTripletID());
        }
        List<PatchObject> chosen = new ArrayList<PatchObject>();
        for (PatchObject po : applyPatches) {
            if (keys.contains(po.toOneOffEntry(oracleHomePath).getTripletID())) {
                chosen.add(po);
            }
        }
        // The patches rolled back on the way were changed by the same apply.
        chosen.addAll(rollbackPatches);
        return restore(oracleHomePath, chosen);
    }

    private boolean restore(String oracleHomePath, List<PatchObject> patches) {
        if (!Rules.SystemWrite_continue()) {
            return true;
        }
        Path home = Paths.get(oracleHomePath);
        Path session = sessionFolder(oracleHomePath);
        boolean ok = true;
        try {
            Set<String> newFiles = new HashSet<String>(
                ApplySession.readList(session.resolve("new_files.txt")));
            for (String rel : touchedFiles(patches)) {
                Path saved = session.resolve("backup").resolve(rel);
                Path f = home.resolve(rel);
                try {
                    if (Files.exists(saved)) {
                        ApplySession.deleteTree(f);
                        ApplySession.copyTree(saved, f);
                    } else if (newFiles.contains(rel)) {
                        ApplySession.deleteTree(f);
                    }
                } catch (IOException e) {
                    OLogger.printlnOnLog("Cannot restore \"" + f + "\": " + e.getMessage());
                    ok = false;
                }
            }
            Path inv = session.resolve("inventory");
            if (Files.isDirectory(inv)) {
                // The inventory's lock folder stays as it is: the session still holds the lock.
                Path homeInv = home.resolve("inventory");
                for (Path dir : new Path[] {homeInv, inv}) {
                    for (File f : dir.toFile().listFiles()) {
                        if (f.getName().equals("locks")) {
                            continue;
                        }
                        if (dir == homeInv) {
                            ApplySession.deleteTree(f.toPath());
                        } else {
                            ApplySession.copyTree(f.toPath(), homeInv.resolve(f.getName()));
                        }
                    }
                }
            }
            // The directories the patches created, each after the ones inside it.
            Set<String> newDirs = new TreeSet<String>(Collections.reverseOrder());
            for (PatchObject po : applyPatches) {
                Path ps = Paths.get(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath,
                    po.getCookedPatchID()));
                if (ApplySession.createdStorage.remove(ps)) {
                    newDirs.addAll(ApplySession.readList(ps.resolve("newdirs.txt")));
                    ApplySession.deleteTree(ps);
                }
            }
            for (String d : newDirs) {
                Files.deleteIfExists(home.resolve(d));
            }
        } catch (IOException e) {
            OLogger.printlnOnLog("Restore of the home failed: " + e.getMessage());
            ok = false;
        }
        return ok;
    }

    /** Runs the make actions of all the given patches once. */
    public void invokeConsolidatedMake(String oracleHomePath, PatchObject[] patches) {
        if (!Rules.SystemWrite_continue()) {
            return;
        }
        MakeAction[] makes = OPatchSessionHelper.getIncludedMakeActions(oracleHomePath, patches);
        for (MakeAction ma : makes) {
            runMake(oracleHomePath, ma);
        }
    }

    /** Regenerates the archive libraries touched by the given patches once. */
    public void invokeConsolidatedRLib(String oracleHomePath, PatchObject[] patches) {
        if (!Rules.SystemWrite_continue() || patches.length == 0) {
            return;
        }
        OPatchSessionHelper.runLibraryRegeneration(patches, oracleHomePath);
    }

    // ------------------------------------------------------------------ helpers

    private Path sessionFolder(String oracleHomePath) {
        return Paths.get(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID));
    }

    /** The home files (relative) the actions of the patches change, in order, each once. */
    public static Set<String> touchedFiles(List<PatchObject> patches) {
        Set<String> files = new LinkedHashSet<String>();
        for (PatchObject po : patches) {
            for (PatchComponent pc : po.getIncludedPatchComponents()) {
                for (PatchAction pa : po.getPatchActionsForComponent(pc)) {
                    String f = getTouchedFile(pa);
                    if (f != null) {
                        files.add(f);
                    }
                }
            }
        }
        return files;
    }

    /** The home file (relative to the home) one action changes; null for make actions. */
    public static String getTouchedFile(PatchAction pa) {
        if (pa instanceof CopyAction) {
            return ((CopyAction) pa).getFilename();
        } else if (pa instanceof DeleteAction) {
            return ((DeleteAction) pa).getFileName();
        } else if (pa instanceof ArchiveAction) {
            return ((ArchiveAction) pa).getRelativeArchivePath();
        } else if (pa instanceof JarAction) {
            return ApplySession.jarFile(((JarAction) pa).getJarPath(), ((JarAction) pa).getJarName());
        } else if (pa instanceof DeleteJarAction) {
            return ApplySession.jarFile(ApplySession.attribute(pa, "path"),
                ApplySession.attribute(pa, "name"));
        }
        return null;
    }

    /**
     * Runs "make -f &lt;file&gt; &lt;target&gt;" in &lt;home&gt;/&lt;path&gt;, make being found on the
     * PATH the child processes get (OUIReplacer). RuntimeException when it fails.
     */
    static void runMake(String oracleHomePath, MakeAction ma) {
        String dir = Paths.get(oracleHomePath, ApplySession.attribute(ma, "path")).toString();
        String[] cmd = {findProgram("make"), "-f", ApplySession.attribute(ma, "file"),
            ma.getMakeTarget()};
        OLogger.println("Running make for target " + ma.getMakeTarget() + " in \"" + dir + "\"");
        SystemCall.ExecReturn r = SystemCall.runtimeExec(cmd, dir);
        OLogger.printlnOnLog(r.getNormalMessage());
        if (!r.isOK()) {
            throw new RuntimeException("Make failed for target " + ma.getMakeTarget() + " in \""
                + dir + "\" (status " + r.getExitCode() + "): " + r.getErrorMessage().trim());
        }
    }

    /** The program's path on the PATH given to child processes, else its plain name. */
    public static String findProgram(String name) {
        StringTokenizer tk = new StringTokenizer(OUIReplacer.getEnv("PATH"), File.pathSeparator);
        while (tk.hasMoreTokens()) {
            File f = new File(tk.nextToken(), name);
            if (f.isFile() && f.canExecute()) {
                return f.getPath();
            }
        }
        return name;
    }
}
