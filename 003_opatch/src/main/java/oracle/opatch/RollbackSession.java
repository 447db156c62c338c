package oracle.opatch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Rolls back one patch from a home. Reached only through OPatchACL (and from ApplySession for
 * the patches an napply replaces).
 */
public class RollbackSession extends OPatchSession {

    RollbackSession() {
    }

    /**
     * Restores the files the patch changed from its apply-time backup
     * (&lt;home&gt;/.patch_storage/&lt;id&gt;_&lt;uid&gt;/files) and deletes the files it added
     * (new_files.txt), then removes the directories it created once empty (newdirs.txt). In the
     * "ar" libraries it puts back only the members it replaced and removes the ones it added, so
     * the patches on one library can go in any order. Its make actions are marked to run once
     * after the session (invokeConsolidatedMake). The storage folder stays: the rollback SQL step
     * reads the patch's metadata from it afterwards. Throws RuntimeException on failure.
     */
    void process(String patchLoc, String patchID, String oracleHomePath, PatchObject po) {
        if (!Rules.SystemWrite_continue()) {
            OLogger.println("Report mode: patch " + patchID + " would be rolled back.");
            return;
        }
        Path home = Paths.get(oracleHomePath);
        Path storage = Paths.get(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath,
            po.getCookedPatchID()));
        if (!Files.isDirectory(storage)) {
            throw new RuntimeException("The patch storage of patch " + patchID + " (\""
                + storage + "\") is missing: the patch cannot be rolled back.");
        }
        try {
            if (OPatchEnv.isRunSql()) {
                keepRollbackSql(oracleHomePath, po);
            }
            Path files = storage.resolve("files");
            Set<String> restored = new HashSet<String>();
            if (Files.isDirectory(files)) {
                for (Path p : FileTree.list(files)) {
                    String rel = files.relativize(p).toString();
                    Path dst = home.resolve(rel);
                    if (Files.isDirectory(p)) {
                        // Parents of the saved files and the directories of a saved tree.
                        if (!Files.isDirectory(dst)) {
                            ApplySession.deleteTree(dst);
                            Files.createDirectories(dst);
                        }
                        continue;
                    }
                    if (Files.isDirectory(dst)) {
                        ApplySession.deleteTree(dst);
                    }
                    ApplySession.copyTree(p, dst);
                    restored.add(rel);
                }
            }
            Set<String> libraries = restoreArchiveMembers(home, storage);
            for (String rel : ApplySession.readList(storage.resolve("new_files.txt"))) {
                if (!restored.contains(rel) && !libraries.contains(rel)) {
                    ApplySession.deleteTree(home.resolve(rel));
                }
            }
            List<String> dirs = ApplySession.readList(storage.resolve("newdirs.txt"));
            for (int i = dirs.size() - 1; i >= 0; i--) {
                Path d = home.resolve(dirs.get(i));
                String[] left = d.toFile().list();
                if (left != null && left.length == 0) {
                    Files.delete(d);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to roll back patch " + patchID + ": " + e, e);
        }
        for (PatchComponent pc : po.getIncludedPatchComponents()) {
            for (PatchAction pa : po.getPatchActionsForComponent(pc)) {
                if (pa instanceof MakeAction) {
                    pa.setAppliedOK(true);
                }
            }
        }
        OLogger.println("Patch " + patchID + " was rolled back.");
    }

    /**
     * Puts back into the home's libraries the members the patch replaced (saved under
     * archives/&lt;library&gt;/&lt;member&gt; of its storage) and removes the members it added
     * (new_members.txt); a library left without members goes, whichever patch created it.
     * Returns the libraries it changed.
     */
    private static Set<String> restoreArchiveMembers(Path home, Path storage) throws IOException {
        Set<String> libraries = new HashSet<String>();
        Path archives = storage.resolve("archives");
        List<Path> saved = Files.isDirectory(archives) ? FileTree.list(archives)
            : new ArrayList<Path>();
        for (Path member : saved) {
            if (Files.isRegularFile(member)) {
                String lib = archives.relativize(member.getParent()).toString();
                ArchiveAction.ar(null, "rc", home.resolve(lib).toString(), member.toString());
                libraries.add(lib);
            }
        }
        for (String added : ApplySession.readList(storage.resolve("new_members.txt"))) {
            String lib = added.substring(0, added.lastIndexOf('/'));
            if (Files.isRegularFile(home.resolve(lib))) {
                ArchiveAction.ar(null, "d", home.resolve(lib).toString(),
                    added.substring(added.lastIndexOf('/') + 1));
                libraries.add(lib);
            }
        }
        for (String lib : libraries) {
            if (ArchiveAction.members(home.resolve(lib)).isEmpty()) {
                Files.delete(home.resolve(lib));
            }
        }
        return libraries;
    }

    /**
     * -runSql: copies the patch's rollback SQL script, when it is a home file the patch put in,
     * to &lt;patch backup dir&gt;/files/&lt;path&gt;, where the SQL step finds it after the
     * rollback removed or restored the home file.
     */
    private static void keepRollbackSql(String oracleHomePath, PatchObject po) throws IOException {
        Path backup = Paths.get(OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath,
            po.getCookedPatchID()));
        String sql = new PatchmdXml(oracleHomePath, backup.toString(), false,
            po.getAllIncludedCopyActions(), po.getPatchID()).getSqlPath();
        Path home = Paths.get(oracleHomePath);
        if (sql == null || !Files.isRegularFile(Paths.get(sql)) || !Paths.get(sql).startsWith(home)
            || Paths.get(sql).startsWith(backup)) {
            return;
        }
        ApplySession.copyTree(Paths.get(sql),
            backup.resolve("files").resolve(home.relativize(Paths.get(sql)).toString()));
    }
}
