package oracle.opatch;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * The cluster kind of the home, from its inventory (readServices may be null): the home
     * property CLUSTER_NODES (comma list) names its nodes; the local node is the -local_node
     * option, else the property LOCAL_NODE, else the host name. No nodes: NO_RAC; only the local
     * node: SINGLE_NODE.
     */
    public RacType getInstance(IIPMReadServices readServices) {
        String nodes = null;
        String local = OPatchEnv.getLocalNode();
        if (readServices != null) {
            nodes = readServices.getAdditionalOracleHomeProperty("CLUSTER_NODES");
            if (local == null || local.isEmpty()) {
                local = readServices.getAdditionalOracleHomeProperty("LOCAL_NODE");
            }
        }
        if (nodes == null || nodes.trim().isEmpty()) {
            return RacType.NO_RAC;
        }
        if (local == null || local.isEmpty()) {
            try {
                local = java.net.InetAddress.getLocalHost().getHostName();
            } catch (java.net.UnknownHostException e) {
                local = "localhost";
            }
        }
        List<String> remote = new ArrayList<String>();
        for (String n : nodes.split(",")) {
            n = n.trim();
            if (!n.isEmpty() && !n.equalsIgnoreCase(local) && !remote.contains(n)) {
                remote.add(n);
            }
        }
        if (remote.isEmpty()) {
            return RacType.SINGLE_NODE;
        }
        return new RacType("RAC (home " + oracleHomePath + ", nodes " + nodes.trim() + ")", local,
            remote.toArray(new String[0]));
    }

    /** As getInstance(readServices); the flag is not used by this reading of the inventory. */
    public RacType getInstance(IIPMReadServices readServices, boolean flag) {
        return getInstance(readServices);
    }

    /** True when patched files must be copied to remote nodes (false for NO_RAC, SINGLE_NODE). */
    public boolean shouldPropagate(RacType racType) {
        return isMultiNode(racType) && !OPatchEnv.isLocal();
    }

    /** True when OPatch must run on remote nodes (false for NO_RAC, SINGLE_NODE). */
    public boolean shouldRemoteRun(RacType racType) {
        return isMultiNode(racType) && !OPatchEnv.isLocal();
    }

    private static boolean isMultiNode(RacType racType) {
        return racType != null && racType != RacType.NO_RAC && racType != RacType.SINGLE_NODE
            && racType.getRemoteNodes() != null && racType.getRemoteNodes().length > 0;
    }
}
