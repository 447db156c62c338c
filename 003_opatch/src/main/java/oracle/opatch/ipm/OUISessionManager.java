package oracle.opatch.ipm;

/**
 * Opens the inventory session of a home and keeps it as the saved session until it is ended.
 * One session is saved at a time: opening a new one ends the one saved before.
 */
public final class OUISessionManager {

    private static OUIInventorySession savedSession = null;

    private OUISessionManager() {
    }

    /**
     * Opens a session on the home's inventory and saves it. readOnly false takes the home's
     * write lock; true opens it without locking (used for readers, and for NextGen writers whose
     * lock the helper already holds).
     */
    public static synchronized OUIInventorySession getOUIInventorySession(boolean readOnly, String callerVersion, String oracleHomePath)
            throws Throwable {
        endSavedSession();
        OUIInventorySession session = new OUIInventorySession(oracleHomePath);
        if (!readOnly) {
            session.lockForWriting();
        }
        savedSession = session;
        return session;
    }

    /** Ends the saved session, releasing its lock; nothing happens when none is saved. */
    public static synchronized void endSavedSession() {
        if (savedSession != null) {
            savedSession.end();
            savedSession = null;
        }
    }
}
