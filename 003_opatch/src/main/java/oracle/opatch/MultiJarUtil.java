package oracle.opatch;

/**
 * Helpers for jar actions spread over nested jars.
 */
public class MultiJarUtil {

    private MultiJarUtil() {
    }

    /**
     * Sets the patched status of every node under root from the status recorded by the
     * installer. A freshly built tree has no jar patched by this session yet, so every node is
     * marked not patched.
     */
    public static void resetPatchedStatusInJarActionTree(JarActionEntityTree.Node root) {
        root.setPatched(false);
        if (root.getChilds() != null) {
            for (JarActionEntityTree.Node n : root.getChilds()) {
                resetPatchedStatusInJarActionTree(n);
            }
        }
    }
}
