package oracle.opatch.opatchsdk.patchrepresentation;

/**
 * A patch package as read by OPatchPatchFactory, with its kind.
 */
public class PatchVariant {

    private final PatchType patchType;

    public PatchVariant(PatchType patchType) {
        this.patchType = patchType;
    }

    public PatchType getPatchType() {
        return patchType;
    }
}
