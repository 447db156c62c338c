package oracle.opatch;

/**
 * The OPatch tool settings: where the helper commands of OPatch are.
 */
public class OPatchProperty {

    public OPatchProperty() {
    }

    /** The patchgen command; NoSuchMethodException when it is not defined. */
    public String getPatchgenCommand() throws NoSuchMethodException {
        throw new UnsupportedOperationException("SKEL");
    }

    /** The ptlpatch command; NoSuchMethodException when it is not defined. */
    public String getPtlpatchCommand() throws NoSuchMethodException {
        throw new UnsupportedOperationException("SKEL");
    }
}
