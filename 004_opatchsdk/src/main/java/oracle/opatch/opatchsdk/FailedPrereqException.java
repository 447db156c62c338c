package oracle.opatch.opatchsdk;

/**
 * Checked error raised when a prerequisite check cannot be run or fails hard.
 */
public class FailedPrereqException extends Exception {

    private static final long serialVersionUID = 1L;

    public FailedPrereqException(String message) {
        super(message);
    }
}
