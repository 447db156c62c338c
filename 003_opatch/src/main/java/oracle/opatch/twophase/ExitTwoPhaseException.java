package oracle.opatch.twophase;

/**
 * Thrown by the two-phase (CAS) flow when it cannot go on; napply then falls back to the
 * legacy apply. Not an error.
 */
public class ExitTwoPhaseException extends Exception {

    public ExitTwoPhaseException(String message) {
        super(message);
    }

    public ExitTwoPhaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
