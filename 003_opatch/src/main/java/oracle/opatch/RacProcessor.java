package oracle.opatch;

/**
 * Patches the remote nodes of a RAC home after the local node is done.
 */
public class RacProcessor {

    /** Nodes chosen by the user for a minimum-downtime patching run. */
    public static class MinDowntimeNodeSelection {
    }

    /**
     * Copies the listed files (FP, DP) to the remote nodes, removes FR/DR, runs make (MP) and the
     * remote commands (RC), in the given order, for apply or rollback.
     */
    public static void patchRemoteNodes(String oracleHomePath, String[] remoteNodes,
                                        Rules.RacPatchOrder order, String filesToPropagate,
                                        String dirsToPropagate, String filesToRemove,
                                        String dirsToRemove, String makeFile,
                                        String remoteCommands, boolean shutdown,
                                        String sessionName, MinDowntimeNodeSelection selects,
                                        boolean apply, boolean rollback, boolean autoRollback,
                                        String patchStorageRac, String shutdownMsg,
                                        PatchObject[] patches,
                                        PatchObject[] autoRollbackPatches, String localNode,
                                        boolean propagate, boolean remoteRun) {
        throw new UnsupportedOperationException("SKEL");
    }
}
