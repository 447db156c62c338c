/*
 * Derives key material from a key, a seed and a round count, and hands block size, output size,
 * IV, parameters and final processing to a wrapped CipherEngine. deriveKeyStream fills each
 * 20-byte block by hashing the key with the seed plus a block index through digestPair. It then
 * chains further rounds and XOR-folds them into the block. extractTrailer treats the last eight
 * bytes of a buffer as the trailer.
 */
package oracle.opatch.security.misc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Random;
import java.util.Stack;

public class DerivedKeyCipher extends CipherSpiBase {
  /**
   * Delegate for getBlockSize, getOutputSize, getIV, getParameters and both doFinal methods; each
   * dereferences it, so it must be set before any of them runs.
   */
  private CipherEngine engine;
  private AlgorithmParameters params;

  private static final int BASE_LEN = 24;
  private static final int LENGTH_SIZE = 8;
  /**
   * Equals the SHA-1 digest length, which is the size of each derived block.
   */
  private static final int HASH_SIZE = 20;

  static Stack lockstepHashBuffers = new Stack();
  
  /**
   * Always ignored.
   */
  @Override
  protected void setMode(String mode) {

  }

  /**
   * Always ignored.
   */
  @Override
  protected void setPadding(String padding) {

  }

  @Override
  protected int getBlockSize() {
    return engine.getBlockSize();
  }

  @Override
  protected int getOutputSize(int inputLen) {
    return engine.getOutputSize(inputLen);
  }

  @Override
  protected byte[] getIV() {
    return engine.getIV();
  }

  @Override
  protected AlgorithmParameters getParameters() {
    return engine.getParameters();
  }

  @Override
  protected void init(int opmode, Key key, Random random) throws InvalidKeyException {

  }

  @Override
  protected void init(int opmode, Key key, AlgorithmParameterSpec algSpec, Random random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
  }

  @Override
  protected void init(int opmode, Key key, AlgorithmParameters algParams, Random random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
  }

  @Override
  protected byte[] update(byte[] input, int offset, int length) {
    return null;
  }

  @Override
  protected int update(byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
      throws UpdateException {
    return 0;
  }

  @Override
  protected byte[] doFinal(byte[] input, int offset, int length) throws CryptoException,
      IntegrityException {
    return engine.doFinal(input, offset, length);
  }

  @Override
  protected int doFinal(byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
      throws UpdateException, CryptoException, IntegrityException {
    return engine.doFinal(input, inOffset, inLen, output, outOffset);
  }

  /**
   * Derives key material by repeatedly hashing the seed plus a block index with the key,
   * XOR-folding every round's output into the block.
   */
  private byte[] deriveKeyStream(Key key, DerivationInput input)
      throws NoSuchAlgorithmException, IOException, InvalidKeyException {
    byte[] seed = input.getSeed();
    byte[] keyBytes = key.getEncoded();
    int rounds = input.getRounds();
    int blockSize = engine.getBlockSize();
    // Example: with an engine block size of 16, totalLen is 40, blocks is ceil(40/20) = 2 and
    // leftOver is 40 - 20 = 20; with block size 8, totalLen is 32 and leftOver is 12.
    int totalLen = BASE_LEN + blockSize;
    int blockBytes = HASH_SIZE;
    int blocks = (int) Math.ceil((double) totalLen / blockBytes);
    int leftOver = totalLen - (blocks - 1) * blockBytes;

    byte[] out = new byte[totalLen];

    byte[][] chunks = new byte[blocks][blockBytes];
    byte[][] hashes = new byte[rounds][blockBytes];
    // Holds the seed followed by a 4-byte block index; only the index bytes are rewritten for each
    // block.
    byte[] buffer = new byte[seed.length + 4];

    for (int i = 0; i < seed.length; i++) {
      buffer[i] = seed[i];
    }

    for (int i = 0; i < blocks; i++) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
      DataOutputStream dos = new DataOutputStream(baos);
      // writeInt is big-endian, so block 1 contributes the bytes 00 00 00 01.
      dos.writeInt(i);
      byte[] indexBytes = baos.toByteArray();

      for (int j = 0; j < 4; j++) {
        buffer[seed.length + j] = indexBytes[j];
      }

      // Needs rounds of at least 1, since with zero rounds the hashes array is empty and this
      // store throws ArrayIndexOutOfBoundsException.
      hashes[0] = digestPair(keyBytes, buffer);
      for (int j = 1; j < rounds; j++) {
        // Each later round hashes the key with the previous round's digest rather than with the
        // seed.
        hashes[j] = digestPair(keyBytes, hashes[j - 1]);
      }

      for (int j = 0; j < blockBytes; j++) {
        chunks[i][j] = hashes[0][j];
      }

      // The block ends up as the XOR of every round's digest.
      for (int j = 1; j < rounds; j++) {
        for (int k = 0; k < blockBytes; k++) {
          chunks[i][k] ^= hashes[j][k];
        }
      }
    }

    int cursor = 0;
    // All blocks but the last are copied whole; the last is cut to leftOver bytes so the output is
    // exactly totalLen.
    for (int i = 0; i < blocks - 1; i++) {
      for (int j = 0; j < blockBytes; j++) {
        out[cursor++] = chunks[i][j];
      }
    }
    for (int i = 0; i < leftOver; i++) {
      out[cursor++] = chunks[blocks - 1][i];
    }
    return out;
  }

  private Header decodeHeader(byte[] data) {

    return null;
  }

  private Trailer extractTrailer(byte[] data) {
    // The trailer starts LENGTH_SIZE bytes before the end, so a 40-byte array yields a trailer at
    // offset 32.
    return new Trailer(data, (data.length - LENGTH_SIZE), LENGTH_SIZE);
  }

  static byte[] digestPair(byte[] key, byte[] piece)
      throws NoSuchAlgorithmException {
    // A fresh digest per call hashes the key and then the piece, giving SHA-1 over their
    // concatenation.
    java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
    md.update(key);
    return md.digest(piece);
  }  
}
