package oracle.opatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared tree of the jar actions of the patch being processed. Under the root, a node stands for
 * a jar of the home (its home-relative path); under a jar, a node stands for a jar nested in it
 * (its path inside the outer jar). Each node holds the jar and delete-jar actions on its jar.
 */
public class JarActionEntityTree {

    /**
     * One node of the tree.
     */
    public static class Node {
        private List<Node> childs;
        private final String name;
        private final List<PatchAction> actions = new ArrayList<PatchAction>();

        public Node() {
            this("");
        }

        Node(String name) {
            this.name = name;
        }

        public List<Node> getChilds() {
            return childs;
        }

        public void setChilds(List<Node> childs) {
            this.childs = childs;
        }

        /** The home-relative path of the jar, or the path of a nested jar inside its parent. */
        public String getName() {
            return name;
        }

        /** The jar and delete-jar actions on this node's jar. */
        public List<PatchAction> getActions() {
            return actions;
        }

        /* The child of that name, added when missing. */
        Node child(String childName) {
            if (childs == null) {
                childs = new ArrayList<Node>();
            }
            for (Node n : childs) {
                if (n.name.equals(childName)) {
                    return n;
                }
            }
            Node n = new Node(childName);
            childs.add(n);
            return n;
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
        Node node = parent.child(jarFile(jarAction.getJarPath(), jarAction.getJarName()));
        if (jarAction.isMultiLevel()) {
            String childPath = jarAction.getChildPath();
            node = node.child(childPath.substring(0,
                childPath.length() - jarAction.getClassName().length() - 1));
        }
        node.getActions().add(jarAction);
    }

    /**
     * Adds the nodes for the delete-jar action's jar path under the parent, reusing existing
     * nodes.
     */
    public static void addJarActionNodes(String oracleHomePath, DeleteJarAction deleteJarAction,
                                         Node parent) {
        parent.child(jarFile(deleteJarAction.getJarPath(), deleteJarAction.getJarName()))
            .getActions().add(deleteJarAction);
    }

    static String jarFile(String jarPath, String jarName) {
        return jarPath.isEmpty() ? jarName : jarPath + File.separator + jarName;
    }
}
