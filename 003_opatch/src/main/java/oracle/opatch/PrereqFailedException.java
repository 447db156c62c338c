package oracle.opatch;

/**
 * Unchecked failure of a prerequisite check; the message names the check.
 */
public class PrereqFailedException extends RuntimeException {

    public PrereqFailedException(String message) {
        super(message);
    }

    public PrereqFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrereqFailedException(Throwable cause) {
        super(cause);
    }
}
