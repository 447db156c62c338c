package oracle.opatch.napplyhelper;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchValidationException;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchutil.OPatchUtilHelper;

/**
 * napply step: validates the metadata and layout of each incoming patch.
 */
public class PatchValidation {

    private final NApplyData data;

    public PatchValidation(NApplyData data) {
        this.data = data;
    }

    /**
     * Throws PatchValidationException for a bad patch: no ID, or an action that cannot be applied
     * (PrereqAPI.checkApplicable: its payload under files/ is missing, or its home file cannot be
     * written).
     */
    public void validatePatch(NApplyData data) {
        StringBuilder errors = new StringBuilder();
        List<PatchObject> patches = new ArrayList<PatchObject>();
        for (OneOffEntry entry : data.getPatchesToApply()) {
            PatchObject po = OPatchUtilHelper.getIncomingPatch(entry);
            if (po == null) {
                continue;
            }
            if (po.getPatchID() == null || po.getPatchID().trim().isEmpty()) {
                errors.append("\n  the patch at \"").append(po.getPatchLocation())
                    .append("\" has no ID");
                continue;
            }
            patches.add(po);
        }
        PrereqResult applicable = PrereqAPI.checkApplicable(OPatchEnv.getOracleHome(),
            patches.toArray(new PatchObject[0]));
        if (applicable.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            errors.append(applicable.toString().replace("\n", "\n  "));
        }
        if (errors.length() > 0) {
            throw new PatchValidationException("Patch validation failed:" + errors);
        }
    }
}
