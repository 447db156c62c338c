package oracle.opatch.napplyhelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.opatch.Rules;

/**
 * napply step: checks that the home can be patched.
 */
public class EnvValidation {

    /** Throws RuntimeException when the home is not usable (missing, no inventory, not writable). */
    public static void validate(String oracleHomePath) {
        Path home = Paths.get(oracleHomePath);
        if (!Files.isDirectory(home)) {
            throw new RuntimeException("The Oracle home \"" + oracleHomePath
                + "\" is not a directory.");
        }
        if (!Files.isDirectory(home.resolve("inventory"))) {
            throw new RuntimeException("The Oracle home \"" + oracleHomePath
                + "\" has no inventory folder.");
        }
        if (Rules.SystemWrite_continue() && !Files.isWritable(home)) {
            throw new RuntimeException("The Oracle home \"" + oracleHomePath
                + "\" is not writable.");
        }
    }
}
