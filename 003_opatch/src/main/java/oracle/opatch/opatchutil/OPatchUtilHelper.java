package oracle.opatch.opatchutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.opatch.ApplySession;
import oracle.opatch.FileTree;
import oracle.opatch.MergedPatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.RacFileCreator;
import oracle.opatch.Rules;
import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqSet;

/**
 * Helpers shared by the util sessions (napply, nrollback): reading the patch lists, patch
 * storage locations of the session, RAC files and restore messages.
 */
public class OPatchUtilHelper {

    /** IDs being rolled back by the current nrollback run. */
    private static Set<String> nRollbackPatchIds = new HashSet<String>();

    /** napply: the PatchObjects read from the patch base dir, by triplet ID. */
    private static final Map<String, PatchObject> incomingPatches =
        new LinkedHashMap<String, PatchObject>();

    /** napply: the installed patches auto-rolled back by this session (set by GetFinalList). */
    private static OneOffEntry[] autoRollbackOneOffs = new OneOffEntry[0];
    private static PatchObject[] autoRollbackPatchObjects = new PatchObject[0];

    /** nrollback: the patches rolled back by the run (setNRollbackOneOffs). */
    private static OneOffEntry[] nRollbackOneOffs = new OneOffEntry[0];

    /** nrollback: the directories each patch created, by patch storage folder (loadNewdirsPS). */
    private static final Map<String, List<String>> newdirsPS =
        new LinkedHashMap<String, List<String>>();

    private static final String NEWDIRS_TXT = "newdirs.txt";

    /** Report mode: inventory copy kept outside the home, removed by OUSession.cleanup. */
    private static Path reportBackup = null;

    /**
     * napply: one OneOffEntry per patch directory under the patch base dir (filtered by -id or
     * -idfile).
     */
    public static OneOffEntry[] getPatchesToApply(String oracleHomePath, String sessionName)
        throws IOException {
        String baseDir = OUSession.getPatchBaseDir();
        if (baseDir == null) {
            throw new RuntimeException(sessionName + ": no patch location was given.");
        }
        Path base = Paths.get(baseDir);
        List<Path> dirs = new ArrayList<Path>();
        if (isPatchDir(base)) {
            dirs.add(base);
        } else {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(base)) {
                for (Path p : stream) {
                    if (isPatchDir(p)) {
                        dirs.add(p);
                    }
                }
            }
            Collections.sort(dirs);
        }
        Set<String> wanted = getWantedIDs();
        incomingPatches.clear();
        List<OneOffEntry> entries = new ArrayList<OneOffEntry>();
        for (Path dir : dirs) {
            PatchObject po = PatchObject.getInstance(dir.toString());
            if (wanted != null && !wanted.remove(po.getPatchID())) {
                continue;
            }
            OneOffEntry entry = po.toOneOffEntry(oracleHomePath);
            po.setOneOffEntryObj(entry);
            incomingPatches.put(entry.getTripletID(), po);
            entries.add(entry);
        }
        if (wanted != null && !wanted.isEmpty()) {
            throw new RuntimeException(sessionName + ": patch(es) " + wanted
                + " not found under \"" + baseDir + "\".");
        }
        if (entries.isEmpty()) {
            throw new RuntimeException(OLogger.getString("OUI-67306",
                new Object[] {sessionName, "apply"}));
        }
        return entries.toArray(new OneOffEntry[0]);
    }

    private static boolean isPatchDir(Path dir) {
        return Files.isRegularFile(dir.resolve("etc").resolve("config").resolve("inventory.xml"));
    }

    /** The IDs of -id (comma list) and -idfile (IDs separated by commas or white space). */
    private static Set<String> getWantedIDs() throws IOException {
        String ids = OPatchEnv.getOption("id");
        String idFile = OPatchEnv.getOption("idfile");
        if ((ids == null || ids.trim().isEmpty()) && (idFile == null || idFile.trim().isEmpty())) {
            return null;
        }
        StringBuilder all = new StringBuilder(ids == null ? "" : ids);
        if (idFile != null && !idFile.trim().isEmpty()) {
            all.append(',').append(new String(Files.readAllBytes(Paths.get(idFile.trim())),
                StandardCharsets.UTF_8));
        }
        Set<String> wanted = new LinkedHashSet<String>();
        for (String id : all.toString().split("[,\\s]+")) {
            if (!id.isEmpty()) {
                wanted.add(id);
            }
        }
        return wanted;
    }

    /** napply: the full PatchObject of each entry, same order. */
    public static PatchObject[] getPatchesToApply(String oracleHomePath, OneOffEntry[] entries,
                                                  String sessionName) {
        PatchObject[] pos = new PatchObject[entries.length];
        for (int i = 0; i < entries.length; i++) {
            pos[i] = getIncomingPatch(entries[i]);
            if (pos[i] == null) {
                throw new RuntimeException(sessionName + ": patch " + entries[i].getID()
                    + " is not among the patches to apply.");
            }
        }
        return pos;
    }

    /**
     * The incoming PatchObject of an entry: read from the patch base dir, else among the SDK's
     * prereq patches, else null.
     */
    public static PatchObject getIncomingPatch(OneOffEntry entry) {
        PatchObject po = incomingPatches.get(entry.getTripletID());
        if (po == null && NApplyData.getPrereqPatchObject() != null) {
            for (PatchObject p : NApplyData.getPrereqPatchObject()) {
                if (p.toOneOffEntry(null).getTripletID().equals(entry.getTripletID())) {
                    po = p;
                    incomingPatches.put(entry.getTripletID(), p);
                    break;
                }
            }
        }
        return po;
    }

    /** nrollback: the IDs given with -id (comma list). RuntimeException if absent or bad. */
    public static String[] getPatchesToRollback() {
        String ids = OPatchEnv.getOption("id");
        if (ids == null || ids.trim().isEmpty()) {
            throw new RuntimeException("No patch ID was given: use -id <id>[,<id>...].");
        }
        String[] patchIDs = ids.trim().split(",", -1);
        for (int i = 0; i < patchIDs.length; i++) {
            patchIDs[i] = patchIDs[i].trim();
            if (patchIDs[i].isEmpty() || patchIDs[i].matches(".*\\s.*")) {
                throw new RuntimeException("The patch list \"" + ids + "\" of -id is not a list"
                    + " of patch IDs separated by commas.");
            }
        }
        return patchIDs;
    }

    /** nrollback: the installed PatchObject of each ID, same order. */
    public static PatchObject[] getPatchesToRollback(String oracleHomePath, String[] patchIDs,
                                                     String sessionName) {
        OLogger.log(OLogger.FINE, sessionName + ": load the installed patches " + Arrays.toString(patchIDs));
        PatchObject[] patches = new PatchObject[patchIDs.length];
        for (int i = 0; i < patchIDs.length; i++) {
            patches[i] = PatchObject.getInstance(oracleHomePath, patchIDs[i]);
        }
        return patches;
    }

    /** The inventory entries of the given patches, same order. */
    public static OneOffEntry[] getOneOffObjects(String oracleHomePath, PatchObject[] patches) {
        OneOffEntry[] entries = new OneOffEntry[patches.length];
        for (int i = 0; i < patches.length; i++) {
            entries[i] = patches[i].toOneOffEntry(oracleHomePath);
        }
        return entries;
    }

    /** The patch directory of each patch, same order. */
    public static String[] getPatchLocs(PatchObject[] patches) {
        String[] locs = new String[patches.length];
        for (int i = 0; i < patches.length; i++) {
            locs[i] = patches[i].getPatchLocation();
        }
        return locs;
    }

    /** napply: the installed patches to auto-roll back; null or empty when none. */
    public static OneOffEntry[] getAutoRollbackOneOffs() {
        return autoRollbackOneOffs;
    }

    /** napply: keeps the installed patches this session rolls back (GetFinalList). */
    public static void setAutoRollback(OneOffEntry[] oneOffs, PatchObject[] patchObjects) {
        autoRollbackOneOffs = oneOffs;
        autoRollbackPatchObjects = patchObjects;
    }

    /** napply: the PatchObjects of getAutoRollbackOneOffs(). */
    public static PatchObject[] getAutoRollbackPatchObjects(String oracleHomePath) {
        return autoRollbackPatchObjects;
    }

    /** napply: true when patches are auto-rolled back in this session. */
    public static boolean isAutoRollbackNeeded() {
        return autoRollbackOneOffs.length > 0;
    }

    /** Folder that receives the copy of <home>/inventory before the session changes it. */
    public static String getBackupLoc(String oracleHomePath, String cookedPatchID) {
        if (!Rules.SystemWrite_continue()) {
            // Report mode writes nothing in the home; the copy goes to a temporary folder.
            try {
                deleteReportBackup();
                reportBackup = Files.createTempDirectory("opatch_report_" + cookedPatchID);
                return reportBackup.toString();
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return getUtilSessionPatchStorageLocation(oracleHomePath, cookedPatchID);
    }

    /** Removes the report-mode inventory copy, if any. */
    static void deleteReportBackup() {
        if (reportBackup == null) {
            return;
        }
        try {
            List<Path> all = FileTree.list(reportBackup);
            for (int i = all.size() - 1; i >= 0; i--) {
                Files.deleteIfExists(all.get(i));
            }
        } catch (IOException e) {
            OLogger.debug("Could not remove " + reportBackup + ": " + e.getMessage());
        }
        reportBackup = null;
    }

    /** The session folder in patch storage. */
    public static String getUtilSessionPatchStorageLocation(String oracleHomePath,
                                                            String cookedPatchID) {
        return OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID);
    }

    /** Creates the session folder in patch storage. */
    public static void createUtilSessionPatchStorageLocation(String oracleHomePath,
                                                             String cookedPatchID) {
        if (!Rules.SystemWrite_continue()) {
            return;
        }
        try {
            Files.createDirectories(Paths.get(
                getUtilSessionPatchStorageLocation(oracleHomePath, cookedPatchID)));
        } catch (IOException e) {
            throw new RuntimeException("Cannot create the patch storage folder: "
                + e.getMessage(), e);
        }
    }

    /** Sets the library backup folder of the session (<session storage>/library_backup). */
    public static void setupRLibBackupDir(String oracleHomePath, String cookedPatchID) {
        OPatchSessionHelper.setupRLibBackupDir(oracleHomePath, cookedPatchID);
    }

    /** Adds the patch to the session's patch list in patch storage. */
    public static void createAndUpdatePatchList(String oracleHomePath, String cookedPatchID,
                                                PatchObject po, String sessionName) {
        if (!Rules.SystemWrite_continue()) {
            return;
        }
        Path list = Paths.get(getUtilSessionPatchStorageLocation(oracleHomePath, cookedPatchID),
            "patch_list.txt");
        try {
            Files.createDirectories(list.getParent());
            Files.write(list, (po.getPatchID() + System.lineSeparator())
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new RuntimeException(sessionName + ": cannot update " + list + ": "
                + e.getMessage(), e);
        }
    }

    /** Tells the user whether the home was restored and where the backup is. */
    public static void warnRestoreMessage(String sessionName, String patchStorageLoc,
                                          boolean restored) {
        if (restored) {
            OLogger.println(sessionName + " restored the home. The backup is under \""
                + patchStorageLoc + "\".");
        } else {
            OLogger.warn(sessionName + " could not restore the home. Restore it by hand"
                + " from the backup under \"" + patchStorageLoc + "\".");
        }
    }

    /** Writes the RAC list files of the session into its patch storage RAC folder. */
    public static void generateRacFiles(String oracleHomePath, PatchObject[] patches,
                                        String cookedPatchID, String sessionName)
        throws IOException {
        if (!OPatchEnv.isCreateRacFile() || !Rules.SystemWrite_continue()) {
            return;
        }
        String rac = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath, cookedPatchID);
        RacFileCreator.checkPsRac(rac);
        boolean rollback = sessionName.equals(OPatchEnv.getNRollbackSessionName());
        // The lists follow the local home as it is now: every file the patches (and the patches
        // auto-rolled back on the way) touch is pushed when it exists, else removed. napply reads
        // the remove lists only with auto-rollback, so its removals go as remote commands.
        List<PatchObject> all = new ArrayList<PatchObject>(Arrays.asList(patches));
        if (!rollback) {
            all.addAll(Arrays.asList(autoRollbackPatchObjects));
        }
        Set<String> propagate = new LinkedHashSet<String>();
        Set<String> remove = new LinkedHashSet<String>();
        Set<String> dirs = new LinkedHashSet<String>();
        Set<String> commands = new LinkedHashSet<String>();
        Path home = Paths.get(oracleHomePath);
        for (String rel : MergedPatchObject.touchedFiles(all)) {
            Path f = home.resolve(rel);
            if (Files.isDirectory(f)) {
                dirs.add(rel);
                for (Path p : FileTree.list(f)) {
                    if (Files.isRegularFile(p)) {
                        propagate.add(home.relativize(p).toString());
                    }
                }
            } else if (Files.exists(f)) {
                propagate.add(rel);
            } else if (rollback) {
                remove.add(rel);
            } else {
                commands.add("rm -rf " + f);
            }
        }
        for (String rel : propagate) {
            String parent = new File(rel).getParent();
            if (parent != null) {
                dirs.add(parent);
            }
        }
        // nrollback: the directories the patches created that the rollback removed here.
        Set<String> dirsRemoved = new LinkedHashSet<String>();
        for (int i = 0; rollback && i < patches.length; i++) {
            List<String> created = newdirsPS.get(patches[i].getCookedPatchID());
            for (int j = 0; created != null && j < created.size(); j++) {
                if (!Files.exists(home.resolve(created.get(j)))) {
                    dirsRemoved.add(created.get(j));
                }
            }
        }
        RacFileCreator.writeList(rac, RacFileCreator.FP, propagate);
        RacFileCreator.writeList(rac, RacFileCreator.DP, dirs);
        RacFileCreator.writeList(rac, RacFileCreator.FR, remove);
        RacFileCreator.writeList(rac, RacFileCreator.DR, dirsRemoved);
        RacFileCreator.writeList(rac, RacFileCreator.RC, commands);
        if (patches.length > 0) {
            OPatchSessionHelper.createMPFinal(oracleHomePath, cookedPatchID, patches);
        }
    }

    /** Builds the napply data for an apply-only run of the given patches. */
    public static NApplyData prepareNApplyData(PatchObject[] patches) {
        NApplyData data = new NApplyData();
        String oh = OPatchEnv.getOracleHome();
        OneOffEntry[] entries = new OneOffEntry[patches.length];
        MergedPatchObject mpo = new MergedPatchObject(OPatchEnv.getNApplySessionName());
        StringBuilder finalList = new StringBuilder();
        for (int i = 0; i < patches.length; i++) {
            entries[i] = patches[i].toOneOffEntry(oh);
            incomingPatches.put(entries[i].getTripletID(), patches[i]);
            mpo.merge(oh, patches[i], false);
            finalList.append(i == 0 ? "" : " ").append(patches[i].getPatchID());
        }
        data.setPatchesToApply(entries);
        data.setApPatchObjects(patches);
        data.setApOneOffs(entries);
        data.setCanGoPatches(new PrereqSet(entries));
        data.setCanGoFlag(entries.length > 0);
        data.setMpo(mpo);
        data.setPatchesMerged(new ArrayList<PatchObject>(Arrays.asList(patches)));
        data.setFinalList(finalList.toString());
        return data;
    }

    /** Throws RuntimeException made from the details of a prereq that was not executed. */
    public static void processPrereqNotExecuted(Vector details) {
        StringBuffer buff = new StringBuffer("A prerequisite check could not be executed.");
        for (int i = 0; details != null && i < details.size(); i++) {
            buff.append("\n").append(String.valueOf(details.get(i)));
        }
        throw new RuntimeException(buff.toString());
    }

    /** With -runSql, checks that SQL can run for the patches; RuntimeException if not. */
    public static void validateRunSqlOption(String oracleHomePath, PatchObject[] patches,
                                            String operation) {
        if (!OPatchEnv.isRunSql()) {
            return;
        }
        boolean hasSid = false;
        for (String sid : OPatchEnv.getDBSIDs()) {
            hasSid = hasSid || !sid.isEmpty();
        }
        if (!hasSid) {
            throw new RuntimeException("-runSql needs the database instances to run the "
                + operation + " SQL of the patches on: give them with -connectString"
                + " <sid>:<user>:<password>:<node>,...");
        }
        Path sqlplus = Paths.get(oracleHomePath, "bin", "sqlplus");
        if (!Files.isExecutable(sqlplus)) {
            throw new RuntimeException("-runSql cannot run the " + operation + " SQL of the"
                + " patches: the SQL client \"" + sqlplus + "\" is missing or not executable.");
        }
    }

    /** Loads the list of directories the patches created (newdirs list in patch storage). */
    public static void loadNewdirsPS(String oracleHomePath) {
        newdirsPS.clear();
        Path ps = Paths.get(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath));
        if (!Files.isDirectory(ps)) {
            return;
        }
        try {
            List<Path> dirs = new ArrayList<Path>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(ps)) {
                for (Path dir : stream) {
                    dirs.add(dir);
                }
            }
            Collections.sort(dirs);
            for (Path dir : dirs) {
                Path list = dir.resolve(NEWDIRS_TXT);
                if (Files.isRegularFile(list)) {
                    newdirsPS.put(dir.getFileName().toString(), ApplySession.readList(list));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read the patch storage \"" + ps + "\": "
                + e.getMessage(), e);
        }
    }

    /**
     * After an nrollback: removes the directories the rolled-back patches created that are now
     * empty (deepest first; one patch's rollback cannot remove a directory a later-applied patch
     * still had files in), and adds those still holding new files of an installed patch to that
     * patch's newdirs.txt, so that its own rollback removes them.
     */
    public static void updateNewdirsTxtPS(String oracleHomePath) {
        if (!Rules.SystemWrite_continue()) {
            return;
        }
        Path home = Paths.get(oracleHomePath);
        Set<String> rolledBack = new HashSet<String>();
        List<Path> dirs = new ArrayList<Path>();
        for (OneOffEntry e : nRollbackOneOffs) {
            rolledBack.add(e.getCookedPatchID());
            List<String> created = newdirsPS.get(e.getCookedPatchID());
            for (int i = 0; created != null && i < created.size(); i++) {
                dirs.add(home.resolve(created.get(i)));
            }
        }
        // Deepest first: a directory another rolled-back patch created inside goes before it.
        dirs.sort(new Comparator<Path>() {
            public int compare(Path a, Path b) {
                return b.getNameCount() - a.getNameCount();
            }
        });
        List<String> left = new ArrayList<String>();
        try {
            for (Path d : dirs) {
                if (!Files.isDirectory(d)) {
                    continue;
                }
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(d)) {
                    if (stream.iterator().hasNext()) {
                        left.add(0, home.relativize(d).toString());
                        continue;
                    }
                }
                Files.delete(d);
            }
            // A directory still holding files of an installed patch goes to that patch's list,
            // so that its rollback removes the directory.
            for (Map.Entry<String, List<String>> e : newdirsPS.entrySet()) {
                if (rolledBack.contains(e.getKey())) {
                    continue;
                }
                Path storage = Paths.get(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath,
                    e.getKey()));
                List<String> added = new ArrayList<String>(e.getValue());
                for (String file : ApplySession.readList(storage.resolve("new_files.txt"))) {
                    for (String d : left) {
                        if (file.startsWith(d + File.separator) && !added.contains(d)) {
                            added.add(d);
                        }
                    }
                }
                if (added.size() > e.getValue().size()) {
                    ApplySession.writeList(storage.resolve(NEWDIRS_TXT), added);
                }
            }
        } catch (IOException e) {
            OLogger.warn("Could not remove the directories the rolled-back patches created: "
                + e.getMessage());
        }
    }

    public static void setNRollbackPatchIds(Set<String> patchIds) {
        nRollbackPatchIds = patchIds;
    }

    /** Keeps the rolled-back patches of the nrollback run (read by updateNewdirsTxtPS). */
    public static void setNRollbackOneOffs(PatchObject[] patches, String oracleHomePath) {
        nRollbackOneOffs = getOneOffObjects(oracleHomePath, patches);
    }
}
