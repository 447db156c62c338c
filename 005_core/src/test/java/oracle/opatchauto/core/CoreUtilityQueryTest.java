/*
 * Runs the core utility's query command in a child JVM and reads back the binary result file named
 * by -result. The patchlevel test uses a test home with three recorded patches and expects exit
 * code 255 both for a home that does not exist and for a result path that cannot be written. The
 * patchmetadata test passes four locations in two comma-separated -patch_location options. It
 * checks one PatchResult per location, in that order, and the per-location values.
 */
package oracle.opatchauto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.TestHome;
import oracle.opatch.TestPatch;
import oracle.opatchauto.core.binary.OPatchBinarySessionResult;
import oracle.opatchauto.core.binary.PatchResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreUtilityQueryTest {

    /** Runs the core utility as its users start it; its output goes to tmp/out.txt. */
    private static int run(Path tmp, String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so the child sees the same classes
        // and test fixtures.
        List<String> cmd = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), OpatchAutoCoreUtility.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.resolve("out.txt").toFile())
                .start().waitFor();
    }

    /**
     * Fills a fresh result through readExternal from an ObjectInputStream, so the file must be
     * readable that way for the test to pass.
     */
    private static OPatchBinarySessionResult read(Path file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
            OPatchBinarySessionResult r = new OPatchBinarySessionResult();
            r.readExternal(in);
            return r;
        }
    }

    /**
     * Flattens each PatchResult to "RESULT ID", so one list comparison checks outcome, id and
     * order; an entry without an id gives a trailing space, as in "FAILED ".
     */
    private static List<String> results(OPatchBinarySessionResult r) {
        List<String> l = new ArrayList<String>();
        for (PatchResult pr : r.getPatchResults()) {
            l.add(pr.getResult() + " " + pr.getPatchID());
        }
        return l;
    }

    @Test
    void patchLevelWritesTheActivePatchesOfTheHome(@TempDir Path tmp) throws Throwable {
        TestHome home = new TestHome(tmp.resolve("oh"));
        home.record(new TestPatch("1001").meta("ru_version", "19.3.0.0.0").bugs("11").write(tmp));
        // 1001 is expected not to be active, so patch_ids is "1002,1003". ru_version is
        // 19.4.0.0.0: the loop keeps the last non-empty RU version in apply order, and 1003 gives
        // none.
        home.record(new TestPatch("1002").meta("ru_version", "19.4.0.0.0").bugs("11", "12").write(tmp), "1001");
        home.record(new TestPatch("1003").bugs("13").write(tmp));
        Path result = tmp.resolve("level.bin");

        assertEquals(0, run(tmp, "query", "patchlevel", "-oh", home.oh(), "-result", result.toString()));
        OPatchBinarySessionResult r = read(result);
        assertEquals(List.of("SUCCESSFUL 1002", "SUCCESSFUL 1003"), results(r));
        assertEquals("1002,1003", r.getValue("patch_ids"));
        assertEquals("19.4.0.0.0", r.getValue("ru_version"));

        // A home that is not a directory makes execute throw; the run exits 255 and the output
        // names the path in quotes.
        assertEquals(255, run(tmp, "query", "patchlevel", "-oh", tmp.resolve("nohome").toString(), "-result", result.toString()));
        assertTrue(Files.readString(tmp.resolve("out.txt")).contains("\"" + tmp.resolve("nohome") + "\" does not exist"));
        // a result file that cannot be written fails the run
        assertEquals(255, run(tmp, "query", "patchlevel", "-oh", home.oh(), "-result", tmp.resolve("no/level.bin").toString()));
    }

    @Test
    void patchMetadataWritesAnEntryPerLocation(@TempDir Path tmp) throws Exception {
        String one = new TestPatch("2001").meta("rhp", "true").meta("ru_version", "19.5.0.0.0").write(tmp).toString();
        Path composite = Files.createDirectory(tmp.resolve("composite"));
        // Both constituents are written into one composite directory, so that location reports the
        // ids "2002,2003".
        new TestPatch("2002").constituentOf("2000", "2003", "2002", "2003").write(composite);
        new TestPatch("2003").constituentOf("2000", "2003", "2002", "2003").meta("ojvm", "true").write(composite);
        String empty = Files.createDirectory(tmp.resolve("empty")).toString();
        String missing = tmp.resolve("missing").toString();
        Path result = tmp.resolve("meta.bin");

        // The two options give, in order, one, composite, missing and empty. Those come out
        // SUCCESSFUL, SUCCESSFUL, FAILED (not a directory) and SKIPPED (no patch).
        assertEquals(0, run(tmp, "query", "patchmetadata", "-patch_location", one + "," + composite,
                "-patch_location", missing + "," + empty, "-result", result.toString()));
        OPatchBinarySessionResult r = read(result);
        assertEquals(List.of("SUCCESSFUL 2001", "SUCCESSFUL 2002,2003", "FAILED ", "SKIPPED "), results(r));
        // A FAILED entry carries no id but keeps the location it was built for.
        assertEquals(missing, r.getPatchResults().get(2).getPatchLocn());
        assertEquals("ONE_OFF", r.getValue("type:" + one));
        assertEquals("true", r.getValue("rhp:" + one));
        assertEquals("19.5.0.0.0", r.getValue("ru_version:" + one));
        assertEquals("false", r.getValue("ojvm:" + one));
        assertEquals("COMPOSITE", r.getValue("type:" + composite));
        // A flag set only on constituent 2003 shows as true for the composite location as a whole,
        // while rhp stays false.
        assertEquals("true", r.getValue("ojvm:" + composite));
        assertEquals("false", r.getValue("rhp:" + composite));
    }
}
