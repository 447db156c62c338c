/*
 * Runs XMLConverter's main in a child JVM whose working folder holds a patch written by TestPatch,
 * and checks that it prints each action element of every component in turn. The expected output
 * shows attributes sorted by name and the entity in target left escaped.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLConverterTest {

    /** The harness reads its patch from a fixed name, which on Unix is relative to the working folder. */
    @Test
    void harnessPrintsRawActionsOfEachComponent(@TempDir Path work) throws Exception {
        // The folder name used below holds backslashes, which are plain file name characters only
        // where the separator is '/'.
        assumeFalse(File.separatorChar == '\\');
        Path patch = new TestPatch("1313986")
                .copy("lib", "libx.so", "new lib")
                .archive("lib", "libserver.a", "kcb.o", "obj")
                .component("oracle.ldap")
                .action("<make path=\"ldap/lib\" file=\"ins_ldap.mk\" target=\"a&amp;b\"/>")
                .write(work);
        // Renames the patch to the one relative name the harness opens, so it resolves inside
        // work.
        Files.move(patch, work.resolve("U:\\OPatch\\Code\\Rewrite\\Patches\\1313986_test"));

        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), XMLConverter.class.getName())
                .directory(work.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read to its end before waiting, so the child cannot block on a full pipe.
        p.waitFor();

        // oracle.rdbms actions come first, in the order they were added, then the oracle.ldap make
        // action.
        assertEquals("<copy name=\"libx.so\" path=\"lib\"/>\n"
                + "<archive name=\"libserver.a\" object=\"kcb.o\" path=\"lib\"/>\n"
                + "<make file=\"ins_ldap.mk\" path=\"ldap/lib\" target=\"a&amp;b\"/>\n", out);
    }
}
