package oracle.opatch;

import oracle.opatch.ipm.IIPMReadServices;

/**
 * Cluster (RAC) view of a home: what kind of cluster it is and whether a patch must be
 * propagated or run on remote nodes.
 */
public class Rac {

    /**
     * Cluster kind and nodes of a home. NO_RAC and SINGLE_NODE are shared instances, compared
     * with ==; a multi-node home gets its own instance with its nodes.
     */
    public static class RacType {

        public static final RacType NO_RAC = new RacType("NO_RAC", null, null);
        public static final RacType SINGLE_NODE = new RacType("SINGLE_NODE", null, null);

        private final String detail;
        private final String localNode;
        private final String[] remoteNodes;

        public RacType(String detail, String localNode, String[] remoteNodes) {
            this.detail = detail;
            this.localNode = localNode;
            this.remoteNodes = remoteNodes;
        }

        public String getDetail() {
            return detail;
        }

        public String getLocalNode() {
            return localNode;
        }

        public String[] getRemoteNodes() {
            return remoteNodes;
        }
    }

    private final String oracleHomePath;

    public Rac(String oracleHomePath) {
        this.oracleHomePath = oracleHomePath;
    }

    /** The cluster kind of the home, from its inventory (readServices may be null). */
    public RacType getInstance(IIPMReadServices readServices) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** As getInstance(readServices); flag asks for the node list to be filled in. */
    public RacType getInstance(IIPMReadServices readServices, boolean flag) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** True when patched files must be copied to remote nodes (false for NO_RAC, SINGLE_NODE). */
    public boolean shouldPropagate(RacType racType) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** True when OPatch must run on remote nodes (false for NO_RAC, SINGLE_NODE). */
    public boolean shouldRemoteRun(RacType racType) {
        throw new UnsupportedOperationException("SKEL");
    }
}
