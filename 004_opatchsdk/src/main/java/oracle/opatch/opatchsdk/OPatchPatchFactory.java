package oracle.opatch.opatchsdk;

import oracle.opatch.opatchsdk.patchrepresentation.InvalidPatchPackageException;
import oracle.opatch.opatchsdk.patchrepresentation.PatchVariant;
import oracle.opatch.patchsdk.PatchPackageException;

/**
 * Reads a patch package location into a PatchVariant.
 */
public class OPatchPatchFactory {

    private OPatchPatchFactory() {}

    /**
     * @throws InvalidPatchPackageException if the location is not a patch package
     * @throws PatchPackageException if the package cannot be read as a good patch
     */
    public static PatchVariant getPatchInstance(String patchLocation)
            throws PatchPackageException, InvalidPatchPackageException {
        throw new UnsupportedOperationException("SKEL");
    }
}
