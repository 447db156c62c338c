package oracle.opatch.cup;

import java.util.List;

import oracle.opatch.PatchObject;

/**
 * Gives the CUP (upgrade) components of a patch. A plain one-off has none.
 */
public class CUPAdapter {

    private final PatchObject patch;

    public CUPAdapter(PatchObject patch) {
        this.patch = patch;
    }

    /** The CUP components of the patch; empty (not null) for a one-off. */
    public List<CUPPatchComponent> getCUPPatchComponentList() {
        throw new UnsupportedOperationException("SKEL");
    }
}
