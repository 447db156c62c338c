package oracle.opatch.ipm;

/**
 * Opens the inventory session of a home and keeps it as the saved session until it is ended.
 */
public final class OUISessionManager {

    private OUISessionManager() {
    }

    /**
     * Opens a session on the home's inventory and saves it. readOnly false takes the home's
     * write lock; true opens it without locking (used for readers, and for NextGen writers whose
     * lock the helper already holds).
     */
    public static OUIInventorySession getOUIInventorySession(boolean readOnly, String callerVersion, String oracleHomePath)
            throws Throwable {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Ends the saved session, releasing its lock; nothing happens when none is saved. */
    public static void endSavedSession() {
        throw new UnsupportedOperationException("SKEL");
    }
}
