/*
 * Tests the relations ConflictMapBuilder and OracleHomeConflictMap derive from the bugs and copied
 * files of patches written with TestPatch under a temporary folder. Before each test the "oh"
 * option is set to dir/oh; afterwards it is cleared and the builder is disposed. entry turns a
 * TestPatch into a OneOffEntry through PatchObject, patch wraps that in a Patch flagged as
 * installed or not, and constituent also makes it part of composite 900.
 */
package oracle.opatch.conflicttextualinterpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.TestPatch;

/** The relations ConflictMapBuilder finds between patches made here. */
class ConflictMapBuilderTest {

    @TempDir
    Path dir;
    private String oh;

    @BeforeEach
    void home() {
        oh = dir.resolve("oh").toString();
        // Set before any entry is built, since entries are made against this home.
        OPatchEnv.setOption("oh", oh);
    }

    @AfterEach
    void reset() {
        OPatchEnv.setOption("oh", null);
        // Clears the option set in home() and disposes the builder that getInstance handed out
        // during the test.
        ConflictMapBuilder.destroyObject();
    }

    private OneOffEntry entry(TestPatch tp) throws IOException {
        // Each patch is written to dir/patches/<id>, so two TestPatches with the same id would
        // overwrite each other.
        return PatchObject.getInstance(tp.write(dir.resolve("patches")).toString()).toOneOffEntry(oh);
    }

    private IPatch patch(TestPatch tp, boolean inOh) throws IOException {
        return new Patch(entry(tp), inOh);
    }

    /** A constituent of composite patch "composite", whose active constituent is active. */
    private IPatch constituent(TestPatch tp, String active) throws IOException {
        Path p = tp.write(dir.resolve("patches"));
        Files.writeString(p.resolve("etc/config/composite.xml"), "<composite id=\"900\" active=\"" + active + "\"/>");
        return new Patch(PatchObject.getInstance(p.toString()).toOneOffEntry(oh), true);
    }

    /**
     * Collects the patch id at the to() end of each relation, ignoring order and repeats.
     */
    private static Set<String> targets(Collection<NPatchRelation> relations) {
        Set<String> ids = new HashSet<String>();
        for (NPatchRelation r : relations) {
            ids.add(r.to().getPatchId());
        }
        return ids;
    }

    private static Set<String> idsOf(Collection<IPatch> patches) {
        Set<String> ids = new HashSet<String>();
        for (IPatch p : patches) {
            ids.add(p.getPatchId());
        }
        return ids;
    }

    private static Set<String> ids(String... ids) {
        return new HashSet<String>(Arrays.asList(ids));
    }

    @Test
    void bugsOverlappingInPartConflictAndContainedBugsMakeASuperset() throws IOException {
        // a's bugs {1,2} and b's {2,3} overlap only in bug 2, which neither contains fully, so the
        // pair conflicts with details {"2"}.
        IPatch a = patch(new TestPatch("101").bugs("1", "2").copy("lib", "a.so", "a"), false);
        IPatch b = patch(new TestPatch("102").bugs("2", "3").copy("lib", "b.so", "b"), false);
        // c shares b's bugs and its file: the superset's copy carries both fixes, so no file conflict
        IPatch c = patch(new TestPatch("103").bugs("2", "3", "4").copy("lib", "b.so", "c"), false);
        IConflictMap map = ConflictMapBuilder.getInstance().build(new ArrayList<IPatch>(Arrays.asList(a, b, c)));

        assertTrue(map.getRelations(a).isConflictOf(b));
        assertTrue(map.getRelations(b).isConflictOf(a));
        assertEquals(ids("2"), new HashSet<String>(map.getRelations(a).getConflicts().iterator().next().getDetails()));
        // b's bugs {2,3} lie inside c's {2,3,4}, so b's subset relation points to 103 and c's
        // superset relation points back to 102.
        assertEquals(ids("103"), targets(map.getRelations(b).getSubsets()));
        assertEquals(ids("102"), targets(map.getRelations(c).getSupersets()));
        assertFalse(map.getRelations(c).isConflictOf(b));
        assertFalse(map.getRelations(b).isConflictOf(c));
    }

    @Test
    void patchMadeInactiveByLaterSupersetIsLinkedToIt() throws IOException {
        // 301's bugs {1} lie inside 302's {1,2}, while 303 shares only the file lib/x.so with 301.
        OneOffEntry x = entry(new TestPatch("301").bugs("1").copy("lib", "x.so", "x"));
        OneOffEntry s = entry(new TestPatch("302").bugs("1", "2").copy("lib", "s.so", "s"));
        OneOffEntry w = entry(new TestPatch("303").bugs("4").copy("lib", "x.so", "w"));
        OracleHomeConflictMap home = OracleHomeConflictMap.getInstance(new OneOffEntry[] {x, s, w}, oh);

        assertEquals(1, home.getSubsetIPatches().size());
        IPatch inactive = home.getSubsetIPatches().iterator().next();
        assertEquals("301", inactive.getPatchId());
        assertEquals(ids("302"), idsOf(home.getSupersetPatches(inactive)));
        // Rolling back 302 also takes 301, the subset it made inactive, listed after it.
        assertEquals(Arrays.asList("302", "301"), home.addSubsetsRecursively(Arrays.asList("302")));
        // rolling back the superset makes 301 active again, so 303, which conflicts with it, goes too
        assertEquals(Arrays.asList("302", "303"), home.addConflictsWithToActivePatch(Arrays.asList("302")));
        // 301 is recorded as made active again by rolling back 302.
        assertEquals("302", home.getToActivePatchMap().get("301"));

        // an apply sees the inactive patch as a subset of its active superset
        IPatch pi = patch(new TestPatch("304").bugs("9").copy("lib", "n.so", "n"), false);
        IPatch superset = new Patch(s, true);
        Collection<IPatch> pohs = new ArrayList<IPatch>(Arrays.asList(superset));
        IConflictMap map = ConflictMapBuilder.getInstance().build(new ArrayList<IPatch>(Arrays.asList(pi)), pohs);
        // build added a patch to the caller's collection, growing it from one entry to two.
        assertEquals(2, pohs.size());
        // The cast works because pohs is an ArrayList; index 1 is the entry build appended.
        NPatchRelation link = map.getRelations(((List<IPatch>) pohs).get(1)).getSubsets().iterator().next();
        // Identity, not equality: the link must reach the very Patch passed in, and conflict
        // checks are skipped along it.
        assertTrue(link.to() == superset && link.isSkipConflictCheck());
    }

    @Test
    void threeInstalledPsusAreRelatedPairwise() throws IOException {
        List<IPatch> pohs = new ArrayList<IPatch>();
        // Same active value means same PSU: 410 with 411, 420 alone, 430 with 431; 440 is a plain
        // installed one-off whose bug 6 is also fixed by 431.
        pohs.add(constituent(new TestPatch("410").bugs("1", "2").copy("lib", "p.so", "a"), "410"));
        pohs.add(constituent(new TestPatch("411").bugs("3").copy("lib", "q.so", "a"), "410"));
        pohs.add(constituent(new TestPatch("420").bugs("1", "2", "3", "4").copy("lib", "p.so", "b"), "420"));
        pohs.add(constituent(new TestPatch("430").bugs("1", "2", "3", "4", "5").copy("lib", "p.so", "c"), "430"));
        pohs.add(constituent(new TestPatch("431").bugs("6").copy("lib", "q.so", "c"), "430"));
        pohs.add(patch(new TestPatch("440").bugs("6").copy("lib", "r.so", "d"), true));
        // buildOH relates the installed patches among themselves, with no patch being applied.
        IConflictMap map = ConflictMapBuilder.getInstance().buildOH(pohs);

        // sub-patches are folded into their PSU
        assertEquals(ids("410", "420", "430", "440"), idsOf(map.getRelationsMap().keySet()));
        // By list order a, b and c are 410, 411 and 420.
        IPatch a = pohs.get(0);
        IPatch b = pohs.get(1);
        IPatch c = pohs.get(2);
        assertEquals(ids("410", "420", "440"), targets(map.getRelations(c).getSupersets()));
        assertEquals(ids("420", "430"), targets(map.getRelations(a).getSubsets()));
        assertEquals(ids("410"), targets(map.getRelations(b).getSupersets()));
        assertEquals(ids("430"), targets(map.getRelations(b).getSubsets()));
        // a one-off whose bug a PSU's sub-patch fixes is a subset of that PSU
        assertEquals(ids("430"), targets(map.getRelations(pohs.get(3)).getSubsets()));
    }
}
