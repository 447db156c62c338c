package oracle.opatch;

/**
 * Unchecked failure raised when a symbol of a patched library cannot be resolved.
 */
public class SymbolFailureException extends RuntimeException {

    public SymbolFailureException(String message) {
        super(message);
    }

    public SymbolFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public SymbolFailureException(Throwable cause) {
        super(cause);
    }
}
