package oracle.opatch.security.misc;

/**
 * Header of a derived-key ciphertext.
 */
public class Header {
}
