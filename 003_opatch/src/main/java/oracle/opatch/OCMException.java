package oracle.opatch;

/**
 * Unchecked failure while validating or configuring OCM for a home.
 */
public class OCMException extends RuntimeException {

    public OCMException(String message) {
        super(message);
    }

    public OCMException(String message, Throwable cause) {
        super(message, cause);
    }

    public OCMException(Throwable cause) {
        super(cause);
    }
}
