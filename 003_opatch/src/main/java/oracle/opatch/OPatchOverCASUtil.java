package oracle.opatch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Helpers of the two-phase (CAS) flow.
 */
public class OPatchOverCASUtil {

    /** &lt;home&gt;/.patch_storage/two_phase: where phase one keeps its plan. */
    public static String getCacheDirectory(String oracleHomePath) {
        return OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, "two_phase");
    }

    /** Removes the two-phase cache of the home after phase two. */
    public static void cleanupCache(String oracleHomePath) {
        Path dir = Paths.get(getCacheDirectory(oracleHomePath));
        if (Files.exists(dir)) {
            SystemCall.deleteRecurse(oracleHomePath, "two_phase", dir, false);
        }
    }
}
