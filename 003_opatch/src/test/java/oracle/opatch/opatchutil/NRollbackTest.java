/*
 * Tests of opatch nrollback. Each test first puts patches into a TestHome with napply, then checks
 * the nrollback run's exit status, its output, the home's files and comps.xml. Every opatch call
 * stores its exit code and output in status and out, and the following asserts read those, with
 * out as the failure message. env supplies extra environment variables to each run in a test; only
 * the cluster test fills it. One test instead calls OUSession.process in this JVM, so its finally
 * block resets the global OPatchEnv options, the error code and the IPM read services for the
 * tests after it.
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
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.FileTree;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchStateManagerFactory;
import oracle.opatch.TestHome;
import oracle.opatch.TestPatch;
import oracle.opatch.ipm.IPM;

/**
 * opatch nrollback, run as its users run it: a separate JVM through OPatch.main, on homes the
 * patches were put in with opatch napply.
 */
public class NRollbackTest {

    /**
     * JUnit gives each test a fresh directory, so homes, patch directories and node roots never
     * carry over between tests.
     */
    @TempDir
    Path tmp;

    /**
     * Overwritten by every opatch call, so an assert always sees the most recent run only.
     */
    private int status;
    private String out;
    /**
     * Empty unless a test adds to it; the same map is handed to every run of that test.
     */
    private final Map<String, String> env = new HashMap<String, String>();

    /** Runs "opatch &lt;args&gt; -oh &lt;home&gt; -silent"; keeps status and output. */
    private void opatch(TestHome home, String... args) throws Exception {
        TestHome.Run r = home.opatch(env, args);
        status = r.status;
        out = r.out;
    }

    /** Files and directories of the home outside cfgtoollogs, .patch_storage and inventory. */
    private static Map<String, String> snapshot(TestHome home) throws IOException {
        // The TreeMap orders entries by path, so two snapshots compare as equal maps and a failure
        // message lists differences in a stable order.
        Map<String, String> files = new TreeMap<String, String>();
        for (Path f : FileTree.list(home.path())) {
            String rel = home.path().relativize(f).toString();
            // The test is a prefix match on the relative path, so any top-level entry whose name
            // starts with one of these three words is skipped, not only the folder itself. Logs,
            // backups and inventory change on every run and are checked separately.
            if (!rel.startsWith("cfgtoollogs") && !rel.startsWith(".patch_storage")
                && !rel.startsWith("inventory")) {
                // Directories are stored as "<dir>", so an empty directory left behind or wrongly
                // removed still shows as a difference. ISO-8859-1 maps each byte to one char, so
                // binary files such as lib/libx.a read without decoding errors and compare byte
                // for byte.
                files.put(rel, Files.isDirectory(f) ? "<dir>" : Files.readString(f,
                    StandardCharsets.ISO_8859_1));
            }
        }
        return files;
    }

    private static String comps(TestHome home) throws IOException {
        return Files.readString(home.path().resolve("inventory/ContentsXML/comps.xml"));
    }

    private static TestPatch patch(String id, String... bugs) {
        // With no bugs given, the patch fixes just its own id, so patch("1001") fixes bug 1001
        // while patch("2001", "1") fixes bug 1.
        return new TestPatch(id).bugs(bugs.length == 0 ? new String[] {id} : bugs);
    }

    @Test
    public void aRefusedNrollbackLeavesTheHomeUnlocked() throws Exception {
        TestHome home = new TestHome(tmp.resolve("home"));
        // OUSession.process reads these options from OPatchEnv. Id 4242 was never applied to this
        // empty home, so the call must be refused.
        OPatchEnv.setOption("oh", home.oh());
        OPatchEnv.setOption("silent", "");
        OPatchEnv.setOption("id", "4242");
        try {
            try {
                OUSession.process("nrollback", home.oh(), null);
                fail("nrollback went on with a patch that is not installed");
            } catch (RuntimeException e) {
                // refused after the inventory was locked
            }
            // Checking that the lock file is absent shows the writer lock was released on the
            // refusal path as well.
            assertFalse(Files.exists(home.path().resolve("inventory/locks/writer.lock")));
        } finally {
            // Global state is cleared even when an assert fails, so later tests in this JVM see no
            // stale home, error code or cached inventory.
            OPatchEnv.setOption("oh", null);
            OPatchEnv.setOption("silent", null);
            OPatchEnv.setOption("id", null);
            OPatchEnv.setOption("session_name", null);
            OPatchStateManagerFactory.getInstance().setErrorCode(0);
            IPM.INSTANCE.getReadServices().destroy();
        }
    }

    @Test
    public void rollsBackTwoAppliedPatchesLeavingTheHomeAsItWas() throws Exception {
        // make writes outside the home, so that the home compares equal after the rollback
        Path made = tmp.resolve("made.txt");
        // The make action runs target ioracle of rdbms/lib/ins.mk, which appends one "made" line
        // to a file under tmp. Counting those lines counts the relinks.
        String make = "<make path=\"rdbms/lib\" file=\"ins.mk\" target=\"ioracle\"/>";
        TestHome home = new TestHome(tmp.resolve("home")).file("bin/a", "orig a")
            .file("lib/old.so", "old").library("lib/libx.a", "kcb.o", "orig kcb", "other.o", "other")
            .file("rdbms/lib/ins.mk", "ioracle:\n\techo made >> " + made + "\n");
        Path dir = tmp.resolve("patches");
        // 1001 replaces bin/a, deletes lib/old.so and replaces member kcb.o of libx.a. 1002 adds a
        // file three directories deep and appends a new member new.o.
        patch("1001").copy("bin", "a", "a of 1001").action("<delete path=\"lib\" name=\"old.so\"/>")
            .archive("lib", "libx.a", "kcb.o", "kcb of 1001").action(make).write(dir);
        patch("1002").copy("lib/sub/deep", "b.so", "b of 1002")
            .archive("lib", "libx.a", "new.o", "new of 1002").action(make).write(dir);
        Map<String, String> before = snapshot(home);
        opatch(home, "napply", dir.toString());
        assertEquals(0, status, out);
        // The ar t listing shows archive order: kcb.o was replaced in place and new.o was appended
        // at the end.
        assertEquals("kcb.o\nother.o\nnew.o\n", TestHome.ar("t", home.path().resolve("lib/libx.a").toString()));
        // There is only one line although both patches declare the make action, so the apply
        // session relinked once.
        assertEquals("made\n", Files.readString(made));
        Map<String, String> applied = snapshot(home);

        opatch(home, "nrollback", "-id", "1001,1002", "-report");
        assertEquals(0, status, out);
        // With -report the run names the patches but touches neither the files nor the inventory.
        assertTrue(out.contains("Patches that would be rolled back: 1001 1002"), out);
        assertEquals(applied, snapshot(home));
        assertTrue(comps(home).contains("<oneoff id=\"1002\""), comps(home));

        opatch(home, "nrollback", "-id", "1001,1002");
        assertEquals(0, status, out);
        assertTrue(out.contains("Patches successfully rolled back: 1001 1002"), out);
        // each patch gives back just its members of lib/libx.a, whatever the order; make relinks once
        assertEquals(before, snapshot(home));
        // The rollback added exactly one more relink.
        assertEquals("made\nmade\n", Files.readString(made));
        assertFalse(comps(home).contains("<oneoff"), comps(home));
        // Each patch's folder under inventory/oneoffs was removed too.
        assertEquals(0, home.path().resolve("inventory/oneoffs").toFile().list().length);
    }

    @Test
    public void anInactiveSubsetIsRefusedAndActiveAgainWhenItsSupersetGoes() throws Exception {
        TestHome home = new TestHome(tmp.resolve("home")).property("PATCHING_MODEL", "overlay")
            .file("lib/x.so", "orig x");
        Path dir = tmp.resolve("patches");
        // 2002 fixes bugs 1 and 2, a superset of 2001's bug 1, so applying 2002 second marks 2001
        // as superseded by 2002.
        patch("2001", "1").copy("lib", "x.so", "x of 2001").write(dir);
        patch("2002", "1", "2").copy("lib", "x.so", "x of 2002").write(dir);
        opatch(home, "napply", dir.toString(), "-id", "2001");
        assertEquals(0, status, out);
        opatch(home, "napply", dir.toString(), "-id", "2002");
        assertEquals(0, status, out);
        assertTrue(comps(home).contains("superseded_by=\"2002\""), comps(home));
        Map<String, String> applied = snapshot(home);

        // An unknown id and an inactive id are both refused with a nonzero status and a message
        // naming the id.
        opatch(home, "nrollback", "-id", "9999");
        assertNotEquals(0, status, out);
        assertTrue(out.contains("patches are not installed in the Oracle home: 9999"), out);
        opatch(home, "nrollback", "-id", "2001");
        assertNotEquals(0, status, out);
        assertTrue(out.contains("patches are inactive in the Oracle home: 2001"), out);
        assertEquals(applied, snapshot(home));

        opatch(home, "nrollback", "-id", "2002");
        assertEquals(0, status, out);
        assertTrue(out.contains("The following inactive patches become active: 2001"), out);
        // Rolling back the superseding patch restores 2001's copy of x.so rather than the
        // original, since 2001 becomes active again.
        assertEquals("x of 2001", Files.readString(home.path().resolve("lib/x.so")));
        assertTrue(comps(home).contains("<oneoff id=\"2001\""), comps(home));
        assertFalse(comps(home).contains("superseded_by") || comps(home).contains("\"2002\""),
            comps(home));
    }

    @Test
    public void runSqlRunsTheRollbackScriptThePatchPutInAfterItsFilesAreGone() throws Exception {
        TestHome home = new TestHome(tmp.resolve("home")).file("dbs/initORCL.ora", "");
        Files.createDirectories(home.path().resolve("bin"));
        // The sqlplus stub is copied from stubs/bin under the working directory into the home's
        // bin.
        Files.copy(Path.of(System.getProperty("user.dir"), "stubs", "bin", "sqlplus"),
            home.path().resolve("bin/sqlplus"));
        Path dir = tmp.resolve("patches");
        Path p = patch("3001").copy("sql/3001", "apply.sql", "select 1;")
            .copy("sql/3001", "rollback.sql", "select 2;").write(dir);
        // Overwrites the patch's metadata to name one script for apply and one for rollback.
        Files.writeString(p.resolve("etc/config/patchmd.xml"), "<patchmd><sql"
            + " apply=\"sql/3001/apply.sql\" rollback=\"sql/3001/rollback.sql\"/></patchmd>\n");
        opatch(home, "napply", dir.toString(), "-runSql", "-connectString", "ORCL");
        assertEquals(0, status, out);

        opatch(home, "nrollback", "-id", "3001", "-runSql", "-connectString", "ORCL");
        assertEquals(0, status, out);
        // The sql folder is gone after rollback, yet the log shows rollback.sql was opened. That
        // is why the second pattern does not require the home's sql/ prefix.
        assertFalse(Files.exists(home.path().resolve("sql")));
        String log = Files.readString(home.path().resolve("dbs/sql_ORCL.log"));
        assertTrue(log.matches("open \\S+/sql/3001/apply.sql\nopen \\S+/3001/rollback.sql\n"),
            log);
    }

    @Test
    public void aPatchOthersDependOnGoesOnlyWithThem() throws Exception {
        TestHome home = new TestHome(tmp.resolve("home"));
        Path dir = tmp.resolve("patches");
        // 6001 creates lib/sub, 6002 only adds a file to it
        patch("6001").copy("lib/sub", "f1.so", "1").write(dir);
        // 6002 declares 6001 as the patch it overlays, which makes it depend on 6001.
        patch("6002").ids("overlays", "overlay", "6001").copy("lib/sub", "f2.so", "2").write(dir);
        Map<String, String> before = snapshot(home);
        opatch(home, "napply", dir.toString(), "-id", "6001");
        opatch(home, "napply", dir.toString(), "-id", "6002");
        assertEquals(0, status, out);
        Map<String, String> applied = snapshot(home);

        opatch(home, "nrollback", "-id", "6001");
        // The run is refused with status 43, names the dependent patch and leaves the home's files
        // as they were.
        assertEquals(43, status, out);
        assertTrue(out.contains("Patch 6002 depends on patch 6001"), out);
        assertEquals(applied, snapshot(home));

        // 6001 goes first: lib/sub is removed only once 6002's file is gone too
        opatch(home, "nrollback", "-id", "6001,6002");
        assertEquals(0, status, out);
        assertEquals(before, snapshot(home));
    }

    @Test
    public void aClusterHomeIsRolledBackOnTheRemoteNodeToo() throws Exception {
        TestHome home = new TestHome(tmp.resolve("home")).file("bin/a", "orig a")
            .property("CLUSTER_NODES", "n1,n2").property("LOCAL_NODE", "n1");
        // n2's copy of the home lives under tmp/nodes/n2 followed by the home's own path,
        // mirroring the local bin/a.
        Path n2 = tmp.resolve("nodes/n2" + home.oh());
        Files.createDirectories(n2.resolve("bin"));
        Files.copy(home.path().resolve("bin/a"), n2.resolve("bin/a"));
        Path dir = tmp.resolve("patches");
        patch("7001").copy("bin", "a", "a of 7001").copy("lib/sub", "b.so", "b").write(dir);
        // OPATCH_NODES_ROOT points runs at the per-node trees. The stubs directory goes first on
        // PATH, joined with a Unix ":", so its commands are found before real ones.
        env.put("OPATCH_NODES_ROOT", tmp.resolve("nodes").toString());
        env.put("PATH", Path.of(System.getProperty("user.dir"), "stubs", "bin") + ":"
            + System.getenv("PATH"));
        opatch(home, "napply", dir.toString());
        assertEquals(0, status, out);
        // Shows the apply reached n2 before the rollback is tested there.
        assertTrue(Files.exists(n2.resolve("lib/sub/b.so")));

        opatch(home, "nrollback", "-id", "7001");
        assertEquals(0, status, out);
        assertEquals("orig a", Files.readString(n2.resolve("bin/a")));
        // lib held only the patch's lib/sub, so the rollback removes the whole folder on n2.
        assertFalse(Files.exists(n2.resolve("lib")));
    }
}
