/*
 * Exercises the home inventory services on temporary homes built with TestHome and TestPatch. It
 * covers patches recorded as supersets, which leave the older patch inactive, and rolling back the
 * superset so the older one is reactivated. It also covers saves from services the session
 * released, writer and reader locks on two homes, refusing a writer when comps.xml is missing, and
 * the active field of composite constituents. Between steps, reread discards the services held in
 * IPM and opens new ones through PrereqSession, so every assertion reads what was actually
 * written.
 */
package oracle.opatch.ipm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.PatchingModel;
import oracle.opatch.PrereqSession;
import oracle.opatch.TestHome;
import oracle.opatch.TestPatch;
import oracle.opatch.UtilSession;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelation;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;
import oracle.sysman.nextgen.inventory.OracleHomeInventoryHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomeInventoryTest {

    /** The home's inventory as a new session reads it from disk. */
    private static IIPMReadServices reread(TestHome home) throws Throwable {
        // Destroying first discards services built before the last write, so PrereqSession builds
        // new ones for the home.
        IPM.INSTANCE.getReadServices().destroy();
        return PrereqSession.getReadServices(home.oh());
    }

    /**
     * The list keeps the array's order, so the assertEquals calls on these lists also check the
     * order in which the inventory returns patches.
     */
    private static List<String> ids(OneOffEntry[] entries) {
        List<String> ids = new ArrayList<String>();
        for (OneOffEntry e : entries) {
            ids.add(e.getID());
        }
        return ids;
    }

    @Test
    void applyRecordsPatchesASupersetInactivatesAndItsRollbackReactivates(@TempDir Path tmp) throws Throwable {
        TestHome home = new TestHome(tmp.resolve("oh")).property("PATCHING_MODEL", "overlay");
        Path p1 = new TestPatch("1001").bugs("11").copy("lib", "a.so", "1").write(tmp);
        Path p2 = new TestPatch("1002").bugs("11", "12").copy("lib", "a.so", "2").write(tmp);
        home.record(p1);
        // The extra argument names the patch that 1002 supersedes. The assertions below show 1001
        // then drops out of getInstalledPatches and appears only among the inactive patches.
        home.record(p2, "1001");

        IIPMReadServices rs = reread(home);
        assertEquals(List.of("1002"), ids(rs.getInstalledPatches()));
        assertEquals(List.of("1001"), ids(rs.getInactivePatches()));
        assertEquals(List.of("1001", "1002"), ids(rs.getInstalledPatchesIncludeInactive()));
        // With the PATCHING_MODEL property set to overlay, the home's model code is 1. A home with
        // no inventory gives 0 in the comps.xml test.
        assertEquals(1, PatchingModel.returnModelCode(home.oh()));
        PatchObject installed = PatchObject.getInstance(home.oh(), "1001");
        // The inactive entry keeps the applied date that PatchObject reads from the home's own
        // metadata for 1001.
        assertEquals(rs.getInactivePatches()[0].getAppliedDate(), installed.toOneOffEntry(home.oh()).getAppliedDate());
        assertEquals("11", installed.getBugsToFix()[0].getBugID());

        // The inactive patch is a subset of the patch that supersedes it.
        Map<String, NPatchRelations> byId = new HashMap<String, NPatchRelations>();
        // The relations map is keyed by IPatch objects, so it is re-keyed by patch id before
        // lookup.
        for (Map.Entry<IPatch, NPatchRelations> e : rs.getRelationsMap().entrySet()) {
            byId.put(e.getKey().getPatchId(), e.getValue());
        }
        List<String> supersets = new ArrayList<String>();
        // A subset relation of 1001 points with to() at the patch that contains it, here 1002.
        // 1002 itself has no subset relations.
        for (NPatchRelation r : byId.get("1001").getSubsets()) {
            supersets.add(r.to().getPatchId());
        }
        assertEquals(List.of("1002"), supersets);
        assertTrue(byId.get("1002").getSubsets().isEmpty());

        // nrollback of the superset
        IIPMRWServices rw = UtilSession.getRWServices(home.oh());
        // The true flag passed with the 1002 PatchObject runs the rollback. The result reaches
        // disk only after savePatchesToInventory, and release frees the services.
        rw.processPatches(new PatchObject[] {PatchObject.getInstance(home.oh(), "1002")}, true);
        rw.savePatchesToInventory();
        rw.release();
        rs = reread(home);
        assertEquals(List.of("1001"), ids(rs.getInstalledPatches()));
        assertEquals(0, rs.getInactivePatches().length);
        assertFalse(Files.exists(home.path().resolve("inventory/oneoffs/1002")));
        // Once 1002 is rolled back, reading it from the home must throw, because its oneoffs
        // directory is gone.
        try {
            PatchObject.getInstance(home.oh(), "1002");
            fail("the rolled-back patch is still read from the home");
        } catch (RuntimeException e) {
            // its metadata left the home with it
        }
    }

    @Test
    void servicesReleasedByTheSessionStillSaveUnderTheirOwnLock(@TempDir Path tmp) throws Throwable {
        // No PATCHING_MODEL property is set here, but recording 1002 with 1001 as its subset still
        // leaves 1001 inactive, as the next line relies on.
        TestHome home = new TestHome(tmp.resolve("oh"));
        home.record(new TestPatch("1001").bugs("11").write(tmp));
        home.record(new TestPatch("1002").bugs("11", "12").write(tmp), "1001");
        OneOffEntry before = reread(home).getInactivePatches()[0];

        // as the inactive patch cleanup does after apply released the home
        IIPMRWServices rw = IPM.INSTANCE.getRWServices();
        // Removing and re-adding the same PatchObject before saving must keep its original applied
        // date, which is checked after the reread.
        PatchObject po = PatchObjectUtil.loadPatch(home.oh(), "1001");
        rw.remove(po);
        rw.add(po);
        rw.saveInstallInventory();
        // The save leaves the services holding their lock. Only closeHomeOpResetLock drops it.
        assertTrue(rw.isLocked());
        rw.closeHomeOpResetLock();
        assertFalse(rw.isLocked());
        OneOffEntry after = reread(home).getInactivePatches()[0];
        assertEquals(before.getAppliedDate(), after.getAppliedDate());

        // A second round from new services removes 1001 without adding it back, so only 1002 is
        // left even counting inactive patches.
        rw = IPM.INSTANCE.getRWServices();
        rw.remove(po);
        rw.saveInstallInventory();
        rw.closeHomeOpResetLock();
        assertEquals(List.of("1002"), ids(reread(home).getInstalledPatchesIncludeInactive()));
    }

    @Test
    void aLockReleasesOnlyWhatItTookAndOnlyOnce(@TempDir Path tmp) throws Throwable {
        String a = new TestHome(tmp.resolve("a")).oh();
        String b = new TestHome(tmp.resolve("b")).oh();
        OHILock writerOfA = OHILock.lock(a, false);
        OHILock writerOfB = OHILock.lock(b, false);
        // Releasing A's writer lock must not delete B's lock file under b/inventory/locks.
        writerOfA.release();
        assertTrue(Files.exists(tmp.resolve("b/inventory/locks/writer.lock")));
        writerOfB.release();
        assertFalse(Files.exists(tmp.resolve("b/inventory/locks/writer.lock")));

        // With the nextgen option set, locks are checked through OracleHomeInventoryHelper. The
        // finally block clears the option again.
        OPatchEnv.setOption("nextgen", "true");
        try {
            OHILock readerOfA = OHILock.lock(a, true);
            writerOfB = OHILock.lock(b, false);
            readerOfA.release();
            // The second release of A's reader lock must do nothing. Otherwise it could free a
            // lock taken on B between the two calls.
            readerOfA.release();
            // Taking and dropping A's writer lock succeeds only because A's reader lock really was
            // released.
            OracleHomeInventoryHelper.grabWriterLock(a);
            OracleHomeInventoryHelper.releaseWriterLock(a);
            try {
                // B's writer lock is still held, so grabbing a reader lock on B must throw
                // IllegalStateException.
                OracleHomeInventoryHelper.grabReaderLock(b);
                fail("the writer lock of b went with the reader lock of a");
            } catch (IllegalStateException e) {
                // b stays locked until its own lock is released
            }
            writerOfB.release();
            OracleHomeInventoryHelper.grabReaderLock(b);
            OracleHomeInventoryHelper.releaseReaderLock(b);
        } finally {
            OPatchEnv.setOption("nextgen", null);
        }
    }

    @Test
    void aHomeWithoutItsCompsFileIsRefusedAWriter(@TempDir Path tmp) throws Throwable {
        // The home is built directly in tmp, and then its comps.xml is deleted.
        TestHome home = new TestHome(tmp);
        Files.delete(tmp.resolve("inventory/ContentsXML/comps.xml"));
        try {
            UtilSession.getRWServices(home.oh());
            fail("a writer was given a home without comps.xml");
        } catch (RuntimeException e) {
            // The exception message is also passed as the assertion message, so a failure shows
            // what was actually thrown.
            assertTrue(e.getMessage().contains("has no inventory"), e.getMessage());
        }
        assertEquals(0, PatchingModel.returnModelCode(home.oh()));
    }

    @Test
    void compositeConstituentsStayWhileAnotherCompositeKeepsThemActive(@TempDir Path tmp) throws Throwable {
        // Constituents 201 and 202 are recorded in the home from the v2 copies. The v3 copies of
        // them, and 203, are only written to disk as incoming patches.
        TestHome home = new TestHome(tmp.resolve("oh"));
        Path v2 = Files.createDirectories(tmp.resolve("v2"));
        Path v3 = Files.createDirectories(tmp.resolve("v3"));
        for (String id : new String[] {"201", "202"}) {
            home.record(new TestPatch(id).constituentOf("200", "202", "201", "202").write(v2));
            new TestPatch(id).constituentOf("200", "203", "201", "202", "203").write(v3);
        }
        OneOffEntry[] incoming = {PatchObject.getInstance(v3.resolve("201").toString()).toOneOffEntry(home.oh()),
            PatchObject.getInstance(new TestPatch("203").constituentOf("200", "203", "201", "202", "203")
                    .write(v3).toString()).toOneOffEntry(home.oh())};

        // Of the two incoming entries, only 201 is reported as identical to an installed
        // constituent, and 203 is not.
        OneOffEntry[] identical = CompositePatchObject.GetIdenticalPatch(incoming, home.oh());
        assertEquals(List.of("201"), ids(identical));
        // napply records the identical constituent again with the new one, then adds the active id
        home.record(v3.resolve("201"));
        home.record(v3.resolve("203"));
        // Adds 203 to the active field of each identical constituent. For 203, 201 is then kept
        // and only 203 itself is listed for rollback.
        CompositePatchObject.updateActiveXMLField(identical, home.oh(), "203");
        assertArrayEquals(new String[] {"201"}, CompositePatchObject.getConstituentsToNotRollback(home.oh(), "203"));
        assertArrayEquals(new String[] {"203"}, CompositePatchObject.getConstituentsToRollback(home.oh(), "203"));

        // With 203 as the active composite, subtracting from 201 takes 203 off its active field
        // and leaves 202. That keeps 201 in the home while composite 202 still uses it.
        OPatchEnv.setOption("composite_active_id", "203");
        try {
            CompositePatchObject.subtractActiveXMLField(home.oh(), "201");
        } finally {
            OPatchEnv.setOption("composite_active_id", null);
        }
        assertEquals("202", PatchObject.getInstance(home.oh(), "201").getPatchInventory().constituentActiveField);
    }
}
