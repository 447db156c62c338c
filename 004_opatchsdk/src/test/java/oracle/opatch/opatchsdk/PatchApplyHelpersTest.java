/*
 * Tests the apply-time helpers on patch directories written under a JUnit temporary directory. The
 * content-type helper is checked for the report text it builds for each patch. The GI-online
 * helper is checked for a yes or no across every patch of a directory, and for how empty, absent
 * and broken locations are treated.
 */
package oracle.opatch.opatchsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.TestPatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchApplyHelpersTest {

    @Test
    void contentTypeReportHasALinePairPerOneOffAndASkipLineForOtherModels(@TempDir Path tmp) throws Exception {
        Path dir = Files.createDirectory(tmp.resolve("patches"));
        Path p101 = new TestPatch("101").meta("content_type", "sql").copy("lib", "a.so", "a").write(dir);
        new TestPatch("102").meta("model", "snowball").copy("lib", "b.so", "b").write(dir);
        ContentTypeHelper helper = ContentTypeHelperFactory.getInstance();

        // Patch 101 sets content_type, so it gives its two-line pair; 102 sets only model, so it
        // gives the skip line instead.
        assertEquals("Checking patch 101:\nContent Type for Apply: sql\n"
                + "Patch 102 does not support this option and hence this check will be skipped\n",
                helper.getContentTypeForPatchApply(dir.toString()));
        // Passing one patch's own directory reports just that patch.
        assertEquals("Checking patch 101:\nContent Type for Apply: sql\n",
                helper.getContentTypeForPatchApply(p101.toString()));
        // A directory with no patch and a path that does not exist both give an empty report
        // rather than an exception.
        assertEquals("", helper.getContentTypeForPatchApply(Files.createDirectory(tmp.resolve("empty")).toString()));
        assertEquals("", helper.getContentTypeForPatchApply(tmp.resolve("missing").toString()));
    }

    @Test
    void giOnlineWhenAnyPatchOfTheDirectoryIsGIOnline(@TempDir Path tmp) throws Exception {
        Path composite = Files.createDirectory(tmp.resolve("composite"));
        // Both constituents are written into one composite directory; only 202 sets gi_online.
        new TestPatch("201").constituentOf("200", "202", "201", "202").copy("lib", "a.so", "a").write(composite);
        new TestPatch("202").constituentOf("200", "202", "201", "202").meta("gi_online", "true")
                .copy("lib", "a.so", "b").write(composite);
        Path plain = new TestPatch("203").copy("lib", "c.so", "c").write(tmp);
        GIOnlinePatchHelper helper = GIOnlinePatchHelperFactory.getInstance();

        // True through 202 alone, since 201 sets no gi_online.
        assertTrue(helper.isGIOnlinePatchForPatchApply(composite.toString()));
        assertFalse(helper.isGIOnlinePatchForPatchApply(plain.toString()));
        // A path that does not exist answers false, unlike the broken file below, which must
        // throw.
        assertFalse(helper.isGIOnlinePatchForPatchApply(tmp.resolve("missing").toString()));

        // A patch whose inventory.xml is broken is an error, not "no".
        Files.writeString(plain.resolve("etc/config/inventory.xml"), "<patch id=\"203\">");
        try {
            helper.isGIOnlinePatchForPatchApply(plain.toString());
            fail("a broken inventory.xml gave an answer");
        } catch (OPatchException e) {
            // the broken metadata is reported
        }
    }
}
