package oracle.opatchauto.core.utility.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.OPatchAutoException;
import oracle.opatchauto.core.binary.OPatchBinarySessionResult;
import oracle.opatchauto.core.binary.SessionPatches;
import oracle.opatchauto.core.utility.OPatchAutoUtilOptions;
import oracle.opatchauto.core.utility.OPatchCoreUtilParam;

/**
 * Query "patchmetadata": the type, ids and feature flags of each given patch location. The result
 * holds one PatchResult per location, in the order given: SUCCESSFUL with the patch ids
 * (comma-separated) as its id, FAILED when the location is not a directory or its patches cannot
 * be read, SKIPPED when it holds no patch. For each successful location L the values
 * "type:L" (ONE_OFF, COMPOSITE or SYSTEM_PATCH), "patch_ids:L", "gi_online:L", "rhp:L",
 * "ru_version:L", "two_stage_rolling:L", "ojvm:L" and "jdk:L" ("true"/"false" for the flags); a
 * system patch answers for its sub-patches together.
 */
public class PatchMetadataQueryOperation implements OPatchAutoCoreUtilOperation
{
    public OPatchBinarySessionResult execute(OPatchCoreUtilParam param) throws OPatchAutoException
    {
        List<String> locations = param.getPatchLocation();
        if (locations == null || locations.isEmpty())
        {
            throw new OPatchAutoException("No patch location is given: use " + OPatchAutoUtilOptions.PATCH_LOCATION.getValue()
                    + " <dir>[,<dir>...].");
        }

        OPatchBinarySessionResult result = new OPatchBinarySessionResult();
        for (String loc : locations)
        {
            SessionPatches.PatchType type = SessionPatches.getPatchType(loc);
            if (type == SessionPatches.PatchType.ERROR)
            {
                result.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(loc, "The patch location does not exist or is not a directory."));
                continue;
            }
            if (type == SessionPatches.PatchType.UNKNOWN)
            {
                result.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(loc, "The patch location holds no patch."));
                continue;
            }

            List<String> probed = (type == SessionPatches.PatchType.SYSTEM_PATCH)
                    ? OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(loc) : Collections.singletonList(loc);
            List<String> ids = new ArrayList<String>();
            boolean giOnline = false, rhp = false, twoStage = false, ojvm = false, jdk = false;
            String ruVersion = "";
            try
            {
                for (String p : probed)
                {
                    ids.addAll(OPatchAutoBinaryUtil.getAllPatchIds(p, OPatchAutoBinaryUtil.isComposite(p)));
                    giOnline |= SessionPatches.isTomcatPatchForApply(p);
                    rhp |= SessionPatches.isRHPPatchForApply(p);
                    twoStage |= SessionPatches.isTwoStageRPForApply(p);
                    jdk |= SessionPatches.isJDKPatchForApply(p);
                    ojvm |= SessionPatches.isOJVMPatching(null, false, false, null, p, null);
                    if (ruVersion.isEmpty())
                    {
                        ruVersion = SessionPatches.getRUVersionForApply(p);
                    }
                }
            }
            catch (OPatchException e)
            {
                result.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(loc, "The patches cannot be read: " + e.getMessage()));
                continue;
            }

            result.addPatchResult(OPatchAutoBinaryUtil.buildSuccessfulPR(loc, String.join(",", ids), ""));
            result.setValue("type:" + loc, type.name());
            result.setValue("patch_ids:" + loc, String.join(",", ids));
            result.setValue("gi_online:" + loc, String.valueOf(giOnline));
            result.setValue("rhp:" + loc, String.valueOf(rhp));
            result.setValue("ru_version:" + loc, ruVersion);
            result.setValue("two_stage_rolling:" + loc, String.valueOf(twoStage));
            result.setValue("ojvm:" + loc, String.valueOf(ojvm));
            result.setValue("jdk:" + loc, String.valueOf(jdk));
            OACLogger.info("Patch metadata of " + loc + ": " + type + " " + ids);
        }
        return result;
    }
}
