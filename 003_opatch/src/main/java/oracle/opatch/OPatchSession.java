package oracle.opatch;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Base of the patching sessions. The shared session objects are APPLY (one patch apply),
 * ROLLBACK (one patch rollback) and UTIL (the util session, used as a tag in verbose output).
 */
public class OPatchSession {

    public static final ApplySession APPLY = new ApplySession();
    public static final RollbackSession ROLLBACK = new RollbackSession();
    public static final OPatchSession UTIL = new OPatchSession();

    private static final String VERSION = "12.2.0.1.40";

    protected OPatchSession() {
    }

    /** The OPatch version string. */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Runs the user's custom script (option -script) with ORACLE_HOME set, if one is
     * configured; otherwise nothing. RuntimeException when it fails.
     */
    public static void runCustomScript() {
        String script = OPatchEnv.getSqlScriptFilePath();
        if (script == null || script.trim().isEmpty() || !Rules.SystemWrite_continue()) {
            return;
        }
        String oh = OPatchEnv.getOracleHome();
        if (oh != null) {
            OUIReplacer.setEnv("ORACLE_HOME", oh);
        }
        OLogger.println("Running the custom script \"" + script + "\"...");
        SystemCall.ExecReturn r = SystemCall.runtimeExec(
            new String[] {OPatchEnv.isWindows() ? "cmd" : "sh", script.trim()}, oh);
        OLogger.printlnOnLog(r.getNormalMessage());
        if (!r.isOK()) {
            throw new RuntimeException("The custom script \"" + script + "\" failed (status "
                + r.getExitCode() + "): " + r.getErrorMessage().trim());
        }
    }

    /**
     * Runs patchgen for a patch that was made active (activate=true: "commit -pi") or inactive
     * ("commit -rb"); restore asks for "recover" instead of "commit". Nothing when the home has
     * no patchgen tool. A failure is reported as a warning.
     */
    public static void runPatchgen(String oracleHomePath, String patchID, boolean activate,
                                  boolean restore) {
        String cmd;
        try {
            cmd = OPatchSessionHelper.getPatchgenCommand(oracleHomePath, patchID, activate,
                restore);
        } catch (NoSuchMethodException e) {
            OLogger.printlnOnLog("No patchgen tool for this home: " + e.getMessage());
            return;
        }
        if (cmd == null || cmd.trim().isEmpty() || !Rules.SystemWrite_continue()) {
            return;
        }
        SystemCall.ExecReturn r = SystemCall.runtimeExec(new String[] {cmd}, oracleHomePath);
        OLogger.printlnOnLog(r.getNormalMessage());
        if (!r.isOK()) {
            OLogger.warn("patchgen failed for patch " + patchID + " (status " + r.getExitCode()
                + "): " + r.getErrorMessage().trim());
        }
    }
}
