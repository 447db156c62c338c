/*
 * Runs opatch napply end to end on temporary homes, mostly through TestHome.opatch, and checks the
 * home afterwards. That covers copied and deleted files, archive members, the originals kept under
 * .patch_storage, inventory oneoff directories and the output text. snapshot captures every
 * regular file with its content, so comparing snapshots before and after shows that -report,
 * duplicates, conflicts, copy and make failures leave the home unchanged. A few tests call NApply
 * or OUSession in-process instead. Those set OPatchEnv options and system properties and clear
 * them in finally blocks so later tests are not affected.
 */
package oracle.opatch.opatchutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.CopyInventory;
import oracle.opatch.FileTree;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchStateManagerFactory;
import oracle.opatch.PatchObject;
import oracle.opatch.TestHome;
import oracle.opatch.TestHome.Run;
import oracle.opatch.TestPatch;
import oracle.opatch.UtilSession;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.napplyhelper.NApplyData;

/**
 * opatch napply, run as its users run it: a separate JVM through OPatch.main.
 */
public class NApplyTest {

    @TempDir
    Path tmp;

    private Run napply(TestHome home, Path patches, String... options) throws Exception {
        // An empty map adds no environment variables to the run.
        return napply(Map.of(), home, patches, options);
    }

    private Run napply(Map<String, String> env, TestHome home, Path patches, String... options)
        throws Exception {
        // The command line is napply, then the patch directory, then any extra options in the
        // order given.
        List<String> args = new ArrayList<String>(Arrays.asList("napply", patches.toString()));
        args.addAll(Arrays.asList(options));
        return home.opatch(env, args.toArray(new String[0]));
    }

    private TestHome home() throws Exception {
        // Each home starts with bin/a, lib/old.so and lib/libx.a. The archive has the members
        // kcb.o and other.o, which the patches below replace or keep.
        return new TestHome(tmp.resolve("home")).file("bin/a", "orig a").file("lib/old.so", "old")
            .library("lib/libx.a", "kcb.o", "orig kcb", "other.o", "other");
    }

    private static String read(Path f) throws IOException {
        return Files.readString(f);
    }

    /** Every file of the home outside cfgtoollogs, .patch_storage and the inventory lock, with its content. */
    private static Map<String, String> snapshot(TestHome home) throws IOException {
        Map<String, String> files = new TreeMap<String, String>();
        for (Path f : FileTree.list(home.path())) {
            String rel = home.path().relativize(f).toString();
            // Paths are compared by their relative prefix. Logs, backups and the lock file change
            // on every run, so they are left out. Everything else must match exactly.
            if (Files.isRegularFile(f) && !rel.startsWith("cfgtoollogs")
                && !rel.startsWith(".patch_storage") && !rel.startsWith("inventory/locks")) {
                // ISO-8859-1 maps every byte to exactly one char, so archive bytes compare
                // exactly.
                files.put(rel, new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1));
            }
        }
        return files;
    }

    /** Two patches: 1001 copies bin/a, deletes lib/old.so, puts kcb.o into lib/libx.a; 1002 adds lib/sub/b.so. */
    private Path twoPatches() throws IOException {
        Path dir = tmp.resolve("patches");
        new TestPatch("1001").bugs("11", "12").copy("bin", "a", "a of 1001")
            .action("<delete path=\"lib\" name=\"old.so\"/>")
            .archive("lib", "libx.a", "kcb.o", "kcb of 1001").write(dir);
        new TestPatch("1002").bugs("21").copy("lib/sub", "b.so", "b of 1002").write(dir);
        return dir;
    }

    /** 1003 copies bin/c and runs make target ioracle of rdbms/lib/ins.mk. */
    private static void makePatch(Path dir) throws IOException {
        new TestPatch("1003").bugs("31").copy("bin", "c", "c of 1003")
            .action("<make path=\"rdbms/lib\" file=\"ins.mk\" target=\"ioracle\"/>").write(dir);
    }

    @Test
    public void appliesTwoPatchesKeepingTheOriginals() throws Exception {
        TestHome home = home();
        Run r = napply(home, twoPatches());

        // The run's output is passed as the assertion message, so a failed status shows what
        // opatch printed.
        assertEquals(0, r.status, r.out);
        assertTrue(r.out.contains("Patches successfully applied: 1001 1002"), r.out);
        Path oh = home.path();
        assertEquals("a of 1001", read(oh.resolve("bin/a")));
        assertFalse(Files.exists(oh.resolve("lib/old.so")));
        assertEquals("b of 1002", read(oh.resolve("lib/sub/b.so")));
        String lib = oh.resolve("lib/libx.a").toString();
        // The member list keeps kcb.o in its original place ahead of other.o, and its content now
        // comes from 1001.
        assertEquals("kcb.o\nother.o\n", TestHome.ar("t", lib));
        assertEquals("kcb of 1001", TestHome.ar("p", lib, "kcb.o"));
        Path ps = oh.resolve(".patch_storage");
        // Originals are kept per patch under id_0. Replaced or deleted files go under files/,
        // replaced archive members under archives/, and files a patch adds with no original are
        // listed in new_files.txt.
        assertEquals("orig a", read(ps.resolve("1001_0/files/bin/a")));
        assertEquals("old", read(ps.resolve("1001_0/files/lib/old.so")));
        assertEquals("orig kcb", read(ps.resolve("1001_0/archives/lib/libx.a/kcb.o")));
        assertEquals("lib/sub/b.so\n", read(ps.resolve("1002_0/new_files.txt")));
        assertTrue(Files.isDirectory(oh.resolve("inventory/oneoffs/1001")));
        assertTrue(Files.isDirectory(oh.resolve("inventory/oneoffs/1002")));
    }

    @Test
    public void reportAndDuplicateChangeNothing() throws Exception {
        TestHome home = home();
        Path patches = twoPatches();
        Map<String, String> before = snapshot(home);
        // -report prints the plan but must not change any file.
        Run report = napply(home, patches, "-report");
        assertEquals(0, report.status, report.out);
        assertTrue(report.out.contains("Patches that would be applied: 1001 1002"), report.out);
        assertEquals(before, snapshot(home));

        assertEquals(0, napply(home, patches).status);
        Map<String, String> applied = snapshot(home);
        // Applying the same patches a second time succeeds, reports them as already installed, and
        // leaves the home as the first apply left it.
        Run again = napply(home, patches);
        assertEquals(0, again.status, again.out);
        assertTrue(again.out.contains("already installed"), again.out);
        assertEquals(applied, snapshot(home));
    }

    @Test
    public void conflictWithAnInstalledPatchIsRefused() throws Exception {
        TestHome home = home();
        Path installed = tmp.resolve("installed");
        Path incoming = tmp.resolve("incoming");
        // 2001 and 2002 both copy bin/a but fix different bugs, so neither covers the other and
        // the second apply must fail.
        new TestPatch("2001").bugs("31").copy("bin", "a", "a of 2001").write(installed);
        new TestPatch("2002").bugs("32").copy("bin", "a", "a of 2002").write(incoming);
        assertEquals(0, napply(home, installed).status);
        Map<String, String> before = snapshot(home);

        Run r = napply(home, incoming);
        assertNotEquals(0, r.status, r.out);
        assertTrue(r.out.toLowerCase().contains("conflict"), r.out);
        assertEquals(before, snapshot(home));
    }

    @Test
    public void supersetRollsBackTheInstalledSubset() throws Exception {
        TestHome home = home();
        Path sub = tmp.resolve("sub");
        Path sup = tmp.resolve("sup");
        // 3002's bugs (41 and 42) contain 3001's (41), so applying 3002 rolls 3001 back. That also
        // removes only3001.so, which only 3001 had added.
        new TestPatch("3001").bugs("41").copy("bin", "a", "a of 3001")
            .copy("lib", "only3001.so", "x").write(sub);
        new TestPatch("3002").bugs("41", "42").copy("bin", "a", "a of 3002").write(sup);
        assertEquals(0, napply(home, sub).status);

        Run r = napply(home, sup);
        assertEquals(0, r.status, r.out);
        assertTrue(r.out.contains("Patches rolled back: 3001"), r.out);
        assertEquals("a of 3002", read(home.path().resolve("bin/a")));
        assertFalse(Files.exists(home.path().resolve("lib/only3001.so")));
        assertFalse(Files.exists(home.path().resolve("inventory/oneoffs/3001")));
        assertTrue(Files.isDirectory(home.path().resolve("inventory/oneoffs/3002")));
        // The subset again: not needed, and left out only with -skip_subset.
        assertNotEquals(0, napply(home, sub).status);
        Run skipped = napply(home, sub, "-skip_subset");
        assertEquals(0, skipped.status, skipped.out);
        assertEquals("a of 3002", read(home.path().resolve("bin/a")));
    }

    @Test
    public void copyFailureRestoresTheHome() throws Exception {
        // 1000 makes newdir/sub; 1002 fails on lib/sub/b.so after 1001 changed bin/a, deleted
        // lib/old.so and put kcb.o into lib/libx.a
        TestHome home = home().file("lib/sub/b.so/in_the_way", "x");
        Map<String, String> before = snapshot(home);
        Path dir = twoPatches();
        new TestPatch("1000").bugs("1").copy("newdir/sub", "f.txt", "f of 1000").write(dir);
        Run r = napply(home, dir);

        assertNotEquals(0, r.status, r.out);
        // The restore message names the backup directory, whose name starts with napply_ under
        // .patch_storage.
        assertTrue(r.out.contains("restored the home. The backup is under \""
            + home.path().resolve(".patch_storage/napply_")), r.out);
        assertEquals(before, snapshot(home));
        // snapshot lists only regular files, so the empty directory tree 1000 created has to be
        // checked on its own.
        assertFalse(Files.exists(home.path().resolve("newdir")), r.out);
    }

    @Test
    public void aPatchWithNoBugsAfterAnAppliedOneRestoresTheHome() throws Exception {
        TestHome home = home();
        Map<String, String> before = snapshot(home);
        Path dir = tmp.resolve("patches");
        new TestPatch("1001").bugs("11").copy("bin", "a", "a of 1001").write(dir);
        // 1002 is given no bugs. It is rejected only after 1001 has already changed bin/a, so the
        // restore must undo that change.
        new TestPatch("1002").copy("lib", "b.so", "b of 1002").write(dir);
        Run r = napply(home, dir);

        assertNotEquals(0, r.status, r.out);
        assertTrue(r.out.contains("no bugs"), r.out);
        assertTrue(r.out.contains("restored the home"), r.out);
        assertEquals(before, snapshot(home));
    }

    @Test
    public void twoPhaseAppliesThePlanOfPhaseOneWithItsMake() throws Exception {
        TestHome home = home().file("rdbms/lib/ins.mk", "ioracle:\n\techo made >> made.txt\n");
        Path dir = tmp.resolve("patches");
        makePatch(dir);
        // Puts the stubs/bin directory of the working directory ahead of the inherited PATH for
        // the child process.
        Map<String, String> env = Map.of("PATH", Path.of(System.getProperty("user.dir"), "stubs",
            "bin") + ":" + System.getenv("PATH"));
        Map<String, String> before = snapshot(home);
        // Phase one leaves the home unchanged, and phase two does the copy and runs the make
        // target.
        assertEquals(0, napply(env, home, dir, "-patching_flow", "TWO_PHASE", "-cas_phase1").status);
        assertEquals(before, snapshot(home));

        Run r = napply(env, home, dir, "-patching_flow", "TWO_PHASE", "-cas_phase2");
        assertEquals(0, r.status, r.out);
        assertEquals("c of 1003", read(home.path().resolve("bin/c")));
        assertEquals("made\n", read(home.path().resolve("rdbms/lib/made.txt")));
    }

    @Test
    public void makeFailureRestoresTheHome() throws Exception {
        // The makefile has no ioracle target, so the make step fails after bin/c was copied, and
        // the home must be restored.
        TestHome home = home().file("rdbms/lib/ins.mk", "other:\n\ttrue\n");
        Path dir = tmp.resolve("patches");
        makePatch(dir);
        Map<String, String> before = snapshot(home);
        Run r = napply(home, dir);

        assertNotEquals(0, r.status, r.out);
        assertTrue(r.out.contains("No rule to make target 'ioracle'"), r.out);
        assertEquals(before, snapshot(home));
    }

    @Test
    public void clusterHomePatchesTheRemoteNodeAndRunsMakeThere() throws Exception {
        // With nodes n1 and n2 and n1 as the local node, n2 is patched as a remote node.
        TestHome home = home().file("rdbms/lib/ins.mk", "ioracle:\n\techo made >> made.txt\n")
            .property("CLUSTER_NODES", "n1,n2").property("LOCAL_NODE", "n1");
        Path nodes = tmp.resolve("nodes");
        // The remote copy of the home is the absolute home path appended to nodes/n2, and
        // OPATCH_NODES_ROOT points the run at nodes.
        Path n2 = nodes.resolve("n2" + home.oh());
        // The base files are copied to n2 so the patches find there the same originals as on the
        // local home.
        for (String f : new String[] {"bin/a", "lib/old.so", "lib/libx.a", "rdbms/lib/ins.mk"}) {
            Files.createDirectories(n2.resolve(f).getParent());
            Files.copy(home.path().resolve(f), n2.resolve(f));
        }
        Path dir = twoPatches();
        makePatch(dir);
        Path stubs = Path.of(System.getProperty("user.dir"), "stubs", "bin");
        Run r = napply(Map.of("OPATCH_NODES_ROOT", nodes.toString(),
            "PATH", stubs + ":" + System.getenv("PATH")), home, dir);

        assertEquals(0, r.status, r.out);
        assertEquals("a of 1001", read(n2.resolve("bin/a")));
        assertEquals("c of 1003", read(n2.resolve("bin/c")));
        assertEquals("b of 1002", read(n2.resolve("lib/sub/b.so")));
        assertFalse(Files.exists(n2.resolve("lib/old.so")));
        assertEquals("made\n", read(home.path().resolve("rdbms/lib/made.txt")));
        assertEquals("made\n", read(n2.resolve("rdbms/lib/made.txt")));
    }

    @Test
    public void binaryApplyAppliesTheGivenPatches() throws Exception {
        TestHome home = home();
        Path dir = twoPatches();
        // Only 1002 is passed, although the directory also holds 1001. bin/a staying unchanged
        // afterwards shows 1001 was not applied.
        PatchObject[] pos = {PatchObject.getInstance(dir.resolve("1002").toString())};
        OPatchEnv.setOption("oh", home.oh());
        OPatchEnv.setOption("silent", "");
        System.setProperty("OPatch.ORACLE_HOME", home.oh());
        try {
            NApplyData data = NApply.legacy_process_binary(home.oh(), pos);
            assertEquals("1002", data.getApOneOffs()[0].getID());
        } finally {
            OPatchEnv.setOption("oh", null);
            OPatchEnv.setOption("silent", null);
            System.clearProperty("OPatch.ORACLE_HOME");
        }
        assertEquals("b of 1002", read(home.path().resolve("lib/sub/b.so")));
        assertEquals("orig a", read(home.path().resolve("bin/a")));
        assertTrue(Files.isDirectory(home.path().resolve("inventory/oneoffs/1002")));
    }

    @Test
    public void aNapplyStoppedByItsPrereqsLeavesTheHomeUnlocked() throws Exception {
        TestHome home = home();
        Path dir = tmp.resolve("patches");
        // The patch declares 900 as a prerequisite, and the home does not have 900, so the
        // dependents check stops napply.
        new TestPatch("1005").bugs("51").ids("prereqs", "prereq", "900").copy("bin", "a", "a of 1005").write(dir);
        OPatchEnv.setOption("oh", home.oh());
        OPatchEnv.setOption("silent", "");
        try {
            try {
                OUSession.process("napply", home.oh(), dir.toString());
                fail("napply went on without the patch 1005 needs");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().contains("CheckPatchApplyDependents"), e.getMessage());
            }
            // Even though napply stopped with an exception, no writer lock file may stay behind.
            assertFalse(Files.exists(home.path().resolve("inventory/locks/writer.lock")));
        } finally {
            OPatchEnv.setOption("oh", null);
            OPatchEnv.setOption("silent", null);
            // Clears the session name, the error code and the read services this in-process run
            // left behind, so later tests start clean.
            OPatchEnv.setOption("session_name", null);
            OPatchStateManagerFactory.getInstance().setErrorCode(0);
            IPM.INSTANCE.getReadServices().destroy();
        }
    }

    @Test
    public void deletingInactivePatchesAfterTheApplyTakesALongOUIVersion() throws Exception {
        // The home reports an OUI version with six parts. Deleting inactive patches after the
        // apply must still succeed with it.
        TestHome home = home().ouiVersion("12.2.0.9.0.1");
        Run r = napply(home, twoPatches(), "-delete_inactive_patches");
        assertEquals(0, r.status, r.out);
    }

    @Test
    public void aSecondNapplyIsRefusedWhileASessionHoldsTheHome() throws Throwable {
        TestHome home = home();
        // These services hold the home's lock until destroy runs in the finally block.
        IIPMRWServices rw = UtilSession.getRWServices(home.oh());
        try {
            // the session's backup of the inventory must not drop the lock it holds
            new CopyInventory().copyDir(home.path().resolve("inventory").toFile(), tmp.resolve("backup").toFile());
            Run r = napply(home, twoPatches());
            // The second napply exits with status 1 and reports that another session holds the
            // lock.
            assertEquals(1, r.status, r.out);
            assertTrue(r.out.contains("is locked by another session"), r.out);
        } finally {
            rw.destroy();
        }
    }
}
