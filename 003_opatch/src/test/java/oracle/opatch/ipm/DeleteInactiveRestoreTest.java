/*
 * Builds an overlay-model home where each of four patches supersedes the one before, so 1001 to
 * 1003 are inactive. It then registers IPM services whose second inventory save fails, and runs
 * the inactive-patch deletion. The test checks that comps.xml ends byte for byte as it started,
 * and that 1001's oneoff metadata is still on disk even though the first save succeeded.
 */
package oracle.opatch.ipm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.OPatchEnv;
import oracle.opatch.TestHome;
import oracle.opatch.TestPatch;
import oracle.opatch.opatchutil.cleanuphome.InactivePatchesUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeleteInactiveRestoreTest {

    @Test
    void aFailureWhileDeletingPutsTheInventoryBackFromItsBackup(@TempDir Path tmp) throws Throwable {
        TestHome home = new TestHome(tmp.resolve("oh")).property("PATCHING_MODEL", "overlay");
        home.record(new TestPatch("1001").bugs("1").write(tmp));
        home.record(new TestPatch("1002").bugs("1", "2").write(tmp), "1001");
        home.record(new TestPatch("1003").bugs("1", "2", "3").write(tmp), "1002");
        home.record(new TestPatch("1004").bugs("1", "2", "3", "4").write(tmp), "1003");
        Path comps = home.path().resolve("inventory/ContentsXML/comps.xml");
        String before = Files.readString(comps);

        // 1001 and 1002 go; the inventory save after 1001 went through, the one for 1002 fails
        OPatchEnv.setOption("oh", home.oh());
        // The current read services are destroyed before the failing subclass is registered, so
        // InactivePatchesUtil works through the subclass.
        IPM.INSTANCE.getReadServices().destroy();
        IPM.INSTANCE.register(new IPMServices(home.oh(), true) {
            private int saves = 0;

            @Override
            public void saveInstallInventory() throws IOException {
                // The counter lives in the anonymous subclass. The first call saves normally and
                // the second throws, which matches the deletion of 1002 after 1001.
                if (++saves == 2) {
                    throw new IOException("No space left on device");
                }
                super.saveInstallInventory();
            }
        });
        // Even with the failure, deletePatches is expected to return 2, one for each of the two
        // patches it worked on.
        assertEquals(2, new InactivePatchesUtil().deletePatches(false, false));

        assertEquals(before, Files.readString(comps));
        assertTrue(Files.isRegularFile(home.path().resolve("inventory/oneoffs/1001/etc/config/inventory.xml")));
        // Destroying the registered services keeps the failing saver out of later tests in the
        // same JVM.
        IPM.INSTANCE.getReadServices().destroy();
    }
}
