package oracle.opatch.ipm;

import java.io.IOException;

import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.opatch.PatchObject;

/**
 * Read and write access to the inventory of one Oracle home, obtained with the home locked.
 */
public interface IIPMRWServices extends IIPMReadServices {

    /** Adds (rollback false) or removes (rollback true) the patches' entries in memory. */
    void processPatches(PatchObject[] patches, boolean rollback);

    /** Writes the patch changes made by processPatches to the inventory. */
    void savePatchesToInventory() throws IOException;

    void add(PatchObject patch);

    /** Removes the patch's entry, inactive patches included. */
    void remove(PatchObject patch);

    /** Writes the changes made by add/remove to the inventory. */
    void saveInstallInventory() throws IOException;

    /** Resets the lock kept for the persistence of the home operations object. */
    void closeHomeOpResetLock();

    HomeOperationsExt getHomeOperations();
}
