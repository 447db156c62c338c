package oracle.opatch.opatchsdk;

/**
 * Checked error of the OPatch SDK, e.g. a location that cannot be read as a patch.
 */
public class OPatchException extends Exception {

    private static final long serialVersionUID = 1L;

    public OPatchException(String message) {
        super(message);
    }

    public OPatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
