package oracle.opatch.opatchsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.opatch.TestHome;
import oracle.opatch.TestPatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchRollbackHelpersTest {

    @Test
    void rollbackFormsDecideFromThePatchesAsTheHomeRecordsThem(@TempDir Path tmp) throws Throwable {
        TestHome home = new TestHome(tmp.resolve("oh"));
        Path composite = Files.createDirectories(tmp.resolve("composite"));
        home.record(new TestPatch("301").constituentOf("300", "302", "301", "302").meta("content_type", "sql")
                .copy("lib", "libjox.so", "x").write(composite));
        home.record(new TestPatch("302").constituentOf("300", "302", "301", "302").meta("rhp", "true")
                .meta("ru_version", "19.5.0.0.0").meta("two_stage_rolling", "true").meta("ojvm", "true")
                .meta("gi_online", "true").write(composite));
        home.record(new TestPatch("303").copy("lib", "libjox.so", "y").write(tmp));
        String oh = home.oh();
        OJVMHelper ojvm = OJVMHelperFactory.getInstance();

        // 301 stands for its composite, whose constituent 302 carries the flags.
        assertTrue(RHPHelperFactory.getInstance().isRHPPatchForPatchRollback(oh, "301"));
        assertEquals("19.5.0.0.0", RUHelperFactory.getInstance().getRUVersionForPatchRollback(oh, "301"));
        assertTrue(TwoStageRPHelperFactory.getInstance().isTwoStageRollingPatchForPatchRollback(oh, "301"));
        assertTrue(ojvm.isOJVMPatchForPatchRollback(oh, "301"));
        assertTrue(GIOnlinePatchHelperFactory.getInstance().isGIOnlinePatchForPatchRollback(oh, "301"));
        assertEquals("sql", ContentTypeHelperFactory.getInstance().getContentTypeForPatchRollback(oh, "301"));
        assertEquals(List.of(home.path().resolve("lib/libjox.so").toString()),
                ojvm.getFileLocationForPatchRollback(oh, "libjox.so", "301"));

        // A plain patch has none of the flags; a patch the home does not record gives no answer.
        assertFalse(RHPHelperFactory.getInstance().isRHPPatchForPatchRollback(oh, "303"));
        assertEquals("", RUHelperFactory.getInstance().getRUVersionForPatchRollback(oh, "303"));
        assertFalse(ojvm.isOJVMPatchForPatchRollback(oh, "999"));
        assertEquals(List.of(), ojvm.getFileLocationForPatchRollback(oh, "libjox.so", "999"));
    }
}
