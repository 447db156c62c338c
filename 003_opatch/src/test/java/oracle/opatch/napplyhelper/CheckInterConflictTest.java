/*
 * Runs CheckInterConflict and CheckIntraConflict on NApplyData filled the way NApply fills it
 * before its inter check. Installed patches are recorded into dir/oh and incoming ones are written
 * to dir/incoming. The tests check which incoming patches can go and which installed ones roll
 * back, are not needed, are worse or need a merge. They also check the conflict type matrix, and
 * how force_conflict, skip_subset and skip_duplicate change those lists. Overlay homes instead map
 * a superseded patch to the patch that makes it inactive. The options are global in OPatchEnv, so
 * reset clears them after every test.
 */
package oracle.opatch.napplyhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;
import oracle.opatch.PrereqFailedException;
import oracle.opatch.TestHome;
import oracle.opatch.TestPatch;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.ConflictMatrixOutput.ConflictType;
import oracle.opatch.opatchprereq.PrereqResult.ExecuteStatus;

/** The conflict outcomes CheckInterConflict hands to NApply for patches against a home. */
class CheckInterConflictTest {

    /**
     * JUnit gives each test a new directory, so each test's home at dir/oh starts empty.
     */
    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        // These options live in OPatchEnv for the whole JVM. Without this reset, a skip or force
        // option set in one test would change the outcome of the next.
        for (String option : new String[] {"oh", "force_conflict", "skip_subset", "skip_duplicate"}) {
            OPatchEnv.setOption(option, null);
        }
    }

    private TestHome home(String model, TestPatch... installed) throws Throwable {
        TestHome home = new TestHome(dir.resolve("oh"));
        // A null model leaves PATCHING_MODEL unset, so the home keeps its default model.
        if (model != null) {
            home.property("PATCHING_MODEL", model);
        }
        OPatchEnv.setOption("oh", home.oh());
        for (TestPatch tp : installed) {
            home.record(tp.write(dir.resolve("installed")));
        }
        return home;
    }

    /** NApplyData as NApply has it before the inter check. */
    private NApplyData data(TestHome home, TestPatch... incoming) throws Exception {
        NApplyData data = new NApplyData();
        // The model code read from the home is what lets the overlay test take the inactivation
        // path instead of the rollback path.
        data.setModelCode(PatchingModel.returnModelCode(home.oh()));
        OneOffEntry[] entries = new OneOffEntry[incoming.length];
        for (int i = 0; i < incoming.length; i++) {
            // Each incoming patch is written under dir/incoming and turned into a OneOffEntry
            // against this home. The array keeps the argument order that the matrix indices rely
            // on.
            entries[i] = PatchObject.getInstance(incoming[i].write(dir.resolve("incoming")).toString()).toOneOffEntry(home.oh());
        }
        data.setPatchesToApply(entries);
        return data;
    }

    private static List<String> ids(OneOffEntry[] entries) {
        List<String> ids = new ArrayList<String>();
        for (OneOffEntry e : entries) {
            ids.add(e.getID());
        }
        return ids;
    }

    @Test
    void outcomesForPatchesThatCanGoSupersedeConflictOrAreSuperseded() throws Throwable {
        // Installed 501 fixes bug 1, 502 fixes bugs 5 and 6, and 503 fixes bugs 7 and 8. Incoming
        // 601 adds a new bug, 602 (bugs 1 and 2) covers 501, 603 (bug 5) is covered by 502, and
        // 604 (bugs 8 and 9) only partly overlaps 503.
        TestHome home = home(null,
                new TestPatch("501").bugs("1").copy("lib", "a.so", "old"),
                new TestPatch("502").bugs("5", "6").copy("lib", "b.so", "old"),
                new TestPatch("503").bugs("7", "8").copy("lib", "c.so", "old"));
        NApplyData data = data(home,
                new TestPatch("601").bugs("10").copy("lib", "n.so", "new"),
                new TestPatch("602").bugs("1", "2").copy("lib", "a.so", "new"),
                new TestPatch("603").bugs("5").copy("lib", "b.so", "new"),
                new TestPatch("604").bugs("8", "9").copy("lib", "d.so", "new"));
        CheckInterConflict inter = new CheckInterConflict(data);
        OPatchEnv.setForceConflict(false);
        inter.getAllRes(home.oh(), data);

        ConflictMatrixOutput out = data.getInterOutput();
        // The check fails because of 603 and the 604 and 503 overlap. Even so, all four incoming
        // patches are listed as able to go, and 501 is listed for rollback.
        assertEquals(ExecuteStatus.FAILED, out.getResult());
        assertEquals(Arrays.asList("601", "602", "603", "604"), ids(out.getListOfPatchesThatCanGoNow()));
        assertEquals(Arrays.asList("501"), ids(data.getRollbackPatches().getAllElements()));
        assertEquals(Arrays.asList("501"), ids(out.getListOfPatchesNotNeeded()));
        assertEquals(Arrays.asList("603"), out.getListOfWorsePatches());
        // The merge list holds the incoming patch first and then the installed patch it partly
        // overlaps.
        assertEquals(Arrays.asList("604", "503"), ids(out.getListOfPatchesToBeMerged()));
        // Rows index the incoming patches and columns index the installed ones. (1,0) is 602
        // against 501, a superset. (2,1) is 603 against 502, a subset. (3,2) is 604 against 503, a
        // conflict. (0,0) is 601 against 501, no relation.
        assertEquals(ConflictType.BUG_SUPERSET, out.getConflictType(1, 0));
        assertEquals(ConflictType.BUG_SUBSET, out.getConflictType(2, 1));
        assertEquals(ConflictType.BUG_CONFLICT, out.getConflictType(3, 2));
        assertEquals(ConflictType.NONE, out.getConflictType(0, 0));
        assertTrue(data.getCanGoFlag() && data.getRollbackFlag() && data.getMergedFlag() && data.getNotNeedFlag());
        try {
            // processFailMessage must throw PrereqFailedException when the inter output failed.
            ConflictReporter.processFailMessage(data);
            fail("the conflicts were not reported as a failure");
        } catch (PrereqFailedException e) {
            // napply stops on the conflict
        }

        // the user's -force_conflict rolls back the conflicting patch; -skip_subset leaves 603 out
        OPatchEnv.setForceConflict(true);
        OPatchEnv.setOption("skip_subset", "");
        // With force, 503 joins the rollback list beside 501. skip_subset removes 603 from the
        // can-go list, so the check passes.
        assertTrue(inter.doInterCheck(home.oh(), data));
        assertEquals(ExecuteStatus.PASSED, data.getInterOutput().getResult());
        assertEquals(Arrays.asList("601", "602", "604"), ids(data.getCanGoPatches().getAllElements()));
        assertEquals(Arrays.asList("501", "503"), ids(data.getRollbackPatches().getAllElements()));
    }

    @Test
    void anInstalledPatchGivenAgainIsAppliedAgainUnlessSkipDuplicate() throws Throwable {
        // Patch 901 is installed and given again with the same bug and file, next to the new patch
        // 902.
        TestHome home = home(null, new TestPatch("901").bugs("1").copy("lib", "a.so", "old"));
        NApplyData data = data(home, new TestPatch("901").bugs("1").copy("lib", "a.so", "old"),
                new TestPatch("902").bugs("2").copy("lib", "b.so", "new"));
        new CheckInterConflict(data).getAllRes(home.oh(), data);
        assertEquals(ExecuteStatus.PASSED, data.getInterOutput().getResult());
        // Without skip_duplicate, 901 goes both on the can-go list and on the rollback list, so it
        // is applied again.
        assertEquals(Arrays.asList("901", "902"), ids(data.getCanGoPatches().getAllElements()));
        assertEquals(Arrays.asList("901"), ids(data.getRollbackPatches().getAllElements()));

        OPatchEnv.setOption("skip_duplicate", "");
        // The same NApplyData is checked again by a new CheckInterConflict. skip_duplicate then
        // drops 901 from both lists.
        new CheckInterConflict(data).getAllRes(home.oh(), data);
        assertEquals(Arrays.asList("902"), ids(data.getCanGoPatches().getAllElements()));
        assertFalse(data.getRollbackFlag());
    }

    @Test
    void incomingPatchesSharingAFileStopTheIntraCheck() throws Throwable {
        TestHome home = home(null);
        NApplyData subset = data(home, new TestPatch("801").bugs("1", "2").copy("lib", "a.so", "1"),
                new TestPatch("802").bugs("2").copy("lib", "a.so", "2"));
        // 802's bug is a subset of 801's, and both copy lib/a.so. The test only requires that
        // doIntraCheck does not throw here.
        new CheckIntraConflict(subset).doIntraCheck(home.oh(), subset);

        // the same file, a directory one deletes while the other writes in it, the same archive
        // member; another member of that archive (809) is no conflict
        NApplyData conflict = data(home, new TestPatch("803").bugs("3").copy("lib", "b.so", "3"),
                new TestPatch("804").bugs("4").copy("lib", "b.so", "4"),
                new TestPatch("805").bugs("5").copy("lib/old", "y.so", "5"),
                new TestPatch("806").bugs("6").action("<delete path=\"lib\" name=\"old\" dir=\"true\"/>"),
                new TestPatch("807").bugs("7").archive("lib", "libs.a", "k.o", "7"),
                new TestPatch("808").bugs("8").archive("lib", "libs.a", "k.o", "8"),
                new TestPatch("809").bugs("9").archive("lib", "libs.a", "m.o", "9"));
        try {
            new CheckIntraConflict(conflict).doIntraCheck(home.oh(), conflict);
            fail("patches sharing files passed the intra check");
        } catch (PrereqFailedException e) {
            // The message lists the conflicting pairs in the order given, separated by semicolons.
            // 809 is missing because its archive member m.o differs from k.o.
            assertTrue(e.getMessage().contains(": 803 and 804; 805 and 806; 807 and 808. "), e.getMessage());
        }
    }

    @Test
    void onAnOverlayHomeASupersededPatchBecomesInactiveInsteadOfRolledBack() throws Throwable {
        // On an overlay home, 702 (bugs 1 and 2, same file) covers the installed 701.
        TestHome home = home("overlay", new TestPatch("701").bugs("1").copy("lib", "a.so", "old"));
        NApplyData data = data(home, new TestPatch("702").bugs("1", "2").copy("lib", "a.so", "new"));
        new CheckInterConflict(data).getAllRes(home.oh(), data);

        assertEquals(ExecuteStatus.PASSED, data.getInterOutput().getResult());
        assertFalse(data.getRollbackFlag());
        // Instead of a rollback, the conflict map singleton records that 701 becomes inactive
        // because of 702.
        assertEquals("702", OracleHomeConflictMap.getInstance().getToInActivePatchMap().get("701"));
    }
}
