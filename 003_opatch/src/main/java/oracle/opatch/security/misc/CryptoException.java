package oracle.opatch.security.misc;

/**
 * Checked failure of a cipher operation.
 */
public class CryptoException extends Exception {
  public CryptoException(String message) {
    super(message);
  }
}
