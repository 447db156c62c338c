package oracle.opatch;

import oracle.opatch.twophase.ExitTwoPhaseException;
import oracle.opatch.twophase.TwoPhaseOperations;

/**
 * Two-phase (CAS) patching: phase one prepares the operation, phase two commits it.
 */
public enum OPatchOverCAS {
    INSTANCE;

    /** Phase one. Throws ExitTwoPhaseException when the operation must run the legacy way. */
    public void prepareTwoPhasePatching(TwoPhaseOperations operation) throws ExitTwoPhaseException {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Phase two: commits what phase one prepared. */
    public void commitTwoPhasePatching() throws ExitTwoPhaseException {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Removes the CAS state left by this session. */
    public void cleanupCAS() {
        throw new UnsupportedOperationException("SKEL");
    }
}
