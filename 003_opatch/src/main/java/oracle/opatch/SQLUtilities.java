package oracle.opatch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Runs SQL work on the databases of a home through its SQL command-line client,
 * &lt;home&gt;/bin/sqlplus, started as "sqlplus -S /nolog @&lt;script&gt;" with ORACLE_HOME and
 * ORACLE_SID set. The script (a private temporary file, since it holds the password) connects
 * and runs one command.
 */
public class SQLUtilities {

    private SQLUtilities() {
    }

    /**
     * Starts the database instance ("startup", or "startup upgrade" in migrate mode). True when
     * the client ends with status 0, i.e. the instance is up.
     */
    public static boolean startupDB(String oracleHomePath, boolean sqlMigrate, String dbUser,
                                    String dbPasswd, String dbSid) throws Exception {
        SystemCall.ExecReturn ret = runSqlPlus(oracleHomePath, dbUser, dbPasswd, dbSid, true,
            sqlMigrate ? "startup upgrade" : "startup");
        OLogger.printlnOnLog(ret.getNormalMessage() + ret.getErrorMessage());
        return ret.isOK();
    }

    /**
     * Runs the SQL script on the database instance and returns how the run ended; throws when
     * the client ends with a status other than 0.
     */
    public static SystemCall.ExecReturn runSqlScript(String oracleHomePath, String sqlFilePath,
                                                     String dbUser, String dbPasswd,
                                                     String dbSid) throws Exception {
        SystemCall.ExecReturn ret = runSqlPlus(oracleHomePath, dbUser, dbPasswd, dbSid, false,
            "@\"" + sqlFilePath + "\"");
        OLogger.printlnOnLog(ret.getNormalMessage() + ret.getErrorMessage());
        if (!ret.isOK()) {
            throw new Exception((ret.getNormalMessage() + ret.getErrorMessage()).trim());
        }
        return ret;
    }

    private static SystemCall.ExecReturn runSqlPlus(String oracleHomePath, String dbUser,
                                                    String dbPasswd, String dbSid, boolean asSysdba,
                                                    String command) throws IOException {
        String connect;
        if (dbUser == null || dbUser.length() == 0) {
            connect = "connect / as sysdba";
        } else {
            connect = "connect " + dbUser + "/" + (dbPasswd == null ? "" : dbPasswd)
                + (asSysdba ? " as sysdba" : "");
        }
        Path script;
        try {
            script = Files.createTempFile("opatch_sql", ".sql",
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } catch (UnsupportedOperationException e) {
            script = Files.createTempFile("opatch_sql", ".sql");
        }
        try {
            Files.write(script, Arrays.asList(connect, command, "exit"), StandardCharsets.UTF_8);
            OUIReplacer.setEnv("ORACLE_HOME", oracleHomePath);
            OUIReplacer.setEnv("ORACLE_SID", dbSid);
            String sqlplus = oracleHomePath + java.io.File.separator + "bin" + java.io.File.separator + "sqlplus";
            return SystemCall.runtimeExec(new String[] {sqlplus, "-S", "/nolog", "@" + script}, null);
        } finally {
            Files.deleteIfExists(script);
        }
    }
}
