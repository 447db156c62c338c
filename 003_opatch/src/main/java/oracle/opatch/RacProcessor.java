/*
 * Reads the six RAC list files named by the caller, then visits each remote node in array order
 * through ssh and scp child processes. For each node it creates directories, copies files when
 * propagate is set, removes files and directories, and, when remoteRun is set, runs make and the
 * remote commands. A null or empty node list or the LOCAL order does nothing, and when system
 * writes are not allowed it only prints what would happen. Any failing command or a "no" answer
 * throws, which stops the loop and leaves the later nodes unvisited.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Patches the remote nodes of a RAC home after the local node is done. The remote work goes
 * through the host's remote copy and remote shell programs, "scp" and "ssh", found on the PATH
 * given to child processes: "scp -p &lt;file&gt; &lt;node&gt;:&lt;file&gt;" and
 * "ssh &lt;node&gt; &lt;command&gt; &lt;args&gt;..." (mkdir -p, rm -f, rm -rf, make -C ... -f ...).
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
        // Only nodes other than the local one are handled here, so a missing node list or the
        // LOCAL order leaves nothing to do.
        if (remoteNodes == null || remoteNodes.length == 0 || order == Rules.RacPatchOrder.LOCAL) {
            return;
        }
        String what = apply ? "apply" : "rollback";
        // This check comes before any list is read, so such a run touches no file and starts no
        // process.
        if (!Rules.SystemWrite_continue()) {
            OLogger.println(sessionName + ": the remote nodes " + Arrays.toString(remoteNodes)
                + " would be patched (" + what + ").");
            return;
        }
        List<String> fp = new ArrayList<String>();
        List<String> dp = new ArrayList<String>();
        List<String> fr = new ArrayList<String>();
        List<String> dr = new ArrayList<String>();
        List<String> mp = new ArrayList<String>();
        List<String> rc = new ArrayList<String>();
        // A null list name reads as an empty list, so that step is skipped for every node; a read
        // failure turns into an unchecked exception.
        try {
            fp.addAll(RacFileCreator.read(filesToPropagate));
            dp.addAll(RacFileCreator.read(dirsToPropagate));
            fr.addAll(RacFileCreator.read(filesToRemove));
            dr.addAll(RacFileCreator.read(dirsToRemove));
            mp.addAll(RacFileCreator.read(makeFile));
            rc.addAll(RacFileCreator.read(remoteCommands));
        } catch (IOException e) {
            throw new RuntimeException("Cannot read the RAC file lists: " + e.getMessage(), e);
        }
        OLogger.println(sessionName + ": patching the remote nodes " + Arrays.toString(remoteNodes)
            + " (" + what + ", order " + order + ").");
        // Prompts apply only to offline runs that ask for a shutdown. With ALL_NODE one prompt
        // before the loop covers every node; any other order asks before each node. Example:
        // shutdown true, not online, order ALL_NODE gives askEach false, so the single prompt
        // fires.
        boolean askEach = shutdown && !OPatchEnv.isOnline()
            && order != Rules.RacPatchOrder.ALL_NODE;
        if (shutdown && !OPatchEnv.isOnline() && !askEach) {
            ask((shutdownMsg == null ? "" : shutdownMsg + "\n")
                + "Please shut down the instances on the remote nodes "
                + Arrays.toString(remoteNodes) + ". Are they ready for patching?");
        }
        for (String node : remoteNodes) {
            if (askEach) {
                ask((shutdownMsg == null ? "" : shutdownMsg + "\n")
                    + "Please shut down the instances on node " + node
                    + ". Is it ready for patching?");
            }
            OLogger.println("Patching remote node " + node + "...");
            // Directories are made first so that files copied in the next step have their parent
            // folders on the node.
            for (String d : dp) {
                remote(node, "mkdir", "-p", home(oracleHomePath, d));
            }
            if (propagate) {
                for (String f : fp) {
                    String path = home(oracleHomePath, f);
                    // The source and the target are the same absolute home path, so the home must
                    // sit at the same location on every node; -p keeps modes and times.
                    run(new String[] {MergedPatchObject.findProgram("scp"), "-p", path,
                        node + ":" + path});
                }
            }
            for (String f : fr) {
                remote(node, "rm", "-f", home(oracleHomePath, f));
            }
            for (String d : dr) {
                remote(node, "rm", "-rf", home(oracleHomePath, d));
            }
            if (remoteRun) {
                for (String m : mp) {
                    // A make line "rdbms/lib m.mk t" becomes "ssh node make -C <home>/rdbms/lib -f
                    // m.mk t"; the path "." maps to the home itself.
                    String[] p = m.split(" ");
                    remote(node, "make", "-C", home(oracleHomePath, p[0]), "-f", p[1], p[2]);
                }
                for (String c : rc) {
                    // The line is split on whitespace and prefixed with ssh and the node, so
                    // quotes inside it are not kept as one argument.
                    List<String> cmd = new ArrayList<String>(Arrays.asList(c.split("\\s+")));
                    cmd.add(0, node);
                    cmd.add(0, MergedPatchObject.findProgram("ssh"));
                    run(cmd.toArray(new String[0]));
                }
            }
            OLogger.println("Remote node " + node + " done.");
        }
    }

    private static void ask(String msg) {
        // A negative answer ends the whole run, even when some nodes are already patched.
        if (!OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer(msg))) {
            throw new ExitOPatchException("Patching of the remote nodes stopped on user's"
                + " request.");
        }
    }

    private static String home(String oracleHomePath, String rel) {
        return rel.equals(".") ? oracleHomePath : oracleHomePath + File.separator + rel;
    }

    private static void remote(String node, String... args) {
        // ssh and the node fill the first two slots; the arguments follow unchanged.
        String[] cmd = new String[args.length + 2];
        cmd[0] = MergedPatchObject.findProgram("ssh");
        cmd[1] = node;
        System.arraycopy(args, 0, cmd, 2, args.length);
        run(cmd);
    }

    private static void run(String[] cmd) {
        SystemCall.ExecReturn r = SystemCall.runtimeExec(cmd, null);
        // The error carries the full command, the exit status and the trimmed error output.
        if (!r.isOK()) {
            throw new RuntimeException("Remote command " + Arrays.toString(cmd) + " failed"
                + " (status " + r.getExitCode() + "): " + r.getErrorMessage().trim());
        }
    }
}
