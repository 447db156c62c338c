package oracle.opatch;

import oracle.opatch.ipm.IIPMRWServices;

/**
 * One object standing for all the patches of an napply/nrollback session, so that backup,
 * shutdown/startup prompts, make and library regeneration run once for the whole session. Its
 * cooked patch ID names the session folder in patch storage.
 */
public class MergedPatchObject {

    private final String sessionName;
    private String cookedPatchID = null;
    private boolean rolling = false;
    private boolean shutdown = false;
    private String shutdownMsg = null;

    public MergedPatchObject(String sessionName) {
        this.sessionName = sessionName;
    }

    /** Adds the actions of po (to apply, or to roll back when rollback is true). */
    public void merge(String oracleHomePath, PatchObject po, boolean rollback) {
        throw new UnsupportedOperationException("SKEL");
    }

    public String getCookedPatchID() {
        return cookedPatchID;
    }

    public boolean isRolling() {
        return rolling;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public String getShutdownMsg() {
        return shutdownMsg;
    }

    /**
     * Asks whether the local system is ready (only when a patch needs a shutdown). Returns the
     * node selection for remote patching, null outside RAC. Throws ExitOPatchException on "no".
     */
    public RacProcessor.MinDowntimeNodeSelection promptForShutdown(String oracleHomePath,
                                                                   IIPMRWServices rwServices) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Tells the user the instances can be started again. */
    public void promptForStartup(String oracleHomePath, IIPMRWServices rwServices) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** nrollback: backs up every home file the merged actions change or delete. */
    public void backupForRestore(String oracleHomePath, IIPMRWServices rwServices) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * napply: backs up the home files touched by the listed patches (keys are
     * OneOffEntry.getTripletID() values) and records the files that are new.
     */
    public void backupForRestore(String oracleHomePath, IIPMRWServices rwServices,
                                 String[] patchesToApply, String[] patchesToRollback) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Puts the backed-up files back and deletes new files. True on success. */
    public boolean restoreOH(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** As restoreOH(String), for the files of the given patches. True on success. */
    public boolean restoreOH(String oracleHomePath, OneOffEntry[] patches) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Runs the make actions of all the given patches once. */
    public void invokeConsolidatedMake(String oracleHomePath, PatchObject[] patches) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Regenerates the archive libraries touched by the given patches once. */
    public void invokeConsolidatedRLib(String oracleHomePath, PatchObject[] patches) {
        throw new UnsupportedOperationException("SKEL");
    }
}
