package oracle.opatch.patchlevel;

import java.util.Collection;

import oracle.opatch.conflicttextualinterpreter.IPatch;

/**
 * Patch-level checks run before conflict analysis when CUP is supported: among incoming patches,
 * incoming against home patches, and among home patches. Either collection may be null.
 */
public class CheckPatchLevel {

    private final Collection<IPatch> pis;
    private final Collection<IPatch> pohs;

    public CheckPatchLevel(Collection<IPatch> pis, Collection<IPatch> pohs) {
        this.pis = pis;
        this.pohs = pohs;
    }

    public void checkBetweenPi() {
        throw new UnsupportedOperationException("SKEL");
    }

    public void checkBetweenPiAndPoh() {
        throw new UnsupportedOperationException("SKEL");
    }

    public void checkBetweenPoh() {
        throw new UnsupportedOperationException("SKEL");
    }
}
