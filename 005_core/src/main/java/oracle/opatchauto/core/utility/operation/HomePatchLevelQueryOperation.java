package oracle.opatchauto.core.utility.operation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.OPatchAutoException;
import oracle.opatchauto.core.binary.OPatchBinarySessionResult;
import oracle.opatchauto.core.utility.OPatchAutoUtilOptions;
import oracle.opatchauto.core.utility.OPatchCoreUtilParam;

/**
 * Query "patchlevel": the patches installed and active in the given Oracle home. The result holds
 * one SUCCESSFUL PatchResult per active patch (its id, no location), in apply order, and the
 * values "oracle_home", "patch_ids" (comma-separated, apply order) and "ru_version" (that of the
 * latest applied patch giving one; "" when none does).
 */
public class HomePatchLevelQueryOperation implements OPatchAutoCoreUtilOperation
{
    public OPatchBinarySessionResult execute(OPatchCoreUtilParam param) throws OPatchAutoException
    {
        String oh = param.getOracleHome();
        if (oh == null || oh.isEmpty())
        {
            throw new OPatchAutoException("No Oracle home is given: use " + OPatchAutoUtilOptions.ORACLE_HOME.getValue() + " <home>.");
        }
        if (!new File(oh).isDirectory())
        {
            throw new OPatchAutoException("The Oracle home \"" + oh + "\" does not exist.");
        }
        OPatchPatch[] patches = OPatchAutoBinaryUtil.getPatchListFromHome(oh, null);
        if (patches == null)
        {
            throw new OPatchAutoException("Unable to read the patches installed in the Oracle home \"" + oh + "\".");
        }

        OPatchBinarySessionResult result = new OPatchBinarySessionResult();
        List<String> ids = new ArrayList<String>();
        String ruVersion = "";
        for (OPatchPatch patch : patches)
        {
            ids.add(patch.getPatchId());
            result.addPatchResult(OPatchAutoBinaryUtil.buildSuccessfulPRwithID(patch.getPatchId(), ""));
            if (!patch.getPo().getPatchInventory().getRUVersion().isEmpty())
            {
                ruVersion = patch.getPo().getPatchInventory().getRUVersion();
            }
        }
        result.setValue("oracle_home", oh);
        result.setValue("patch_ids", String.join(",", ids));
        result.setValue("ru_version", ruVersion);
        OACLogger.info("Patch level of " + oh + ": " + ids + " RU version " + ruVersion);
        return result;
    }
}
