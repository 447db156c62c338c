package oracle.opatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Applies one patch to a home. Reached only through OPatchACL.
 *
 * Before a patch changes a home file, the file is saved under the patch's own storage folder
 * &lt;home&gt;/.patch_storage/&lt;id&gt;_&lt;uid&gt;/files/..., so that the patch can be rolled back
 * alone; files and directories it creates are listed in new_files.txt and newdirs.txt there.
 * Archives are "ar" libraries changed member by member: the members a patch replaces are saved
 * under archives/&lt;library&gt;/&lt;member&gt; there and the ones it adds listed in
 * new_members.txt. Jars are zip files.
 */
public class ApplySession extends OPatchSession {

    /** Per-patch storage folders written in this run (removed again by a restore). */
    static final Set<Path> createdStorage = new LinkedHashSet<Path>();

    /** Auto-rolled-back patches already rolled back in this run (triplet IDs). */
    private static final Set<String> rolledBack = new HashSet<String>();

    ApplySession() {
    }

    /**
     * Runs the patch's actions from patchLoc into the home, skipping the steps the PatchObject
     * has disabled and the actions in filteredActions. Throws RuntimeException on failure.
     */
    void process(String patchLoc, String oracleHomePath, PatchObject po, HashSet filteredActions) {
        if (!Rules.SystemWrite_continue()) {
            OLogger.println("Report mode: patch " + po.getPatchID() + " would be applied.");
            return;
        }
        OLogger.println("\nApplying patch " + po.getPatchID() + "...");
        rollbackReplacedPatches(oracleHomePath);

        Path home = Paths.get(oracleHomePath);
        Path storage = Paths.get(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath,
            po.getCookedPatchID()));
        PatchBackup backup;
        try {
            // A re-apply starts with a clean backup (other entries, e.g. cup_backup, stay).
            for (String old : new String[] {"files", "new_files.txt", "newdirs.txt",
                "original_patch", "archives", "new_members.txt"}) {
                deleteTree(storage.resolve(old));
            }
            Files.createDirectories(storage);
            createdStorage.add(storage);
            Path etc = Paths.get(patchLoc, "etc");
            if (Files.isDirectory(etc)) {
                copyTree(etc, Paths.get(OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath,
                    po.getCookedPatchID()), "etc"));
            }
            backup = new PatchBackup(home, storage);
        } catch (IOException e) {
            throw new RuntimeException("Cannot prepare the patch storage of patch "
                + po.getPatchID() + ": " + e.getMessage(), e);
        }

        Path payload = Paths.get(patchLoc, "files");
        PatchAction current = null;
        try {
            for (PatchComponent pc : po.getIncludedPatchComponents()) {
                for (PatchAction pa : po.getPatchActionsForComponent(pc)) {
                    if (filteredActions != null && filteredActions.contains(pa)) {
                        continue;
                    }
                    current = pa;
                    if (pa instanceof CopyAction && Boolean.FALSE.equals(
                        ((CopyAction) pa).getCopyFlagBasedOnFileVersion())) {
                        OLogger.printlnOnLog("Not copying " + ((CopyAction) pa).getFilename()
                            + ": the home has it at a higher version.");
                        continue;
                    }
                    applyAction(pa, home, payload, po, backup);
                    pa.setAppliedOK(true);
                }
            }
            current = null;
            if (po.shouldInvokeRegenerateLibrary()) {
                OPatchSessionHelper.runLibraryRegeneration(po, oracleHomePath, false);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to apply patch " + po.getPatchID() + ": "
                + (current == null ? "" : current.getRawActionEntry() + ": ") + e, e);
        } finally {
            try {
                backup.save();
            } catch (IOException e) {
                OLogger.warn("Could not write the restore lists of patch " + po.getPatchID()
                    + ": " + e.getMessage());
            }
        }
        OLogger.println("Patch " + po.getPatchID() + " successfully applied.");
    }

    private void applyAction(PatchAction pa, Path home, Path payload, PatchObject po,
                             PatchBackup backup) throws IOException {
        if (pa instanceof CopyAction) {
            CopyAction ca = (CopyAction) pa;
            Path src = payload.resolve(ca.getFilename());
            Path dst = home.resolve(ca.getFilename());
            backup.saveOriginal(ca.getFilename());
            backup.createParents(dst);
            if (Files.isDirectory(dst)) {
                throw new IOException("\"" + dst + "\" is a directory");
            }
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
        } else if (pa instanceof DeleteAction) {
            DeleteAction da = (DeleteAction) pa;
            Path dst = home.resolve(da.getFileName());
            if (Files.exists(dst)) {
                backup.saveOriginal(da.getFileName());
                deleteTree(dst);
            }
        } else if (pa instanceof ArchiveAction) {
            ArchiveAction aa = (ArchiveAction) pa;
            String rel = aa.getRelativeArchivePath();
            String object = attribute(pa, "object");
            Path archive = home.resolve(rel);
            backup.saveMember(rel, object);
            backup.createParents(archive);
            ArchiveAction.ar(null, "rc", archive.toString(),
                payload.resolve(rel).resolve(object).toAbsolutePath().toString());
        } else if (pa instanceof JarAction) {
            JarAction ja = (JarAction) pa;
            String rel = jarFile(ja.getJarPath(), ja.getJarName());
            backup.saveOriginal(rel);
            Path jar = home.resolve(rel);
            backup.createParents(jar);
            // getChildPath() is [child_path/]class, the payload's place under files/<path>/<name>.
            putZipEntry(jar, ja.isMultiLevel() ? attribute(pa, "child_path") : null,
                ja.getClassName(), Files.readAllBytes(payload.resolve(rel)
                    .resolve(ja.getChildPath())));
        } else if (pa instanceof DeleteJarAction) {
            String rel = MergedPatchObject.getTouchedFile(pa);
            Path jar = home.resolve(rel);
            if (Files.exists(jar)) {
                backup.saveOriginal(rel);
                putZipEntry(jar, null, ((DeleteJarAction) pa).getClassName(), null);
            }
        } else if (pa instanceof MakeAction) {
            // With make disabled the target runs once for the session (consolidated make).
            if (!po.isMakeActionDisabled()) {
                MergedPatchObject.runMake(home.toString(), (MakeAction) pa);
            }
        }
    }

    /**
     * Rolls back, before the first patch changes anything, the installed patches this session
     * replaces (OPatchEnv.getArbPatchObjectsForRLib(), set from the final list), and drops them
     * from the inventory being built.
     */
    private void rollbackReplacedPatches(String oracleHomePath) {
        PatchObject[] arb = OPatchEnv.getArbPatchObjectsForRLib();
        List<PatchObject> done = new ArrayList<PatchObject>();
        for (PatchObject rb : arb) {
            String key = rb.toOneOffEntry(oracleHomePath).getTripletID();
            if (rolledBack.contains(key)) {
                continue;
            }
            OLogger.println("Rolling back patch " + rb.getPatchID() + "...");
            OPatchSession.ROLLBACK.process(rb.getPatchLocation(), rb.getPatchID(), oracleHomePath,
                rb);
            rolledBack.add(key);
            done.add(rb);
        }
        if (!done.isEmpty()) {
            IPM.INSTANCE.getRWServices().processPatches(done.toArray(new PatchObject[0]), true);
        }
    }

    /** Checks that the applied files of each patch are in the home and match the patch. */
    void verify(IIPMRWServices rwServices, String oracleHomePath, PatchObject[] patches) {
        if (!Rules.SystemWrite_continue()) {
            return;
        }
        for (PatchObject po : patches) {
            ArrayList copies = new ArrayList();
            ArrayList jars = new ArrayList();
            ArrayList archives = new ArrayList();
            ArrayList plugins = new ArrayList();
            ArrayList makes = new ArrayList();
            ArrayList deleteJars = new ArrayList();
            for (PatchComponent pc : po.getIncludedPatchComponents()) {
                for (PatchAction pa : po.getPatchActionsForComponent(pc)) {
                    if (!pa.isAppliedOK()) {
                        continue;
                    }
                    if (pa instanceof CopyAction) {
                        copies.add(pa);
                    } else if (pa instanceof JarAction) {
                        jars.add(pa);
                    } else if (pa instanceof ArchiveAction) {
                        archives.add(pa);
                    } else if (pa instanceof DeleteJarAction) {
                        deleteJars.add(pa);
                    } else if (pa instanceof MakeAction) {
                        makes.add(pa);
                    } else if (pa instanceof Verifiable) {
                        plugins.add(pa);
                    }
                }
            }
            boolean ok;
            try {
                ok = OPatchSessionHelper.verifyPatchAction(oracleHomePath, po.getPatchLocation(),
                    copies, jars, archives, plugins, makes, deleteJars, rwServices);
            } catch (IOException e) {
                throw new RuntimeException("Verification of patch " + po.getPatchID()
                    + " failed: " + e.getMessage(), e);
            }
            if (!ok) {
                throw new RuntimeException("Verification of patch " + po.getPatchID()
                    + " failed: files of the home do not match the patch.");
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The value of an attribute of the action's element (its raw entry); "" when absent. */
    static String attribute(PatchAction pa, String name) {
        String raw = pa.getRawActionEntry();
        if (raw == null) {
            return "";
        }
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(raw);
        if (!m.find()) {
            return "";
        }
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&").trim();
    }

    static String jarFile(String path, String name) {
        return path.isEmpty() ? name : path + File.separator + name;
    }

    /**
     * Puts (data non-null) or removes (data null) entry in the zip file; with child set, in the
     * nested zip entry child of that file. Creates the zip when missing.
     */
    static void putZipEntry(Path zip, String child, String entry, byte[] data) throws IOException {
        Map<String, byte[]> entries = Files.exists(zip)
            ? readZip(new ByteArrayInputStream(Files.readAllBytes(zip)))
            : new LinkedHashMap<String, byte[]>();
        if (child != null) {
            byte[] inner = entries.get(child);
            Map<String, byte[]> innerEntries = inner == null ? new LinkedHashMap<String, byte[]>()
                : readZip(new ByteArrayInputStream(inner));
            update(innerEntries, entry, data);
            entries.put(child, writeZip(innerEntries));
        } else {
            update(entries, entry, data);
        }
        Path tmp = zip.resolveSibling(zip.getFileName() + ".opatch.tmp");
        Files.write(tmp, writeZip(entries));
        Files.move(tmp, zip, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void update(Map<String, byte[]> entries, String entry, byte[] data) {
        if (data == null) {
            entries.remove(entry);
        } else {
            entries.put(entry, data);
        }
    }

    /** The entries of a zip, in order. */
    static Map<String, byte[]> readZip(InputStream in) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        try (ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (!e.isDirectory()) {
                    entries.put(e.getName(), zin.readAllBytes());
                }
            }
        }
        return entries;
    }

    private static byte[] writeZip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zout = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zout.putNextEntry(new ZipEntry(e.getKey()));
                zout.write(e.getValue());
                zout.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** Copies a file, or a directory tree, to dst (replacing it). */
    static void copyTree(Path src, Path dst) throws IOException {
        if (Files.isDirectory(src)) {
            for (Path p : FileTree.list(src)) {
                Path t = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.createDirectories(t.getParent());
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } else {
            Files.createDirectories(dst.getParent());
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /** Deletes a file or a directory tree; nothing when absent. */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        List<Path> all = FileTree.list(p);
        for (int i = all.size() - 1; i >= 0; i--) {
            Files.delete(all.get(i));
        }
    }

    /** Reads a list file (one entry a line); empty when absent. */
    public static List<String> readList(Path f) throws IOException {
        List<String> out = new ArrayList<String>();
        if (Files.exists(f)) {
            for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                if (!l.trim().isEmpty()) {
                    out.add(l.trim());
                }
            }
        }
        return out;
    }

    public static void writeList(Path f, java.util.Collection<String> lines) throws IOException {
        Files.createDirectories(f.getParent());
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            sb.append(l).append('\n');
        }
        Files.write(f, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** What one patch changes: originals under files/, new files and new directories. */
    private static final class PatchBackup {
        private final Path home;
        private final Path storage;
        private final Set<String> seen = new HashSet<String>();
        private final Set<String> newFiles = new LinkedHashSet<String>();
        private final Set<String> newDirs = new LinkedHashSet<String>();
        private final Set<String> newMembers = new LinkedHashSet<String>();

        PatchBackup(Path home, Path storage) {
            this.home = home;
            this.storage = storage;
        }

        /** Saves the home file rel once, before its first change; records it new if absent. */
        void saveOriginal(String rel) throws IOException {
            if (!seen.add(rel)) {
                return;
            }
            Path f = home.resolve(rel);
            if (Files.exists(f)) {
                copyTree(f, storage.resolve("files").resolve(rel));
            } else {
                newFiles.add(rel);
            }
        }

        /**
         * Saves the member object of the home library rel once, before its first change, under
         * archives/; records it new (as rel/object) when the library lacks it, and the library
         * new when it is missing.
         */
        void saveMember(String rel, String object) throws IOException {
            Path lib = home.resolve(rel);
            if (!seen.add(rel + "/" + object)) {
                return;
            }
            if (!Files.exists(lib)) {
                newFiles.add(rel);
            } else if (ArchiveAction.members(lib).contains(object)) {
                ArchiveAction.extract(lib, object, storage.resolve("archives").resolve(rel));
                return;
            }
            newMembers.add(rel + "/" + object);
        }

        /** Creates the missing parent directories of f, recording them. */
        void createParents(Path f) throws IOException {
            List<Path> missing = new ArrayList<Path>();
            for (Path d = f.getParent(); d != null && !Files.exists(d); d = d.getParent()) {
                missing.add(0, d);
            }
            for (Path d : missing) {
                Files.createDirectory(d);
                newDirs.add(home.relativize(d).toString());
            }
        }

        void save() throws IOException {
            writeList(storage.resolve("new_files.txt"), newFiles);
            writeList(storage.resolve("newdirs.txt"), newDirs);
            writeList(storage.resolve("new_members.txt"), newMembers);
        }
    }
}
