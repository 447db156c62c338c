package oracle.opatch.napplyhelper;

import java.util.HashMap;
import java.util.Map;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchutil.OPatchUtilHelper;

/**
 * napply step: settles the final list of patches to apply and to auto-roll back.
 */
public class GetFinalList {

    private final NApplyData data;

    public GetFinalList(NApplyData data) {
        this.data = data;
    }

    /**
     * Sets data.apPatchObjects (can-go patches in apply order: overlays after their base),
     * apOneOffs, patchesToApply (same order as apPatchObjects), arbPatchObjects and finalList.
     * The auto-rollback patches are also kept in OPatchUtilHelper and OPatchEnv for the apply.
     */
    public void getFinal(String oracleHomePath, NApplyData data) {
        String session = OPatchEnv.getNApplySessionName();
        OneOffEntry[] canGo = data.getCanGoPatches().getAllElements();
        PatchObject[] unsorted = OPatchUtilHelper.getPatchesToApply(oracleHomePath, canGo, session);
        Map<PatchObject, OneOffEntry> entryOf = new HashMap<PatchObject, OneOffEntry>();
        for (int i = 0; i < canGo.length; i++) {
            entryOf.put(unsorted[i], canGo[i]);
        }
        PatchObject[] ap = OPatchSessionHelper.sortOnOverlay(unsorted, true);
        OneOffEntry[] apOneOffs = new OneOffEntry[ap.length];
        StringBuilder finalList = new StringBuilder();
        for (int i = 0; i < ap.length; i++) {
            apOneOffs[i] = entryOf.get(ap[i]);
            finalList.append(i == 0 ? "" : " ").append(ap[i].getPatchID());
        }
        data.setApPatchObjects(ap);
        data.setApOneOffs(apOneOffs);
        data.setPatchesToApply(apOneOffs);
        data.setFinalList(finalList.toString());

        OneOffEntry[] rb = data.getRollbackPatches().getAllElements();
        PatchObject[] arb = new PatchObject[0];
        if (rb.length > 0) {
            String[] ids = new String[rb.length];
            for (int i = 0; i < rb.length; i++) {
                ids[i] = rb[i].getID();
            }
            arb = OPatchUtilHelper.getPatchesToRollback(oracleHomePath, ids, session);
        }
        data.setArbPatchObjects(arb);
        OPatchUtilHelper.setAutoRollback(rb, arb);
        OPatchEnv.setArbPatchObjectsForRLib(arb);
    }
}
