package oracle.opatch;

/**
 * Base of the patching sessions. The shared session objects are APPLY (one patch apply),
 * ROLLBACK (one patch rollback) and UTIL (the util session, used as a tag in verbose output).
 */
public class OPatchSession {

    public static final ApplySession APPLY = new ApplySession();
    public static final RollbackSession ROLLBACK = new RollbackSession();
    public static final OPatchSession UTIL = new OPatchSession();

    protected OPatchSession() {
    }

    /** The OPatch version string. */
    public static String getVersion() {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Runs the user's custom script if one is configured; otherwise nothing. */
    public static void runCustomScript() {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Runs patchgen for a patch that was made active (activate=true) or inactive. */
    public static void runPatchgen(String oracleHomePath, String patchID, boolean activate,
                                  boolean flag) {
        throw new UnsupportedOperationException("SKEL");
    }
}
