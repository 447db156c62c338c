package oracle.opatch;

/**
 * Unchecked signal that OPatch stops the current operation, e.g. when the user answers no.
 */
public class ExitOPatchException extends RuntimeException {

    public ExitOPatchException(String message) {
        super(message);
    }

    public ExitOPatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExitOPatchException(Throwable cause) {
        super(cause);
    }
}
