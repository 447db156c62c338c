package oracle.opatch.napplyhelper;

/**
 * napply step: validates the metadata and layout of each incoming patch.
 */
public class PatchValidation {

    private final NApplyData data;

    public PatchValidation(NApplyData data) {
        this.data = data;
    }

    /** Throws PatchValidationException for a bad patch. */
    public void validatePatch(NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }
}
