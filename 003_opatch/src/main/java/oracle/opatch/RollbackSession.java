package oracle.opatch;

/**
 * Rolls back one patch from a home. Reached only through OPatchACL.
 */
public class RollbackSession extends OPatchSession {

    RollbackSession() {
    }

    /**
     * Restores the files the patch changed from its apply-time backup and deletes the files it
     * added, skipping the steps the PatchObject has disabled. Throws RuntimeException on failure.
     */
    void process(String patchLoc, String patchID, String oracleHomePath, PatchObject po) {
        throw new UnsupportedOperationException("SKEL");
    }
}
