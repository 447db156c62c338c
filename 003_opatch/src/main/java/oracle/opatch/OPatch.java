package oracle.opatch;

/**
 * The OPatch program. For now only its exit point.
 */
public class OPatch {

    private OPatch() {
    }

    /** Ends the JVM with the given status. */
    public static void exit(int status) {
        System.exit(status);
    }
}
