package oracle.opatch;

/**
 * Unchecked failure raised when a patch's metadata or structure is not valid.
 */
public class PatchValidationException extends RuntimeException {

    public PatchValidationException(String message) {
        super(message);
    }

    public PatchValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PatchValidationException(Throwable cause) {
        super(cause);
    }
}
