/*
 * Runs the deleteInactivePatches command in a child JVM against a test overlay home with three
 * patches recorded. It then checks the console lines, the log file under the given log directory,
 * and what is left in comps.xml, the oneoffs inventory and patch storage. A second run on the same
 * home must exit 0 and report that nothing is eligible.
 */
package oracle.opatchauto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.opatch.TestHome;
import oracle.opatch.TestPatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreUtilityDeleteInactiveTest {

    /** Runs "OpatchAutoCoreUtility deleteInactivePatches home ptr logDir" as its users start it; output to tmp/out.txt. */
    private static int run(Path tmp, String home, String ptr, String logDir) throws Exception {
        // Starts the JVM that runs this test, with its class path, so the child loads the same
        // classes.
        List<String> cmd = List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), OpatchAutoCoreUtility.class.getName(),
                "deleteInactivePatches", home, ptr, logDir);
        // The child's standard output and error go to out.txt, which is overwritten on each run,
        // so the second run's checks see only its own output.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.resolve("out.txt").toFile())
                .start().waitFor();
    }

    @Test
    void deletesTheInactivePatchesBeyondTheOneKept(@TempDir Path tmp) throws Throwable {
        TestHome home = new TestHome(tmp.resolve("oh")).property("PATCHING_MODEL", "overlay");
        home.record(new TestPatch("1001").bugs("1").write(tmp));
        // The expected outcome is that only 1001 is deleted and that 1002 and 1003 stay in
        // comps.xml, so one inactive patch survives the deletion.
        home.record(new TestPatch("1002").bugs("1", "2").write(tmp), "1001");
        home.record(new TestPatch("1003").bugs("1", "2", "3").write(tmp), "1002");
        String ptr = tmp.resolve("oraInst.loc").toString();
        Path logs = tmp.resolve("logs");

        assertEquals(0, run(tmp, home.oh(), ptr, logs.toString()));
        String out = Files.readString(tmp.resolve("out.txt"));
        // The expected lines end in a newline, so nothing may follow the home path or pointer on
        // those lines.
        assertTrue(out.contains("Deleting inactive patches on home " + home.oh() + "\n"), out);
        assertTrue(out.contains("Inventory pointer being used is  " + ptr + "\n"), out);
        Matcher log = Pattern.compile("Log file for the operation is : (.*)\n").matcher(out);
        assertTrue(log.find(), out);
        // The log file must lie under the third argument plus opatchauto/core, and it must name
        // the deleted patch.
        assertTrue(log.group(1).startsWith(logs.resolve("opatchauto/core").toString()), out);
        assertTrue(Files.readString(Paths.get(log.group(1))).contains("Deleted RU/BP patch: 1001"));
        assertTrue(out.contains("The inactive patches of the Oracle home " + home.oh() + " were deleted successfully."), out);
        String comps = Files.readString(home.path().resolve("inventory/ContentsXML/comps.xml"));
        assertFalse(comps.contains("\"1001\""), comps);
        assertTrue(comps.contains("<oneoff id=\"1002\"") && comps.contains("<oneoff id=\"1003\""), comps);
        assertFalse(Files.exists(home.path().resolve("inventory/oneoffs/1001")));
        assertFalse(Files.exists(home.path().resolve(".patch_storage/1001_0")));

        // Rerunning after the deletion is not an error: exit code 0 with the no-eligible message.
        assertEquals(0, run(tmp, home.oh(), ptr, logs.toString()));
        out = Files.readString(tmp.resolve("out.txt"));
        assertTrue(out.contains("No inactive patch of the Oracle home " + home.oh() + " is eligible for deletion."), out);
    }
}
