package oracle.opatch.napplyhelper;

/**
 * napply step: checks that the home can be patched.
 */
public class EnvValidation {

    /** Throws RuntimeException when the home is not usable (missing, no inventory, not writable). */
    public static void validate(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }
}
