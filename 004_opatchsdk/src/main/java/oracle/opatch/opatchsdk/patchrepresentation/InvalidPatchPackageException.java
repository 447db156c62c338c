package oracle.opatch.opatchsdk.patchrepresentation;

/**
 * Checked error raised when a location is not a patch package at all.
 */
public class InvalidPatchPackageException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidPatchPackageException(String message) {
        super(message);
    }
}
