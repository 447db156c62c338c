package oracle.opatch.napplyhelper;

/**
 * napply step: settles the final list of patches to apply and to auto-roll back.
 */
public class GetFinalList {

    private final NApplyData data;

    public GetFinalList(NApplyData data) {
        this.data = data;
    }

    /**
     * Sets data.apPatchObjects, apOneOffs, patchesToApply (same order as apPatchObjects),
     * arbPatchObjects and finalList.
     */
    public void getFinal(String oracleHomePath, NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }
}
