package oracle.opatch.cas;

import oracle.opatch.PatchObject;

/**
 * Key naming the patch memento of one operation ("napply", "nrollback") on a patch in the CAS
 * repository flow.
 */
public class OPatchPatchKey {

    private final PatchObject patch;
    private final String operation;

    public OPatchPatchKey(PatchObject patch, String operation) {
        this.patch = patch;
        this.operation = operation;
    }

    /** The memento name built from the patch and the operation. */
    @Override
    public String toString() {
        throw new UnsupportedOperationException("SKEL");
    }
}
