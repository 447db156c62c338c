package oracle.opatch;

import java.util.List;

/**
 * Shared tree of the jar actions of the patch being processed. A node stands for a jar (or a
 * jar inside a jar); its children are the nested entries touched by the actions.
 */
public class JarActionEntityTree {

    /**
     * One node of the tree.
     */
    public static class Node {
        private List<Node> childs;

        public List<Node> getChilds() {
            return childs;
        }

        public void setChilds(List<Node> childs) {
            this.childs = childs;
        }
    }

    private static Node root = new Node();

    private JarActionEntityTree() {
    }

    public static Node getRoot() {
        return root;
    }

    /**
     * Adds the nodes for the jar action's jar path under the parent, reusing existing nodes.
     */
    public static void addJarActionNodes(String oracleHomePath, JarAction jarAction, Node parent) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Adds the nodes for the delete-jar action's jar path under the parent, reusing existing
     * nodes.
     */
    public static void addJarActionNodes(String oracleHomePath, DeleteJarAction deleteJarAction,
                                         Node parent) {
        throw new UnsupportedOperationException("SKEL");
    }
}
