/*
 * Exercises OPatchSessionHelper's rules against a throwaway Oracle home under a JUnit temporary
 * directory: overlay and snowball sorting, rollback dependencies, SQL and online property files,
 * SQL runs, version checks, deletion, checksums and prereqs. setUp builds the TestHome and points
 * the oh option at it. Tests write TestPatch descriptions to disk, load them as PatchObjects and
 * sometimes record them into the home. Executables copied or written into the home supply srvctl,
 * sqlplus, crsctl and getcrshome. tearDown clears options, PATH and the error code so each test
 * starts from the same global state.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the apply and rollback jobs rest on, through OPatchSessionHelper's public methods.
 */
public class OPatchSessionHelperTest {

    /**
     * Every option a test here may set; tearDown sets each back to null so a value left by one
     * test is not read by the next.
     */
    private static final String[] OPTIONS = {"oh", "local", "connectstring", "local_node", "runsql", "silent", "force"};

    /**
     * JUnit gives each test a fresh temporary directory and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    /**
     * Rebuilt for each test, and replaced several times within the services test.
     */
    private TestHome home;
    /**
     * Read when the test instance is made, before any test changes PATH, so tearDown can restore
     * it after tests that point PATH at an empty directory.
     */
    private final String path = OUIReplacer.getEnv("PATH");

    @BeforeEach
    void setUp() throws IOException {
        home = new TestHome(tmp.resolve("home"));
        OPatchEnv.setOption("oh", home.oh());
        OPatchEnv.setOption("local", "");
    }

    @AfterEach
    void tearDown() {
        for (String o : OPTIONS) {
            OPatchEnv.setOption(o, null);
        }
        OUIReplacer.setEnv("PATH", path);
        // Several tests assert the error code a failing prereq leaves, so it is zeroed for the
        // next one.
        OPatchStateManagerFactory.getInstance().setErrorCode(0);
    }

    private PatchObject patch(TestPatch p) throws IOException {
        // Writes the patch under tmp/patches and loads it from the written location.
        return PatchObject.getInstance(p.write(tmp.resolve("patches")).toString());
    }

    /**
     * Space-joined patch ids in array order, the form the order assertions compare; an empty array
     * gives an empty string.
     */
    private static String ids(PatchObject[] pos) {
        StringBuilder sb = new StringBuilder();
        for (PatchObject po : pos) {
            sb.append(po.getPatchID()).append(' ');
        }
        return sb.toString().trim();
    }

    private Path stub(String name, Path dir) throws IOException {
        Files.createDirectories(dir);
        // Copies a prebuilt stub from stubs/bin under the working directory; COPY_ATTRIBUTES
        // carries the source's attributes over so the copy stays executable.
        return Files.copy(Paths.get(System.getProperty("user.dir"), "stubs", "bin", name), dir.resolve(name),
            StandardCopyOption.COPY_ATTRIBUTES);
    }

    @Test
    void sortOnOverlayAppliesOverlaysLastAndRollsThemBackFirst() throws IOException {
        // 103 overlays 102, which overlays 101: the input order c, a, b must come out as that
        // chain for apply and reversed for rollback.
        PatchObject a = patch(new TestPatch("101"));
        PatchObject b = patch(new TestPatch("102").ids("overlays", "overlay", "101"));
        PatchObject c = patch(new TestPatch("103").ids("overlays", "overlay", "102"));
        assertEquals("101 102 103", ids(OPatchSessionHelper.sortOnOverlay(new PatchObject[] {c, a, b}, true)));
        assertEquals("103 102 101", ids(OPatchSessionHelper.sortOnOverlay(new PatchObject[] {c, a, b}, false)));
        // b appears twice in the input and once in the result.
        assertEquals("101 102", ids(OPatchSessionHelper.sortOnOverlay(new PatchObject[] {b, a, b}, true)));
        // validateRollbackOrder: nothing may overlay (or supersede) a patch rolled back before it
        assertTrue(OPatchSessionHelper.validateRollbackOrder(new PatchObject[] {c, b, a}));
        // b overlays a, so rolling back a first is refused.
        assertFalse(OPatchSessionHelper.validateRollbackOrder(new PatchObject[] {a, b}));
        // 104 names 105 as its superset, so 105 must be rolled back before 104.
        PatchObject sub = patch(new TestPatch("104").ids("supersets", "superset", "105"));
        PatchObject sup = patch(new TestPatch("105"));
        assertTrue(OPatchSessionHelper.validateRollbackOrder(new PatchObject[] {sup, sub}));
        assertFalse(OPatchSessionHelper.validateRollbackOrder(new PatchObject[] {sub, sup}));

        // 106 and 107 overlay each other, a cycle with no valid order.
        PatchObject x = patch(new TestPatch("106").ids("overlays", "overlay", "107"));
        PatchObject y = patch(new TestPatch("107").ids("overlays", "overlay", "106"));
        try {
            OPatchSessionHelper.sortOnOverlay(new PatchObject[] {x, y}, true);
            fail("two patches overlaying each other were sorted");
        } catch (RuntimeException e) {
            // the overlay cycle is refused
        }
    }

    @Test
    void oldOverlaySortMovesAPatchOutsideTheCompositeBehindThePatchItOverlays() throws IOException {
        // 111 is made a constituent of 110, while 112 overlays 113; the expected result leaves 111
        // first and moves 113 ahead of 112.
        PatchObject member = patch(new TestPatch("111").constituentOf("110", "111", "111"));
        PatchObject x = patch(new TestPatch("112").ids("overlays", "overlay", "113"));
        PatchObject y = patch(new TestPatch("113"));
        // assertTimeoutPreemptively runs the sort on another thread and fails after ten seconds,
        // so a sort that never ends fails the test instead of hanging it.
        PatchObject[] sorted = assertTimeoutPreemptively(Duration.ofSeconds(10), new ThrowingSupplier<PatchObject[]>() {
            public PatchObject[] get() {
                return OPatchSessionHelper.sortOnOverlay_old(new PatchObject[] {member, x, y}, true);
            }
        });
        assertEquals("111 113 112", ids(sorted));
    }

    @Test
    void sortForApplySnowballsPutsSnowballTranslationsFirst() throws IOException {
        PatchObject single = patch(new TestPatch("201"));
        PatchObject lang = patch(new TestPatch("202").meta("type", "snowball").meta("language", "fr"));
        PatchObject other = patch(new TestPatch("203").meta("type", "snowball"));
        PatchObject trans = patch(new TestPatch("204").meta("type", "snowball").meta("translatable", "true"));
        // Expected order: the translatable snowball, then the snowball with no language, then the
        // one with language fr, then the non-snowball patch; the input is the reverse.
        assertEquals("204 203 202 201",
            ids(OPatchSessionHelper.sortForApplySnowballs(new PatchObject[] {single, lang, other, trans})));
    }

    @Test
    void dependentRollbackListFollowsPrereqsOverlaysAndPrereqBugs() throws Throwable {
        // All five patches are recorded in the home: 301 fixes bug 11, 302 needs 301, 303 overlays
        // 302, 304 needs bug 11, and 305 depends on nothing.
        home.record(new TestPatch("301").bugs("11").write(tmp.resolve("p")));
        home.record(new TestPatch("302").ids("prereqs", "prereq", "301").write(tmp.resolve("p")));
        home.record(new TestPatch("303").ids("overlays", "overlay", "302").write(tmp.resolve("p")));
        home.record(new TestPatch("304").ids("prereq_bugs", "bug", "11").write(tmp.resolve("p")));
        home.record(new TestPatch("305").write(tmp.resolve("p")));
        Set<String> got = new HashSet<String>();
        for (OneOffEntry e : OPatchSessionHelper.getCompleteDependentRollbackList(home.oh(), new String[] {"301"})) {
            got.add(e.getID());
        }
        // Compared as sets, so only membership counts: 305 must stay out and the order of the list
        // is not checked.
        assertEquals(new HashSet<String>(Arrays.asList("301", "302", "303", "304")), got);
        try {
            OPatchSessionHelper.getCompleteDependentRollbackList(home.oh(), new String[] {"999"});
            fail("a patch the home does not have got a rollback list");
        } catch (RuntimeException e) {
            // 999 is not installed
        }
    }

    @Test
    void sqlPropertyFileIsCreatedKeepsRecordedSidsAndLosesLocalOnes() {
        Properties p = new Properties();
        p.setProperty("RUNSQL", "true");
        p.setProperty("SID", "a,b");
        OPatchSessionHelper.setSqlPropertyToFile(p, home.oh(), "401_0");
        assertEquals("a,b", OPatchSessionHelper.getSqlPropertyFromFile(home.oh(), "401_0").getProperty("SID"));

        // A later write without SID leaves the recorded SIDs in place.
        Properties later = new Properties();
        later.setProperty("RUNSQL", "unknown");
        OPatchSessionHelper.setSqlPropertyToFile(later, home.oh(), "401_0");
        assertEquals("a,b", OPatchSessionHelper.getSqlPropertyFromFile(home.oh(), "401_0").getProperty("SID"));

        // With local node n1, removal drops a, which both the connect string and the file list,
        // and leaves b; c is not in the file.
        OPatchEnv.setOption("connectstring", "a,c:::n2");
        OPatchEnv.setOption("local_node", "n1");
        OPatchSessionHelper.removeSidFromSqlPropertyFile(home.oh(), "401_0");
        assertEquals("b", OPatchSessionHelper.getSqlPropertyFromFile(home.oh(), "401_0").getProperty("SID"));
    }

    @Test
    void onlinePropertyFileRecordsThisNodesSidsPerPatch() throws IOException {
        OPatchEnv.setOption("connectstring", "db1,db2:::n2");
        OPatchEnv.setOption("local_node", "n1");
        // Three records: two patches for n1 and 501 again for n2.
        OPatchSessionHelper.setOnlinePropertyToFile(home.oh(), "n1", "501");
        OPatchSessionHelper.setOnlinePropertyToFile(home.oh(), "n1", "502");
        OPatchSessionHelper.setOnlinePropertyToFile(home.oh(), "n2", "501");
        Properties p = OPatchSessionHelper.getOnlinePropertyFromFile(home.oh());
        // 501 is listed once although it was recorded twice.
        assertEquals("501,502", p.getProperty("PATCH_ID"));
        assertEquals("db2,db1", p.getProperty("501_ONLINE_SID"));

        PatchObject po = patch(new TestPatch("501").meta("online", "true"));
        // Rolling back the online patch 501 on n1 leaves db2 as its only SID.
        OPatchSessionHelper.removeOnlineRollbackSids(p, new PatchObject[] {po}, "n1", home.oh());
        assertEquals("db2", OPatchSessionHelper.getOnlinePropertyFromFile(home.oh()).getProperty("501_ONLINE_SID"));
    }

    @Test
    void runSqlScriptStartsEachLocalInstanceInThePatchsMode() throws IOException {
        // The sqlplus stub goes in the home's bin; dbs/initorcl.ora makes orcl an instance of this
        // home, while other has no such file.
        stub("sqlplus", home.path().resolve("bin"));
        home.file("dbs/initorcl.ora", "");
        Path sql = Files.writeString(tmp.resolve("fix.sql"), "select 1 from dual;\n");
        OPatchEnv.setOption("runsql", "");
        OPatchEnv.setOption("connectstring", "orcl,other:::n2");
        OPatchSessionHelper.runSqlScript(sql.toString(), true);
        // The files under dbs read back what the run left for orcl: the mode it was started in,
        // and the script it ran in that mode.
        assertEquals("upgrade", Files.readString(home.path().resolve("dbs/orcl.up")).trim());
        assertEquals("upgrade " + sql, Files.readString(home.path().resolve("dbs/sql_orcl.log")).trim());
        try {
            // A script path that does not exist fails with the execution message.
            OPatchSessionHelper.runSqlScript(tmp.resolve("missing.sql").toString(), true);
            fail("a missing script ran");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Failed to execute the sql script"), e.getMessage());
        }

        // An instance the home has no init file for fails with the startup message.
        OPatchEnv.setOption("connectstring", "nosuch");
        try {
            OPatchSessionHelper.runSqlScript(sql.toString(), false);
            fail("the script ran on an instance the home does not have");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Unable to startup the DB \"nosuch\""), e.getMessage());
        }
    }

    @Test
    void versionChecks() throws IOException {
        // Versions compare numerically: 9.1 is below 10.0 though it sorts higher as text; 1.5 is
        // above 1.25; 1.2.3 and 1.2.9 compare equal; a null left side counts as lower.
        assertEquals(-1, OPatchSessionHelper.isGreaterDecimal("9.1", "10.0"));
        assertEquals(1, OPatchSessionHelper.isGreaterDecimal("1.5", "1.25"));
        assertEquals(0, OPatchSessionHelper.isGreaterDecimal("1.2.3", "1.2.9"));
        assertEquals(-1, OPatchSessionHelper.isGreaterDecimal(null, "1.0"));

        PatchObject ok = patch(new TestPatch("601").meta("min_opatch_version", "12.2.0.1.5"));
        PatchObject newer = patch(new TestPatch("602").meta("min_opatch_version", "13.9.4"));
        // 12.2.0.1.5 is not above 12.2.0.1.40, since the last parts compare as 5 against 40.
        OPatchSessionHelper.checkMinOPatchVersions(new PatchObject[] {ok}, "12.2.0.1.40");
        try {
            OPatchSessionHelper.checkMinOPatchVersions(new PatchObject[] {ok, newer}, "12.2.0.1.40");
            fail("a patch needing a newer OPatch passed");
        } catch (RuntimeException e) {
            // The failure names only the patch that needs a newer OPatch, 602, not 601, which
            // passed.
            assertTrue(e.getMessage().contains("602") && !e.getMessage().contains("601"), e.getMessage());
        }
    }

    /** An executable script at file. */
    private static void script(Path file, String text) throws IOException {
        // Files.setPosixFilePermissions throws on file systems without POSIX attributes, so this
        // helper needs a POSIX platform.
        Files.createDirectories(file.getParent());
        Files.writeString(file, "#!/bin/sh\n" + text);
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    @Test
    void dbHomesSkipVerboseListingLinesWithoutAHome() throws IOException {
        Path crs = tmp.resolve("crs");
        // srvctl answers config with one name; the verbose listing has a line with a home, an
        // empty line and a line with only a name; any other arguments exit with 1.
        script(crs.resolve("bin/srvctl"), "case \"$*\" in\n  config) echo orcl ;;\n"
            + "  'config database -v') printf 'orcl /u01/db\\n\\nnohome\\n' ;;\n  *) exit 1 ;;\nesac\n");
        // Only the line carrying a home yields a result.
        assertArrayEquals(new String[] {"/u01/db"}, OPatchSessionHelper.getDBHomes(crs.toString()));
    }

    @Test
    void fmwLibrariesLoadWithoutAnOPatchClassPath() {
        String classPath = System.getProperty("java.class.path");
        try {
            // Expected to put biappspatch.jar at the end of java.class.path.
            OPatchSessionHelper.loadFMWRelatedLibFile();
            assertTrue(System.getProperty("java.class.path").endsWith("biappspatch.jar"));
        } finally {
            // The class path is restored and updateClassPath called on it even when the assertion
            // fails, so later tests keep the original path.
            System.setProperty("java.class.path", classPath);
            OPatchOOPHelper.updateClassPath();
        }
    }

    @Test
    void deleteRecurseDeletesOnlyUnderPatchStorage() throws IOException {
        Path outside = Files.createDirectories(tmp.resolve("keep/sub"));
        Files.writeString(outside.resolve("f"), "x");
        // A directory outside .patch_storage is left with its file in place.
        OPatchSessionHelper.deleteRecurse(tmp.resolve("keep").toString());
        assertTrue(Files.exists(outside.resolve("f")));

        Path inside = Files.createDirectories(home.path().resolve(".patch_storage/scratch/sub"));
        Files.writeString(inside.resolve("f"), "x");
        // A directory under the home's .patch_storage is removed with its subdirectory and file.
        OPatchSessionHelper.deleteRecurse(home.path().resolve(".patch_storage/scratch").toString());
        assertFalse(Files.exists(home.path().resolve(".patch_storage/scratch")));
    }

    @Test
    void checksumFileKeepsComputedChecksumsAndComputesTheRest() throws IOException {
        home.file("a.txt", "a").file("b.txt", "b");
        // a.txt carries the checksum abc and b.txt the value -1.
        PatchObject po = patch(new TestPatch("701").meta("checksums",
            "<file path=\"a.txt\" checksum=\"abc\"/><file path=\"b.txt\" checksum=\"-1\"/>"));
        Path xml = tmp.resolve("checksum.xml");
        OPatchSessionHelper.commitChecksumXML(xml.toString(), po, home.oh());
        String text = Files.readString(xml, StandardCharsets.UTF_8);
        assertTrue(text.contains("checksum=\"abc\""), text);
        // b.txt gets the checksum LsInventorySession computes from the home's b.txt, while abc is
        // kept as given.
        assertTrue(text.contains("checksum=\"" + LsInventorySession.getCheckSum(home.path().resolve("b.txt")) + "\""), text);
    }

    @Test
    void rollbackPrereqsStopWhenThePatchHasNoBackup() throws Throwable {
        // 801 is recorded with a copy of bin/x, then its directory under .patch_storage, named by
        // the cooked id, is deleted.
        PatchObject a = home.record(new TestPatch("801").copy("bin", "x", "new x").write(tmp.resolve("p")));
        Files.delete(home.path().resolve(".patch_storage").resolve(a.getCookedPatchID()));
        String message = rollbackPrereqsFailure(a).getMessage();
        assertTrue(message.contains("CheckRollbackable"), message);
        // The failed CheckRollbackable prereq leaves error code 43.
        assertEquals(43, OPatchStateManagerFactory.getInstance().getErrorCode());
    }

    @Test
    void rollbackSidCheckAsksBeforeLeavingOtherInstancesPatched() throws Throwable {
        PatchObject po = home.record(new TestPatch("851").meta("online", "true").write(tmp.resolve("p")));
        // The properties file records 851 as applied online to db1 and db9, while the connect
        // string names only db1, so db9 would stay patched.
        home.file(".patch_storage/OnlinePatch.properties", "PATCH_ID=851\n851_ONLINE_SID=db1,db9\n");
        OPatchEnv.setOption("connectstring", "db1");
        // Under silent the prereqs stop with the user-request message.
        OPatchEnv.setOption("silent", "");
        String message = rollbackPrereqsFailure(po).getMessage();
        assertTrue(message.contains("as per user request"), message);

        // force, added while silent stays set, lets the prereqs pass, and the SID subset is then
        // empty.
        OPatchEnv.setOption("force", "");
        OPatchSessionHelper.runRollbackPrereqs(home.oh(), new PatchObject[] {po});
        assertEquals("", OPatchEnv.getSIDSubsetValue());

        // With no connect string the SID check itself fails.
        OPatchEnv.setOption("connectstring", null);
        message = rollbackPrereqsFailure(po).getMessage();
        assertTrue(message.contains("CheckRollbackSid"), message);
    }

    /** The failure the rollback prereqs of the patch stop with. */
    private PrereqFailedException rollbackPrereqsFailure(PatchObject po) throws Exception {
        try {
            OPatchSessionHelper.runRollbackPrereqs(home.oh(), new PatchObject[] {po});
        } catch (PrereqFailedException e) {
            return e;
        }
        // fail throws, so this return only gives the compiler the value the method must return.
        return fail("the rollback prereqs of " + po.getPatchID() + " passed");
    }

    /** The failure the apply prereqs of the patches stop with. */
    private PrereqFailedException applyPrereqsFailure(PatchObject... pos) throws Exception {
        try {
            applyPrereqs(pos);
        } catch (PrereqFailedException e) {
            return e;
        }
        return fail("the apply prereqs passed");
    }

    private void applyPrereqs(PatchObject... pos) throws Exception {
        // Builds the two arrays runApplyPrereqs takes, index for index with the patches: each
        // one-off entry against the home and each patch location.
        OneOffEntry[] entries = new OneOffEntry[pos.length];
        String[] locs = new String[pos.length];
        for (int i = 0; i < pos.length; i++) {
            entries[i] = pos[i].toOneOffEntry(home.oh());
            locs[i] = pos[i].getPatchLocation();
        }
        OPatchSessionHelper.runApplyPrereqs(home.oh(), entries, pos, locs);
    }

    @Test
    void applyPrereqsCollectFailuresAndSetTheLastCode() throws Exception {
        home.file("lib/libx.so", "old");
        // The home already has lib/libx.so, and 901 alone passes.
        PatchObject plain = patch(new TestPatch("901").copy("lib", "libx.so", "new"));
        applyPrereqs(plain);

        // 902 requires 900, which neither the home nor the set has, so adding it beside the
        // passing 901 fails the dependents check with code 42.
        PatchObject needy = patch(new TestPatch("902").ids("prereqs", "prereq", "900").copy("lib", "liby.so", "y"));
        String message = applyPrereqsFailure(plain, needy).getMessage();
        assertTrue(message.contains("CheckPatchApplyDependents"), message);
        assertEquals(42, OPatchStateManagerFactory.getInstance().getErrorCode());
        // A required WLS prereq W1 also fails the dependents check.
        PatchObject wls = patch(new TestPatch("904").meta("wls_prereqs", "<wls_prereq id=\"W1\" required=\"true\"/>"));
        message = applyPrereqsFailure(wls).getMessage();
        assertTrue(message.contains("CheckPatchApplyDependents"), message);

        PatchObject tooNew = patch(new TestPatch("903").meta("min_opatch_version", "99.0"));
        try {
            // The initial prereqs stop a patch whose minimum OPatch version is 99.0 and leave
            // error code 31.
            OPatchSessionHelper.runInitialApplyPrereqs(home.oh(), new PatchObject[] {tooNew});
            fail("a patch needing a newer OPatch passed the initial prereqs");
        } catch (PrereqFailedException e) {
            // the minimum OPatch version check stops it
        }
        assertEquals(31, OPatchStateManagerFactory.getInstance().getErrorCode());
    }

    /** Waits, ten seconds at the most, until fuser sees a process holding the file. */
    private static void waitUntilHeld(String fuser, Path file) throws Exception {
        // Deadline ten seconds from now; fuser is run again every 20 ms until it exits with 0.
        long end = System.currentTimeMillis() + 10000;
        // Output is discarded so fuser never blocks on a full pipe; the same builder starts a new
        // process on each poll.
        ProcessBuilder pb = new ProcessBuilder(fuser, file.toString())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
        while (pb.start().waitFor() != 0) {
            if (System.currentTimeMillis() > end) {
                fail("no process holds " + file + " after ten seconds");
            }
            Thread.sleep(20);
        }
    }

    @Test
    void activeFilesCheckFindsFilesInUseOrFallsBackToTheServicesOfTheHome() throws Exception {
        PatchObject po = patch(new TestPatch("951").copy("bin", "tool", "new"));
        home.file("bin/tool", "old");
        // The fuser half only runs when findProgram returns something other than the bare name
        // fuser.
        String fuser = MergedPatchObject.findProgram("fuser");
        if (!fuser.equals("fuser")) {
            Path tool = home.path().resolve("bin/tool");
            // tail -f keeps the file open until destroyed, so fuser sees it held.
            Process user = new ProcessBuilder("tail", "-f", tool.toString()).start();
            try {
                waitUntilHeld(fuser, tool);
                String message = applyPrereqsFailure(po).getMessage();
                assertTrue(message.contains("CheckActiveFilesAndExecutables"), message);
            } finally {
                // Destroyed and waited for in finally, so the file is free for the passing run
                // after it and no process outlives the test.
                user.destroy();
                user.waitFor();
            }
            applyPrereqs(po);
        }

        // With PATH pointing at an empty directory no fuser is found, and the check falls back to
        // the cluster stack from the crsctl and getcrshome stubs: online fails with code 41,
        // offline passes.
        stub("crsctl", home.path().resolve("bin"));
        stub("getcrshome", home.path().resolve("srvm/admin"));
        home.file("bin/cluster.state", "stack crs online\n");
        OUIReplacer.setEnv("PATH", Files.createDirectories(tmp.resolve("nofuser")).toString());
        String message = applyPrereqsFailure(po).getMessage();
        assertTrue(message.contains("CheckActiveFilesAndExecutables"), message);
        assertEquals(41, OPatchStateManagerFactory.getInstance().getErrorCode());

        home.file("bin/cluster.state", "stack crs offline\n");
        applyPrereqs(po);
    }

    @Test
    void theServicesCheckTypesEachHomeByItsOwnDatabase() throws Exception {
        OUIReplacer.setEnv("PATH", Files.createDirectories(tmp.resolve("nofuser")).toString());
        PatchObject po = patch(new TestPatch("961").copy("bin", "tool", "new"));
        stub("srvctl", home.path().resolve("bin"));
        // A running restart database on this home fails the check.
        home.file("bin/cluster.state", "stack has online\ndatabase orcl " + home.oh() + " restart\nrunning orcl\n");
        assertTrue(applyPrereqsFailure(po).getMessage().contains("CheckActiveFilesAndExecutables"));

        // a later single-instance database is not taken for a running restart one
        home = new TestHome(tmp.resolve("home2"));
        stub("srvctl", home.path().resolve("bin"));
        // home2 has its own srvctl and a single-instance database, db2, and the check passes.
        home.file("bin/cluster.state", "stack crs online\ndatabase db2 " + home.oh() + " single\n");
        applyPrereqs(po);

        // the not-clustered message of any database name means restart mode
        home = new TestHome(tmp.resolve("home3"));
        script(home.path().resolve("bin/srvctl"), "case \"$1 $2\" in\n  'config database') echo 'sales " + home.oh()
            + "' ;;\n  'status instance') echo 'PRCD-1035 : Database sales is not a cluster database'; exit 1 ;;\n"
            + "  *) echo 'Database is running.' ;;\nesac\n");
        // srvctl reports sales as not clustered for status instance and as running for everything
        // else, and the check fails.
        assertTrue(applyPrereqsFailure(po).getMessage().contains("CheckActiveFilesAndExecutables"));

        // a RAC home's database name is the name alone
        home = new TestHome(tmp.resolve("home4"));
        stub("srvctl", home.path().resolve("bin"));
        home.file("bin/cluster.state", "stack crs online\ndatabase orcl " + home.oh() + " rac orcl1,orcl2\n");
        DBOperations db = new DBOperations();
        // orcl1 and orcl2 are the instances, while getDBName gives orcl.
        assertArrayEquals(new String[] {"orcl1", "orcl2"}, db.dbInstances(home.oh()));
        assertEquals("orcl", db.getDBName(home.oh()));
        home.file("bin/cluster.state", "stack crs online\ndatabase orcl " + home.oh() + " rac orcl1\n"
            + "database hr " + home.oh() + " rac hr1\n");
        // Two databases on one home give UNSUPPORTED as the name.
        assertEquals("UNSUPPORTED", new DBOperations().getDBName(home.oh()));
    }
}
