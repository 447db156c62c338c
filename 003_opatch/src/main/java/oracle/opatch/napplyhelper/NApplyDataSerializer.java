package oracle.opatch.napplyhelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Reads the file-version maps cached by the FA two-phase prereq step.
 */
public class NApplyDataSerializer {

    public NApplyDataSerializer() {
    }

    /** Reads a file -> version map from the given file. */
    public Map<String, String> deserializeFileVersion(String filePath) throws IOException {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Reads a file -> list of versions map from the given file. */
    public Map<String, List<String>> deserializeFileVersionList(String filePath) throws IOException {
        throw new UnsupportedOperationException("SKEL");
    }
}
