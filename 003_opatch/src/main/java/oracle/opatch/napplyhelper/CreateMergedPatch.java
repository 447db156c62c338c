package oracle.opatch.napplyhelper;

import java.util.ArrayList;

import oracle.opatch.MergedPatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;

/**
 * napply step: builds one MergedPatchObject over all the patches to apply and auto-roll back.
 */
public class CreateMergedPatch {

    private final NApplyData data;

    public CreateMergedPatch(NApplyData data) {
        this.data = data;
    }

    /** Sets data.mpo and data.patchesMerged (never null). */
    public void merge(String oracleHomePath, NApplyData data) {
        MergedPatchObject mpo = new MergedPatchObject(OPatchEnv.getNApplySessionName());
        ArrayList<PatchObject> merged = new ArrayList<PatchObject>();
        for (PatchObject po : data.getApPatchObjects()) {
            mpo.merge(oracleHomePath, po, false);
            merged.add(po);
        }
        for (PatchObject po : data.getArbPatchObjects()) {
            mpo.merge(oracleHomePath, po, true);
            merged.add(po);
        }
        data.setMpo(mpo);
        data.setPatchesMerged(merged);
    }
}
