package oracle.opatch.opatchsdk;

/**
 * SDK context over one Oracle home and its inventory. One context is shared until
 * destroyContextReference() is called.
 */
public class OPatchContext {

    private static OPatchContext context = null;

    private String customScratchWorkingdirectory;

    /**
     * The shared context for oracleHome, read through the inventory pointer invPtrLoc
     * (null or empty for the default pointer).
     *
     * @throws OPatchException if the home or its inventory cannot be read
     */
    public static synchronized OPatchContext getInstance(String oracleHome, String invPtrLoc)
            throws OPatchException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Drops the shared context, so the next getInstance builds a new one.
     */
    public static synchronized void destroyContextReference() {
        context = null;
    }

    /**
     * Directory where SDK operations on this context write their logs and scratch files.
     */
    public void setCustomScratchWorkingdirectory(String dir) {
        this.customScratchWorkingdirectory = dir;
    }

    /**
     * All patches installed and active in the home.
     */
    public OPatchPatch[] getInstalledActivePatches() throws OPatchException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The installed active patch with this id, or null when there is none.
     */
    public OPatchPatch getInstalledActivePatch(String patchID) throws OPatchException {
        throw new UnsupportedOperationException("SKEL");
    }
}
