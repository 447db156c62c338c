package oracle.opatch.opatchprereq;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;

/**
 * Static prerequisite checks run before an apply or rollback. Each check returns a PrereqResult
 * whose status is PASSED, FAILED, NOT_EXECUTED or SKIP, with detail lines for the report.
 */
public class PrereqAPI {

    // Patches failing the minimum OPatch version check, shared with the callers that add to it.
    private static List<String> failedPatches = new ArrayList<String>();

    private PrereqAPI() {
    }

    /**
     * The shared, mutable list of IDs of patches that need a newer OPatch.
     */
    public static List<String> getFailedPatches() {
        return failedPatches;
    }

    /**
     * The patches installed in the home, from its inventory.
     */
    public static OneOffEntry[] getInstalledOneOff(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Finds the database instances of the home and records them in OPatchEnv.
     */
    public static void checkDBInstances() {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Records in OPatchEnv the home patches regressed by the patches to apply.
     */
    public static void setRegressedDependents(String oracleHomePath, OneOffEntry[] patchesToApply) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Files and executables the patch touches must not be in use by running processes.
     */
    public static PrereqResult checkActiveFilesAndExecutables(String oracleHomePath,
                                                              PatchObject patchObject) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * No Windows service may be running from the home.
     */
    public static PrereqResult checkActiveServices(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The components and actions of the patches must be applicable to the home.
     */
    public static PrereqResult checkApplicable(String oracleHomePath, PatchObject[] patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * As checkApplicable, but missing optional components are not a failure.
     */
    public static PrereqResult checkApplicableIgnoreMisingOptionalComp(String oracleHomePath,
                                                                       PatchObject[] patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The patch must be meant for the product type of the home.
     */
    public static PrereqResult checkApplicableProduct(String oracleHomePath,
                                                      PatchObject patchObject) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The installed patches must be rollbackable automatically during an apply.
     */
    public static PrereqResult checkAutoRollbackablePatch(String oracleHomePath,
                                                          PatchObject[] patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The central inventory must list the home.
     */
    public static PrereqResult checkCentralInventoryForOH(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The central inventory must be usable for a read-write session.
     */
    public static PrereqResult checkCentralInventoryForRWSession(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * One-offs must not force an auto-rollback of an installed patch set update.
     */
    public static PrereqResult checkConflictWithPatchsetUpdate(String oracleHomePath,
                                                               PatchObject[] patchObjects,
                                                               String sessionType) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The database instances given for online patching must be up.
     */
    public static PrereqResult checkDBInstanceUp(String oracleHomePath, boolean isApply) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Every action input value the patches need must be available.
     */
    public static PrereqResult checkForInputValues(String oracleHomePath, OneOffEntry[] oneOffs) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * OPatch must be compatible with the installer of a Fusion Apps home.
     */
    public static PrereqResult checkFusionAppsCompatible(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The home must not already be locked by another patching session.
     */
    public static PrereqResult checkIfOHLockedForPatching(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Sorts the IDs into installed and not installed; FAILED when some are not installed.
     */
    public static PrereqResult checkInstalledOneOffs(String oracleHomePath, String[] patchIDs,
                                                     Vector installedPatches,
                                                     Vector notInstalledPatches) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The running OPatch must be compatible with the home; SKIP when it does not apply.
     */
    public static PrereqResult checkOPatchCompatibleAgainstOH(String oracleHomePath,
                                                              List<PatchObject> patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The running OPatch must meet the minimum OPatch version of every patch.
     */
    public static PrereqResult checkOPatchMinVersionRequirement(String oracleHomePath,
                                                                PatchObject[] patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The installer of the home must be present.
     */
    public static PrereqResult checkOUILocation(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The installer version of the home must be one OPatch supports.
     */
    public static PrereqResult checkOUIVersionCompatible(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The central inventory pointer file must be valid.
     */
    public static PrereqResult checkOraInstLocation(String invPtrLoc) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The home must be sane: present, readable and with an inventory.
     */
    public static PrereqResult checkOracleHome(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Every patch must be built for the current platform.
     */
    public static PrereqResult checkPatchApplicableOnCurrentPlatform(String oracleHomePath,
                                                                     PatchObject[] patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The prerequisite patches of every patch must be installed.
     */
    public static PrereqResult checkPatchApplyDependents(String oracleHomePath,
                                                         OneOffEntry[] oneOffs) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * No other installed patch may depend on the patches being rolled back.
     */
    public static PrereqResult checkPatchRollbackDependents(String oracleHomePath,
                                                            String[] patchIDs) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The patches must suit the patching model of the home.
     */
    public static PrereqResult checkPatchingModel(String oracleHomePath,
                                                  PatchObject[] patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The patch set updates must be compatible with the installed one-offs.
     */
    public static PrereqResult checkPatchsetUpdateCompatible(String oracleHomePath,
                                                             PatchObject[] patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The patch set updates must have the components they upgrade.
     */
    public static PrereqResult checkPatchsetUpdateComponents(String oracleHomePath,
                                                             PatchObject[] patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Compares the SIDs recorded for an online or SQL patch with the local SIDs.
     */
    public static PrereqResult checkRollbackSid(String oracleHomePath, PatchObject patchObject,
                                                HashSet sidInfo, boolean isApply) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Every patch must have what its rollback needs, such as its backup.
     */
    public static PrereqResult checkRollbackable(String oracleHomePath,
                                                 PatchObject[] patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Fusion Apps rules for rolling back the patches.
     */
    public static PrereqResult checkRollbackableForFusionApps(String oracleHomePath,
                                                              PatchObject[] patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Rolling back the patches must not break superset relations in the home.
     */
    public static PrereqResult checkSupersetRollbacks(String oracleHomePath,
                                                      OneOffEntry[] oneOffs) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The system commands the patch needs must be available.
     */
    public static PrereqResult checkSystemCommandAvailable(String oracleHomePath,
                                                           OneOffEntry oneOff,
                                                           String[] executables) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * There must be enough disk space to apply the patches.
     */
    public static PrereqResult checkSystemSpace(String oracleHomePath, OneOffEntry[] oneOffs,
                                                String[] patchLocs) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The user must have the administrator rights patching needs.
     */
    public static PrereqResult checkUserAdminPrivilege(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }
}
