/*
 * Tests of deleting inactive, that is superseded, patches. One test goes through opatch napply
 * with -delete_inactive_patches; the others call InactivePatchesUtil in this JVM on homes built
 * with home.record, whose extra id arguments name the patches the new one supersedes. recorded
 * reduces comps.xml to a string such as "1001>1002 1002", so a single assert covers the whole
 * inventory. kept checks both the inventory folder and the patch storage folder of a patch. util
 * reopens the home by clearing the IPM read cache, and console captures what print and report runs
 * write.
 */
package oracle.opatch.opatchutil.cleanuphome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.FileTree;
import oracle.opatch.OPatchEnv;
import oracle.opatch.TestHome;
import oracle.opatch.TestPatch;
import oracle.opatch.ipm.IPM;

/**
 * Deleting inactive patches: after opatch napply (a separate JVM through OPatch.main), and the
 * rules of InactivePatchesUtil (chain order, patches kept, overlays kept) on homes recorded as
 * apply leaves them.
 */
public class InactivePatchesUtilTest {

    /**
     * A fresh directory for each test holds the home and the written patches.
     */
    @TempDir
    Path tmp;

    private static TestPatch patch(String id, String... bugs) {
        // Every patch built here copies lib/x.so with content naming its id, so whichever patch is
        // active decides the file's text.
        return new TestPatch(id).bugs(bugs).copy("lib", "x.so", "x of " + id);
    }

    private static String comps(TestHome home) throws IOException {
        return Files.readString(home.path().resolve("inventory/ContentsXML/comps.xml"));
    }

    /** The recorded patches in comps.xml order, each with the patch that supersedes it ("" when active). */
    private static String recorded(TestHome home) throws IOException {
        // Matches each self-closing oneoff element and captures its id. The superseded_by id is
        // captured only when that attribute comes last before "/>", because the lazy [^>]*?
        // otherwise consumes it. For example <oneoff id="1001" superseded_by="1002"/> yields
        // "1001>1002".
        Matcher m = Pattern.compile("<oneoff id=\"(\\d+)\"[^>]*?(?: superseded_by=\"(\\d+)\")?/>").matcher(comps(home));
        List<String> entries = new ArrayList<String>();
        while (m.find()) {
            entries.add(m.group(1) + (m.group(2) == null ? "" : ">" + m.group(2)));
        }
        // Entries keep comps.xml order, so the expected strings list patches in the order the
        // inventory stores them.
        return String.join(" ", entries);
    }

    /** Whether the inventory folder and the patch storage of the patch are still in the home. */
    private static boolean kept(TestHome home, String id) {
        // Both folders must exist: the inventory folder inventory/oneoffs/<id> and the storage
        // folder .patch_storage/<id>_0.
        return Files.isDirectory(home.path().resolve("inventory/oneoffs/" + id))
            && Files.isDirectory(home.path().resolve(".patch_storage/" + id + "_0"));
    }

    /** Every file of the home outside cfgtoollogs, with its content. */
    private static Map<String, String> snapshot(TestHome home) throws IOException {
        Map<String, String> files = new TreeMap<String, String>();
        for (Path f : FileTree.list(home.path())) {
            String rel = home.path().relativize(f).toString();
            // Only logs are skipped, so a report run is proven to leave the inventory and the
            // patch storage unchanged as well.
            if (!rel.startsWith("cfgtoollogs")) {
                files.put(rel, Files.isDirectory(f) ? "<dir>" : Files.readString(f, StandardCharsets.ISO_8859_1));
            }
        }
        return files;
    }

    /** A new InactivePatchesUtil over the home, as a new session opens it. */
    private static InactivePatchesUtil util(TestHome home) {
        // Without destroying the read services the new util would read the cached inventory. A
        // second deletePatches in the same test would then see patches already deleted.
        OPatchEnv.setOption("oh", home.oh());
        IPM.INSTANCE.getReadServices().destroy();
        return new InactivePatchesUtil();
    }

    /** Runs the action and returns what it printed on the console. */
    private static String console(Runnable action) {
        // System.out is swapped for a buffer and restored in finally, even when the action throws.
        // Both sides use UTF-8, so the captured text decodes as it was written.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private String opatch(TestHome home, String... args) throws Exception {
        TestHome.Run r = home.opatch(Map.of(), args);
        // Every run in these tests must succeed, so the exit status is asserted here and only the
        // output is returned.
        assertEquals(0, r.status, r.out);
        return r.out;
    }

    @Test
    public void napplyDeletesTheInactivePatchesAfterTheApplyWhenDeletingByDefaultIsSet() throws Throwable {
        TestHome home = new TestHome(tmp.resolve("home")).property("PATCHING_MODEL", "overlay")
            .file("lib/x.so", "orig").ouiVersion("12.2.1.0.0");
        Path dir = tmp.resolve("patches");
        // 1001 is recorded, then 1002 is recorded as superseding it.
        home.record(patch("1001", "1").write(dir));
        home.record(patch("1002", "1", "2").write(dir), "1001");
        patch("1003", "1", "2", "3").write(dir);
        patch("1004", "1", "2", "3", "4").write(dir);

        // 1003's bugs are a superset of 1002's, so this apply supersedes 1002 and gives a chain of
        // three.
        opatch(home, "napply", dir.toString(), "-id", "1003");
        assertEquals("1001>1002 1002>1003 1003", recorded(home));

        opatch(home, "napply", dir.toString(), "-id", "1004", "-delete_inactive_patches");
        // 1001 and 1002 are removed from the inventory and from patch storage, while 1003, the
        // newest inactive patch, is kept.
        assertEquals("1003>1004 1004", recorded(home));
        assertFalse(Files.exists(home.path().resolve("inventory/oneoffs/1001")));
        assertFalse(Files.exists(home.path().resolve(".patch_storage/1002_0")));
        assertTrue(kept(home, "1003"));
    }

    @Test
    public void printListsTheChainsAndAReportChangesNothing() throws Throwable {
        TestHome home = new TestHome(tmp.resolve("home")).property("PATCHING_MODEL", "overlay");
        // The chain runs 1001 to 1002 to 1003. 2001 overlays 1001 and is superseded by 1002.
        home.record(patch("1001", "1").meta("description", "RU 1").write(tmp));
        home.record(new TestPatch("2001").bugs("5").ids("overlays", "overlay", "1001").write(tmp));
        home.record(patch("1002", "1", "2", "5").write(tmp), "1001", "2001");
        home.record(patch("1003", "1", "2", "3", "5").write(tmp), "1002");
        Map<String, String> before = snapshot(home);

        String list = console(new Runnable() {
            public void run() {
                util(home).print();
            }
        });
        assertTrue(list.contains("***** There are 2 inactive RU patches in chain 1"), list);
        int ru1 = list.indexOf("-Inactive RU/BP 1001:RU 1, installed on: ");
        // 1002 has no description, so nothing follows its colon; 1001 shows "RU 1" from its
        // metadata.
        int ru2 = list.indexOf("-Inactive RU/BP 1002:, installed on: ");
        int active = list.indexOf("-Active RU/BP 1003:, installed on: ");
        // The chain is listed oldest first, ending with the active patch.
        assertTrue(ru1 >= 0 && ru1 < ru2 && ru2 < active, list);
        assertTrue(list.contains("with overlays: 2001"), list);

        // The anonymous Runnable cannot assign a local, so it writes the return value into this
        // one-element array.
        String[] rc = new String[1];
        String plan = console(new Runnable() {
            public void run() {
                // Passing true as the first argument gives a report: it prints a plan and deletes
                // nothing.
                rc[0] = String.valueOf(util(home).deletePatches(true, false));
            }
        });
        assertEquals("0", rc[0]);
        // The plan deletes the oldest inactive patch and keeps 1002, the newest inactive one.
        assertTrue(plan.contains("-To be deleted inactive RU/BP 1001:RU 1"), plan);
        assertTrue(plan.contains("-To be retained inactive RU/BP 1002"), plan);
        assertTrue(plan.contains("No actual deletion happened"), plan);
        assertEquals(before, snapshot(home));
    }

    @Test
    public void deletesTheOldestInactivePatchesWithTheOverlaysNoKeptPatchNeeds() throws Throwable {
        TestHome home = new TestHome(tmp.resolve("home")).property("PATCHING_MODEL", "overlay");
        // applied in the order 1003, 1001, 1002: the chain follows the apply dates, not the ids
        home.record(patch("1003", "1").write(tmp));
        home.record(new TestPatch("2001").bugs("5").ids("overlays", "overlay", "1003").write(tmp));
        home.record(new TestPatch("2002").bugs("6").ids("overlays", "overlay", "1003", "1001").write(tmp));
        home.record(patch("1001", "1", "2", "5").write(tmp), "1003", "2001");
        home.record(patch("1002", "1", "2", "3", "5", "6").write(tmp), "1001", "2002");

        assertEquals(0, util(home).deletePatches(false, false));
        // 1003 and its overlay 2001, which overlays only 1003, are deleted. 2002 is kept because
        // it also overlays 1001, and 1001 is the inactive patch that is retained.
        assertEquals("2002>1002 1001>1002 1002", recorded(home));
        assertFalse(Files.exists(home.path().resolve("inventory/oneoffs/1003")));
        assertFalse(Files.exists(home.path().resolve(".patch_storage/1003_0")));
        assertFalse(Files.exists(home.path().resolve("inventory/oneoffs/2001")));
        assertTrue(kept(home, "2002") && kept(home, "1001") && kept(home, "1002"));
    }

    @Test
    public void keepsAnActiveOverlayOfADeletedPatch() throws Throwable {
        TestHome home = new TestHome(tmp.resolve("home")).property("PATCHING_MODEL", "overlay");
        home.record(patch("1001", "1").write(tmp));
        home.record(new TestPatch("2001").bugs("5").ids("overlays", "overlay", "1001").write(tmp));
        home.record(patch("1002", "1", "2").write(tmp), "1001");
        home.record(patch("1003", "1", "2", "3").write(tmp), "1002");

        assertEquals(0, util(home).deletePatches(false, false));
        // 2001 overlays the deleted 1001 but was never superseded, so it stays active and is kept;
        // 1001 alone goes.
        assertEquals("2001 1002>1003 1003", recorded(home));
        assertTrue(kept(home, "2001"));
    }

    @Test
    public void keepsAsManyInactivePatchesAsTheHomesConfigSays() throws Throwable {
        TestHome home = new TestHome(tmp.resolve("home")).property("PATCHING_MODEL", "overlay");
        home.record(patch("1001", "1").write(tmp));
        home.record(patch("1002", "1", "2").write(tmp), "1001");
        home.record(patch("1003", "1", "2", "3").write(tmp), "1002");
        home.record(patch("1004", "1", "2", "3", "4").write(tmp), "1003");
        Path config = home.path().resolve("OPatch/config/opatch.properties");
        Files.createDirectories(config.getParent());

        // A retain count of 0 and the non-numeric "two" both make deletePatches return 1. The next
        // assert shows all four patches are still recorded after those runs.
        Files.writeString(config, "RETAIN_INACTIVE_PATCHES=0\n");
        assertEquals(1, util(home).deletePatches(false, false));
        Files.writeString(config, "RETAIN_INACTIVE_PATCHES=two\n");
        assertEquals(1, util(home).deletePatches(false, false));
        assertEquals("1001>1002 1002>1003 1003>1004 1004", recorded(home));

        // With 2 retained, only 1001 goes, keeping 1002 and 1003. A second run finds nothing
        // beyond the retained two and returns 1.
        Files.writeString(config, "RETAIN_INACTIVE_PATCHES=2\n");
        assertEquals(0, util(home).deletePatches(false, false));
        assertEquals("1002>1003 1003>1004 1004", recorded(home));
        assertEquals(1, util(home).deletePatches(false, false));
        assertTrue(kept(home, "1002") && kept(home, "1003"));
    }
}
