package oracle.opatch.patchsdk;

/**
 * Checked error raised when a patch package is present but cannot be read as a good patch.
 */
public class PatchPackageException extends Exception {

    private static final long serialVersionUID = 1L;

    public PatchPackageException(String message, Throwable cause) {
        super(message, cause);
    }
}
