package oracle.opatch.napplyhelper;

import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.PatchObject;

/**
 * napply step: runs the init script of each patch that has one
 * (&lt;patch&gt;/custom/scripts/init, run as "init -apply &lt;id&gt; &lt;-init options&gt;").
 */
public class RunInit {

    private final NApplyData data;

    public RunInit(NApplyData data) {
        this.data = data;
    }

    public void runInit(String oracleHomePath, NApplyData data) {
        for (PatchObject po : RunConsolidatedScripts.incoming(oracleHomePath, data)) {
            RunConsolidatedScripts.runScript(oracleHomePath, po, "init",
                OPatchSessionHelper.getInitScriptActionArgument(po.getPatchID()));
        }
    }
}
