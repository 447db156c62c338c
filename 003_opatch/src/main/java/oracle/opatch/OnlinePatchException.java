package oracle.opatch;

/**
 * Unchecked failure of an online (hot) patching step.
 */
public class OnlinePatchException extends RuntimeException {

    public OnlinePatchException(String message) {
        super(message);
    }

    public OnlinePatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public OnlinePatchException(Throwable cause) {
        super(cause);
    }
}
