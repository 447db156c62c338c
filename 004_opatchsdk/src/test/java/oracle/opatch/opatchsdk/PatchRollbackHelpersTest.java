/*
 * Tests the rollback helpers on an applied patch that is a constituent of a composite. Both
 * constituents are recorded in a test home, and the RHP and RU answers for 301 come from what 302
 * declares.
 */
package oracle.opatch.opatchsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.TestHome;
import oracle.opatch.TestPatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchRollbackHelpersTest {

    @Test
    void anAppliedConstituentStandsForItsComposite(@TempDir Path tmp) throws Throwable {
        TestHome home = new TestHome(tmp.resolve("oh"));
        Path composite = Files.createDirectories(tmp.resolve("composite"));
        home.record(new TestPatch("301").constituentOf("300", "302", "301", "302").write(composite));
        home.record(new TestPatch("302").constituentOf("300", "302", "301", "302").meta("rhp", "true")
                .meta("ru_version", "19.5.0.0.0").write(composite));

        // 301 has no flag of its own: its composite's constituent 302 carries them.
        assertTrue(RHPHelperFactory.getInstance().isRHPPatchForPatchRollback(home.oh(), "301"));
        // 301 declares no RU version, so 302's value is returned.
        assertEquals("19.5.0.0.0", RUHelperFactory.getInstance().getRUVersionForPatchRollback(home.oh(), "301"));
    }
}
