package oracle.opatch;

/**
 * Runs SQL work on the databases of a home.
 */
public class SQLUtilities {

    private SQLUtilities() {
    }

    /**
     * Starts the database instance (in migrate mode when asked). True when it is up.
     */
    public static boolean startupDB(String oracleHomePath, boolean sqlMigrate, String dbUser,
                                    String dbPasswd, String dbSid) throws Exception {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Runs the SQL script on the database instance and returns how the run ended.
     */
    public static SystemCall.ExecReturn runSqlScript(String oracleHomePath, String sqlFilePath,
                                                     String dbUser, String dbPasswd,
                                                     String dbSid) throws Exception {
        throw new UnsupportedOperationException("SKEL");
    }
}
