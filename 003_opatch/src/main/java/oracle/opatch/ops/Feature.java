package oracle.opatch.ops;

/**
 * Optional features OPatch may support in a run.
 */
public enum Feature {
    /** Patching over a CAS (content-addressed) repository. */
    CAS,
    /** The Fusion Applications two-phase flow. */
    FA_TWO_PHASE
}
