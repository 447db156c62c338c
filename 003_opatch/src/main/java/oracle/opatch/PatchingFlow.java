package oracle.opatch;

/**
 * How a patching run is carried out: the plain (legacy) flow, the two-phase flow, or the flow
 * over a CAS repository. OPatchEnv.getPatchingFlow() returns LEGACY unless told otherwise.
 */
public enum PatchingFlow {
    LEGACY,
    TWO_PHASE,
    CAS_REPO
}
