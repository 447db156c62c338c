package oracle.opatch;

/**
 * Session rules: which kinds of work (inventory reads and writes, changes to the system) the
 * current session may do, and the order in which RAC nodes are patched. In report mode nothing
 * is written.
 */
public class Rules {

    /**
     * Order in which the nodes of a RAC home are patched.
     */
    public enum RacPatchOrder {
        LOCAL,
        ROLLING,
        MIN_DOWNTIME,
        ALL_NODE
    }

    private Rules() {
    }

    public static boolean OUIRead_continue() {
        return true;
    }

    public static boolean OUIWrite_continue() {
        return !OPatchEnv.isReport();
    }

    public static boolean SystemWrite_continue() {
        return !OPatchEnv.isReport();
    }

    /**
     * OCM is configured through the Middleware Home when one is given (-mw_home).
     */
    public static boolean shouldDoMiddlewareHomeOCM() {
        String mwHome = OPatchEnv.getOption("mw_home");
        return mwHome != null && !mwHome.equals("");
    }

    /**
     * The patching order for the remote nodes, from the RAC type of the home and the options:
     * LOCAL with -local or without a cluster; MIN_DOWNTIME for a rolling patch with
     * -minimize_downtime (not in silent mode); ROLLING for a rolling patch without -all_nodes;
     * else ALL_NODE.
     */
    public static RacPatchOrder getRacPatchOrder(Rac.RacType racType, boolean local,
                                                 boolean rolling, boolean minDowntime,
                                                 boolean allNode, boolean silent) {
        if (local || racType == Rac.RacType.NO_RAC || racType == Rac.RacType.SINGLE_NODE) {
            return RacPatchOrder.LOCAL;
        }
        // Minimum downtime asks the user for the node groups, so a silent run cannot use it.
        if (rolling && minDowntime && !silent) {
            return RacPatchOrder.MIN_DOWNTIME;
        }
        if (rolling && !allNode) {
            return RacPatchOrder.ROLLING;
        }
        return RacPatchOrder.ALL_NODE;
    }
}
