package oracle.opatch.security.misc;

/**
 * Seed and round count of a key derivation.
 */
public class DerivationInput {
  private final byte[] seed;
  private final int rounds;

  public DerivationInput(byte[] seed, int rounds) {
    this.seed = seed;
    this.rounds = rounds;
  }

  public byte[] getSeed() {
    return seed;
  }

  public int getRounds() {
    return rounds;
  }
}
