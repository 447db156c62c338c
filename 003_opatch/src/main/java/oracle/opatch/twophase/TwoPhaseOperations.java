package oracle.opatch.twophase;

/**
 * Operations that can run as two-phase (prepare, then commit) patching.
 */
public enum TwoPhaseOperations {
    NAPPLY,
    NROLLBACK
}
