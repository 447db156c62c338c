package oracle.opatch.security.misc;

import java.security.AlgorithmParameters;

/**
 * The block cipher a DerivedKeyCipher delegates sizes, IV, parameters and the final step to.
 */
public interface CipherEngine {
  int getBlockSize();

  int getOutputSize(int inputLen);

  byte[] getIV();

  AlgorithmParameters getParameters();

  byte[] doFinal(byte[] input, int offset, int length) throws CryptoException, IntegrityException;

  int doFinal(byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
      throws UpdateException, CryptoException, IntegrityException;
}
