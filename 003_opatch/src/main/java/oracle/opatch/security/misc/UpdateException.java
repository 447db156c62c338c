package oracle.opatch.security.misc;

/**
 * Checked failure of a cipher operation.
 */
public class UpdateException extends Exception {
  public UpdateException(String message) {
    super(message);
  }
}
