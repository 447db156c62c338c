package oracle.opatch.opatchprereq;

import oracle.opatch.OneOffEntry;

/**
 * File-version bookkeeping for two-phase patching: checks whether the file versions computed in
 * the first phase still hold and keeps their cached files.
 */
public class ProcessFileVersions {

    public ProcessFileVersions() {
    }

    /**
     * True when the hashes saved in the first phase match the home patches and the incoming
     * patches, so that the pre-computed file versions can be used.
     */
    public boolean validateResult(String oracleHomePath, OneOffEntry[] homePatches,
                                  OneOffEntry[] patchesToApply) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Updates the cached file-version files after the apply.
     */
    public void updateCachedFiles(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Removes the cached file-version files.
     */
    public void cleanCachedFiles(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }
}
