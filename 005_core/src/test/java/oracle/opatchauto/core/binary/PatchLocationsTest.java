/*
 * Lays out a parent directory holding a one-off, a composite, a system patch with a composite
 * sub-patch, an empty directory and a plain file. It checks how OPatchAutoBinaryUtil and
 * SessionPatches classify each location. It also checks how a SessionPatches instance registers
 * single patches and parent locations. A location is registered once however its path is spelled,
 * and a parent is scanned once. Locations holding no patch, or not existing, get a result but are
 * never registered.
 */
package oracle.opatchauto.core.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.TestPatch;
import oracle.opatchauto.core.binary.SessionPatches.PatchType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchLocationsTest {

    /** parent/ holds a one-off, a composite, a system patch (with a composite sub-patch) and an empty dir. */
    private static Path layout(Path tmp) throws Exception {
        // The one-off is written under its id and then renamed to "one", so later checks use a
        // name unrelated to the id.
        Path parent = Files.createDirectory(tmp.resolve("parent"));
        Files.move(new TestPatch("301").copy("lib", "a.so", "a").write(parent), parent.resolve("one"));
        Path comp = Files.createDirectory(parent.resolve("comp"));
        new TestPatch("302").constituentOf("300", "303", "302", "303").copy("lib", "b.so", "b").write(comp);
        new TestPatch("303").constituentOf("300", "303", "302", "303").copy("lib", "b.so", "c").write(comp);
        Path sys = Files.createDirectory(parent.resolve("sys"));
        new TestPatch("304").copy("lib", "d.so", "d").write(sys);
        // Sub-patch c is itself a composite with constituent 305, and IsSubPatchCompositePatch is
        // expected to say so below, unlike 304.
        new TestPatch("305").constituentOf("306", "305", "305").copy("lib", "e.so", "e")
                .write(Files.createDirectory(sys.resolve("c")));
        // Lists c, then gone, which does not exist, then 304. getSubPatchesInSystemPatch is
        // expected to drop gone and give [sys/c, sys/304] in that order.
        Files.writeString(sys.resolve("bundle.xml"), "<bundle>\n  <subpatch location=\"c\"/>\n"
                + "  <subpatch location=\"gone\"/>\n  <subpatch location=\"304\"/>\n</bundle>\n");
        Files.createDirectory(parent.resolve("empty"));
        // A plain file, so getOpatchPatch on it is expected to return null rather than an empty
        // array.
        Files.writeString(parent.resolve("notes.txt"), "not a patch");
        return parent;
    }

    @Test
    void locationsAreClassifiedAndSystemPatchesListTheirSubPatches(@TempDir Path tmp) throws Exception {
        Path parent = layout(tmp);
        String one = parent.resolve("one").toString();
        String comp = parent.resolve("comp").toString();
        String sys = parent.resolve("sys").toString();
        String empty = parent.resolve("empty").toString();

        assertTrue(OPatchAutoBinaryUtil.isOneOff(one));
        assertFalse(OPatchAutoBinaryUtil.isOneOff(comp));
        assertTrue(OPatchAutoBinaryUtil.isComposite(comp));
        assertFalse(OPatchAutoBinaryUtil.isComposite(one));
        assertTrue(OPatchAutoBinaryUtil.isSystemPatch(sys));
        assertFalse(OPatchAutoBinaryUtil.isSystemPatch(one));
        // bundle order; a listed sub-patch that is not there is left out
        assertEquals(Arrays.asList(parent.resolve("sys/c").toString(), parent.resolve("sys/304").toString()),
                OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(sys));
        assertTrue(OPatchAutoBinaryUtil.IsSubPatchCompositePatch(parent.resolve("sys/c").toString()));
        assertFalse(OPatchAutoBinaryUtil.IsSubPatchCompositePatch(parent.resolve("sys/304").toString()));
        assertEquals("301", OPatchAutoBinaryUtil.getOpatchPatch(one)[0].getPatchId());
        // An empty directory gives an empty patch array; below, getPatchType calls it UNKNOWN and
        // a path that does not exist ERROR.
        assertEquals(0, OPatchAutoBinaryUtil.getOpatchPatch(empty).length);
        assertNull(OPatchAutoBinaryUtil.getOpatchPatch(parent.resolve("notes.txt").toString()));

        assertEquals(PatchType.ONE_OFF, SessionPatches.getPatchType(one));
        assertEquals(PatchType.COMPOSITE, SessionPatches.getPatchType(comp));
        assertEquals(PatchType.SYSTEM_PATCH, SessionPatches.getPatchType(sys));
        assertEquals(PatchType.UNKNOWN, SessionPatches.getPatchType(empty));
        assertEquals(PatchType.ERROR, SessionPatches.getPatchType(parent.resolve("missing").toString()));

        // a bundle.xml whose sub-patches are all missing, or that is broken, is no system patch
        Files.writeString(parent.resolve("sys/bundle.xml"), "<bundle><subpatch location=\"gone\"/></bundle>");
        // With every listed sub-patch absent the directory is no system patch. An unparsable
        // bundle.xml also gives false rather than an exception.
        assertFalse(OPatchAutoBinaryUtil.isSystemPatch(sys));
        Files.writeString(parent.resolve("sys/bundle.xml"), "<bundle>");
        assertFalse(OPatchAutoBinaryUtil.isSystemPatch(sys));
    }

    @Test
    void sessionRegistersEachValidLocationOnce(@TempDir Path tmp) throws Exception {
        Path parent = layout(tmp);
        SessionPatches session = new SessionPatches();
        // The real path is the form the session is expected to store, so "sys/../one" and "one/"
        // count as the same location.
        String one = parent.resolve("one").toRealPath().toString();

        assertEquals(PatchResult.SUCCESSFUL, session.addPatch(parent.resolve("sys/../one").toString())
                .getAllResults().get(0).getResult());
        assertEquals(Arrays.asList(one), session.getAllRegisteredPatches());
        // Adding the same patch again with a trailing slash gives SKIPPED and leaves the
        // registered list as it was.
        assertEquals(PatchResult.SKIPPED, session.addPatch(one + "/").getAllResults().get(0).getResult());

        List<String> results = new ArrayList<String>();
        for (PatchResult pr : session.addParentLocn(parent.toString()).getAllResults()) {
            results.add(Path.of(pr.getPatchLocn()).getFileName() + "=" + pr.getResult());
        }
        // The scan order of the parent is not asserted, so results are sorted by file name before
        // comparing.
        results.sort(null);
        // one is SKIPPED as already registered and empty as holding no patch. notes.txt gives no
        // result at all, so only directories count.
        assertEquals(Arrays.asList("comp=SUCCESSFUL", "empty=SKIPPED", "one=SKIPPED", "sys=SUCCESSFUL"), results);
        // The three are one, comp and sys; empty is not registered.
        assertEquals(3, session.getAllRegisteredPatches().size());
        assertEquals(Arrays.asList(parent.toString()), session.getAllRegisteredParentLocns());

        // the same parent again is not scanned; a location that is no patch is not registered
        assertEquals(0, session.addParentLocn(parent.toString()).getAllResults().size());
        assertEquals(PatchResult.SKIPPED, session.addPatch(parent.resolve("empty").toString())
                .getAllResults().get(0).getResult());
        assertEquals(3, session.getAllRegisteredPatches().size());

        // a parent location that is no directory gives a FAILED result and is not registered
        String missing = tmp.resolve("missing").toString();
        // A parent that does not exist gives one FAILED result, and readParentLocation on it
        // returns an empty list rather than failing.
        assertEquals(PatchResult.FAILED, session.addParentLocn(missing).getAllResults().get(0).getResult());
        assertEquals(Arrays.asList(parent.toString()), session.getAllRegisteredParentLocns());
        assertEquals(0, SessionPatches.readParentLocation(missing).size());
    }
}
