package oracle.opatch.ipm;

/**
 * Holds the inventory services of the current Oracle home for the session.
 */
public enum IPM {
    INSTANCE;

    /** The current read services of the session's home. */
    public IIPMReadServices getReadServices() {
        throw new UnsupportedOperationException("SKEL");
    }

    /** The current read-write services of the session's home. */
    public IIPMRWServices getRWServices() {
        throw new UnsupportedOperationException("SKEL");
    }
}
