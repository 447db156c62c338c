package oracle.opatch;

import java.util.HashMap;

/**
 * Support for jar and delete-jar actions: the cache of delete-jar work of a session and the
 * verification of applied jar actions.
 */
public class JarActionHelper {

    private JarActionHelper() {
    }

    /**
     * Starts an empty delete-jar action cache.
     */
    public static void initDeleteJarActionCache() {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Drops the delete-jar action cache and whatever it holds on disk.
     */
    public static void cleanUpDeleteJarActionCache() {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Verifies the jar actions of the jar action tree against the home. Maps each class name to
     * Boolean.TRUE or Boolean.FALSE.
     */
    public static HashMap verify(String oracleHomePath, String patchLoc) {
        throw new UnsupportedOperationException("SKEL");
    }
}
