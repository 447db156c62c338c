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

    /** The memento name: "&lt;operation&gt;_&lt;id&gt;_&lt;uid&gt;", e.g. "napply_1001_77". */
    @Override
    public String toString() {
        return operation + "_" + patch.getCookedPatchID();
    }
}
