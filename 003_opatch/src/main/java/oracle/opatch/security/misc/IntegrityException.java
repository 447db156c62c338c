package oracle.opatch.security.misc;

/**
 * Checked failure of a cipher operation.
 */
public class IntegrityException extends Exception {
  public IntegrityException(String message) {
    super(message);
  }
}
