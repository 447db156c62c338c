package oracle.opatch;

/**
 * Helpers for jar actions spread over nested jars.
 */
public class MultiJarUtil {

    private MultiJarUtil() {
    }

    /**
     * Sets the patched status of every node under root from the status recorded by the
     * installer.
     */
    public static void resetPatchedStatusInJarActionTree(JarActionEntityTree.Node root) {
        throw new UnsupportedOperationException("SKEL");
    }
}
