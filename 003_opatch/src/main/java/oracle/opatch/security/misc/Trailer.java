package oracle.opatch.security.misc;

import java.util.Arrays;

/**
 * Trailer of a derived-key ciphertext: length bytes of data from offset.
 */
public class Trailer {
  private final byte[] bytes;

  public Trailer(byte[] data, int offset, int length) {
    bytes = Arrays.copyOfRange(data, offset, offset + length);
  }
}
