package oracle.opatch.napplyhelper;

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
        throw new UnsupportedOperationException("SKEL");
    }
}
