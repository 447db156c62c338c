package oracle.opatch.napplyhelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.Rules;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OPatchUtilHelper;

/**
 * napply step: runs the pre scripts of all patches once before applying
 * (&lt;patch&gt;/custom/scripts/pre, run as "pre -apply &lt;id&gt; &lt;-pre options&gt;").
 */
public class RunConsolidatedScripts {

    private final NApplyData data;

    public RunConsolidatedScripts(NApplyData data) {
        this.data = data;
    }

    public void runScripts(String oracleHomePath, NApplyData data) {
        for (PatchObject po : data.getApPatchObjects()) {
            runScript(oracleHomePath, po, "pre",
                OPatchSessionHelper.getPreScriptActionArgument(po.getPatchID()));
        }
    }

    /** The incoming patches of data (can-go patches once known, else all of them). */
    static List<PatchObject> incoming(String oracleHomePath, NApplyData data) {
        OneOffEntry[] entries = data.getCanGoPatches().size() > 0
            ? data.getCanGoPatches().getAllElements() : data.getPatchesToApply();
        List<PatchObject> out = new ArrayList<PatchObject>();
        for (OneOffEntry e : entries) {
            PatchObject po = OPatchUtilHelper.getIncomingPatch(e);
            if (po != null) {
                out.add(po);
            }
        }
        return out;
    }

    /**
     * Runs custom/scripts/&lt;name&gt; of the patch with the arguments (in the patch folder,
     * ORACLE_HOME set); none when the patch has no such script, in report mode, or when the
     * patch's pre/post/init scripts are disabled. RuntimeException when it fails.
     */
    static void runScript(String oracleHomePath, PatchObject po, String name, String args) {
        Path script = Paths.get(po.getPatchLocation(), "custom", "scripts", name);
        if (!Files.isRegularFile(script) || !Rules.SystemWrite_continue()
            || po.isPrePostInitDisabled()) {
            return;
        }
        OLogger.println("Running the " + name + " script of patch " + po.getPatchID() + "...");
        String[] words = args.trim().split("\\s+");
        String[] cmd = new String[words.length + 2];
        cmd[0] = OPatchEnv.isWindows() ? "cmd" : "sh";
        cmd[1] = script.toString();
        System.arraycopy(words, 0, cmd, 2, words.length);
        oracle.opatch.OUIReplacer.setEnv("ORACLE_HOME", oracleHomePath);
        SystemCall.ExecReturn r = SystemCall.runtimeExec(cmd, po.getPatchLocation());
        if (!r.getNormalMessage().isEmpty()) {
            OLogger.println(r.getNormalMessage().trim());
        }
        if (!r.isOK()) {
            throw new RuntimeException("The " + name + " script of patch " + po.getPatchID()
                + " failed (status " + r.getExitCode() + "): " + r.getErrorMessage().trim());
        }
    }
}
