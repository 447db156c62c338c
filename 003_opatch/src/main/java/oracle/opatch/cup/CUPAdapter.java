package oracle.opatch.cup;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;

/**
 * Gives the CUP (upgrade) components of a patch: the included components of a patch of subtype
 * "upgrade". A plain one-off has none.
 */
public class CUPAdapter {

    private final PatchObject patch;

    public CUPAdapter(PatchObject patch) {
        this.patch = patch;
    }

    /** The CUP components of the patch; empty (not null) for a one-off. */
    public List<CUPPatchComponent> getCUPPatchComponentList() {
        List<CUPPatchComponent> list = new ArrayList<CUPPatchComponent>();
        if ("upgrade".equalsIgnoreCase(patch.getPatchSubType())) {
            for (PatchComponent pc : patch.getIncludedPatchComponents()) {
                list.add(new CUPPatchComponent(patch, pc));
            }
        }
        return list;
    }
}
