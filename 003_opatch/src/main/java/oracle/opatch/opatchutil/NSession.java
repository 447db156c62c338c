package oracle.opatch.opatchutil;

/**
 * Base of the util sessions that patch several patches at once (NApply, NRollback). Their
 * process methods are static and declared by each subclass, not here.
 */
public abstract class NSession {

    protected NSession() {
    }

    /**
     * With a -connectString, checks that its DB nodes belong to the home's cluster nodes and
     * throws RuntimeException if not. Without one, does nothing.
     */
    protected static void validateConnectStringNodes(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }
}
