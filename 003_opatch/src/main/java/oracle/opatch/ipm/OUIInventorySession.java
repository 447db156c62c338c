package oracle.opatch.ipm;

/**
 * An open session on a home's inventory. A read-write session holds the home's lock until it is
 * ended.
 */
public class OUIInventorySession {

    private final boolean readOnly;
    private final String callerVersion;
    private final String oracleHomePath;

    public OUIInventorySession(boolean readOnly, String callerVersion, String oracleHomePath) {
        this.readOnly = readOnly;
        this.callerVersion = callerVersion;
        this.oracleHomePath = oracleHomePath;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getCallerVersion() {
        return callerVersion;
    }

    public String getOracleHomePath() {
        return oracleHomePath;
    }
}
