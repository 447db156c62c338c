package oracle.opatch;

/**
 * Helpers of the two-phase (CAS) flow.
 */
public class OPatchOverCASUtil {

    /** Removes the two-phase cache of the home after phase two. */
    public static void cleanupCache(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }
}
