/*
 * Records one constituent of a two-patch composite and a one-off in a test home. It then checks
 * how OPatchAutoBinaryUtil lists patches from the home and from patch locations. It also checks
 * how each SessionPatches probe answers for apply, from a patch location, and for rollback, from
 * the home by patch id.
 */
package oracle.opatchauto.core.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.OPatchEnv;
import oracle.opatch.TestHome;
import oracle.opatch.TestPatch;
import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomePatchListsTest {

    /**
     * Keeps list order, so the assertions check order as well as membership.
     */
    private static List<String> ids(List<OPatchPatch> patches) {
        List<String> ids = new ArrayList<String>();
        for (OPatchPatch p : patches) {
            ids.add(p.getPatchId());
        }
        return ids;
    }

    /**
     * Copies into a new ArrayList so the list passed on is mutable and of that exact type.
     */
    private static ArrayList<OPatchPatchInfo> info(String location, String id) {
        return new ArrayList<OPatchPatchInfo>(List.of(new OPatchPatchInfo(location, id)));
    }

    @Test
    void patchListsAndProbesAgainstAHomeWhereThePatchesAreRecorded(@TempDir Path tmp) throws Throwable {
        TestHome home = new TestHome(tmp.resolve("oh"));
        String oh = home.oh();
        Path composite = Files.createDirectory(tmp.resolve("composite"));
        Path c401 = new TestPatch("401").constituentOf("400", "402", "401", "402").write(composite);
        new TestPatch("402").constituentOf("400", "402", "401", "402").write(composite);
        // 403 sets every feature flag and copies libjox.so under jdk/lib, so every apply and
        // rollback probe below is expected to answer yes for it.
        String p403 = new TestPatch("403").meta("rhp", "true").meta("ru_version", "19.6.0.0.0")
                .meta("two_stage_rolling", "true").meta("ojvm", "true").meta("gi_online", "true")
                .copy("jdk/lib", "libjox.so", "x").write(tmp).toString();
        // Only 401 of the composite is recorded, and 402 stays unapplied; the apply and rollback
        // lists below depend on this split.
        home.record(c401);
        home.record(Path.of(p403));

        // The home lists 401 then 403, in recording order. The next assertion expects the OPatch
        // environment's home to be oh after this call.
        assertEquals(Arrays.asList("401", "403"), ids(Arrays.asList(OPatchAutoBinaryUtil.getPatchListFromHome(oh, null))));
        assertEquals(oh, OPatchEnv.getOracleHome());
        OPatchTarget target = new OPatchTarget(OPatchContext.getInstance(oh, null));
        // getAllPatchIds gives every constituent of the composite, whether applied or not.
        assertEquals(Arrays.asList("401", "402"), OPatchAutoBinaryUtil.getAllPatchIds(composite.toString(), true));
        assertEquals(Arrays.asList("403"), OPatchAutoBinaryUtil.getAllPatchIds(p403, false));
        // For apply, the composite yields only 402, the constituent not yet in the home. For
        // rollback it yields only 401, the one that is.
        assertEquals(Arrays.asList("402"), ids(OPatchAutoBinaryUtil.getPatchListFromPatchLocnForApply(target, composite.toString(), true)));
        assertEquals(Arrays.asList("403"), ids(OPatchAutoBinaryUtil.getPatchListFromPatchLocnForApply(target, p403, false)));
        assertEquals(Arrays.asList("401"), ids(OPatchAutoBinaryUtil.getPatchListFromPatchLocnForRollback(target, composite.toString(), true)));

        // the probes, for apply (patch location) and for rollback (id in the home)
        assertTrue(SessionPatches.isRHPPatchForApply(p403) && SessionPatches.isRHPPatchForRollback(oh, "403"));
        assertEquals("19.6.0.0.0", SessionPatches.getRUVersionForApply(p403));
        assertEquals("19.6.0.0.0", SessionPatches.getRUVersionForRollback(oh, "403"));
        assertTrue(SessionPatches.isTwoStageRPForApply(p403) && SessionPatches.isTwoStageRPForRollback(oh, "403"));
        assertTrue(SessionPatches.isTomcatPatchForApply(p403) && SessionPatches.isTomcatPatchForRollback(oh, "403"));
        assertTrue(SessionPatches.isJDKPatchForApply(p403) && SessionPatches.isJDKPatchForRollback(oh, "403", p403));
        // The OJVM lookup returns the patch location both without an id and with id 403 and both
        // flags set.
        assertEquals(p403, SessionPatches.getOJVMPatchPathOrID(oh, false, false, null, p403, null, info(p403, null)));
        assertEquals(p403, SessionPatches.getOJVMPatchPathOrID(oh, true, true, "403", p403, null, info(p403, "403")));
        // For apply, a file is found under <patch>/files/<copy path>. For rollback it is found
        // under the home at the same copy path, jdk/lib/libjox.so.
        assertEquals(Path.of(p403, "files/jdk/lib/libjox.so").toString(), SessionPatches.getFileLocationForPatchApply(p403, "libjox.so"));
        assertEquals(home.path().resolve("jdk/lib/libjox.so").toString(), SessionPatches.getFileLocationForPatchRollback(oh, "libjox.so", "403"));
        // 401 sets no flags and 402 is not in the home, so these rollback probes give false and an
        // empty RU version.
        assertFalse(SessionPatches.isRHPPatchForRollback(oh, "401") || SessionPatches.isTwoStageRPForRollback(oh, "401"));
        assertEquals("", SessionPatches.getRUVersionForRollback(oh, "402"));
    }
}
