package oracle.opatch;

/**
 * Helpers for jar actions spread over nested jars.
 */
public class MultiJarUtil {

    private MultiJarUtil() {
    }

    /**
     * Resets the patched status of the nodes under root. The nodes keep no patched status (jar
     * actions are applied and verified from the actions each node holds), so there is nothing
     * to reset.
     */
    public static void resetPatchedStatusInJarActionTree(JarActionEntityTree.Node root) {
    }
}
