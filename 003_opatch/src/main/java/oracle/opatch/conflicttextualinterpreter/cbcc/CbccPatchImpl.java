/*
 * Adapts a conflict-analysis Patch to CbccPatch: getPatchId passes through to the wrapped patch,
 * which getPatch also returns.
 */
package oracle.opatch.conflicttextualinterpreter.cbcc;

import oracle.opatch.conflicttextualinterpreter.Patch;

/**
 * CbccPatch over a conflict-analysis Patch.
 */
public class CbccPatchImpl implements CbccPatch {

    private final Patch patch;

    public CbccPatchImpl(Patch patch) {
        this.patch = patch;
    }

    public Patch getPatch() {
        return patch;
    }

    @Override
    public String getPatchId() {
        return patch.getPatchId();
    }
}
