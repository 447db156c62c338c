/*
 * Declares, as abstract methods, the operations a concrete cipher must supply, in the shape of the
 * standard JCE CipherSpi. These cover mode and padding setup, size and parameter queries, and
 * three init forms that differ in how parameters arrive. update and doFinal each come in a
 * returning form and a write-into-buffer form.
 */
package oracle.opatch.security.misc;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Random;

/**
 * Service-provider side of a cipher: the operations a concrete cipher implements.
 */
public abstract class CipherSpiBase {
  protected abstract void setMode(String mode);

  protected abstract void setPadding(String padding);

  protected abstract int getBlockSize();

  protected abstract int getOutputSize(int inputLen);

  protected abstract byte[] getIV();

  protected abstract AlgorithmParameters getParameters();

  /**
   * The random source is a java.util.Random, not a SecureRandom.
   */
  protected abstract void init(int opmode, Key key, Random random) throws InvalidKeyException;

  protected abstract void init(int opmode, Key key, AlgorithmParameterSpec algSpec, Random random)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  protected abstract void init(int opmode, Key key, AlgorithmParameters algParams, Random random)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  protected abstract byte[] update(byte[] input, int offset, int length);

  /**
   * Of the two update forms, only this buffer form declares UpdateException.
   */
  protected abstract int update(byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
      throws UpdateException;

  protected abstract byte[] doFinal(byte[] input, int offset, int length) throws CryptoException,
      IntegrityException;

  /**
   * Like the returning doFinal it can fail with CryptoException or IntegrityException, and it adds
   * UpdateException.
   */
  protected abstract int doFinal(byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
      throws UpdateException, CryptoException, IntegrityException;
}
