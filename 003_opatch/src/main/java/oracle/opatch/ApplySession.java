package oracle.opatch;

import java.util.HashSet;

import oracle.opatch.ipm.IIPMRWServices;

/**
 * Applies one patch to a home. Reached only through OPatchACL.
 */
public class ApplySession extends OPatchSession {

    ApplySession() {
    }

    /**
     * Runs the patch's actions from patchLoc into the home, skipping the steps the PatchObject
     * has disabled. Throws RuntimeException on failure.
     */
    void process(String patchLoc, String oracleHomePath, PatchObject po, HashSet actions) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Checks that the applied files of each patch are in the home and match the patch. */
    void verify(IIPMRWServices rwServices, String oracleHomePath, PatchObject[] patches) {
        throw new UnsupportedOperationException("SKEL");
    }
}
