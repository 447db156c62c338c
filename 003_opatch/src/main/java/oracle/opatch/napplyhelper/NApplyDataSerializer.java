package oracle.opatch.napplyhelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the file-version maps cached by the FA two-phase prereq step. One entry a line:
 * "&lt;file&gt;=&lt;version&gt;" for a map, "&lt;file&gt;=&lt;version&gt;,&lt;version&gt;..." for a list map.
 */
public class NApplyDataSerializer {

    public NApplyDataSerializer() {
    }

    /** Reads a file -> version map from the given file. */
    public Map<String, String> deserializeFileVersion(String filePath) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String[] kv : lines(filePath)) {
            map.put(kv[0], kv[1]);
        }
        return map;
    }

    /** Reads a file -> list of versions map from the given file. */
    public Map<String, List<String>> deserializeFileVersionList(String filePath) throws IOException {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        for (String[] kv : lines(filePath)) {
            List<String> versions = new ArrayList<String>();
            for (String v : kv[1].split(",")) {
                if (!v.trim().isEmpty()) {
                    versions.add(v.trim());
                }
            }
            map.put(kv[0], versions);
        }
        return map;
    }

    private static List<String[]> lines(String filePath) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8)) {
            int eq = line.lastIndexOf('=');
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (eq < 0) {
                throw new IOException("Bad line in " + filePath + ": " + line);
            }
            out.add(new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
        }
        return out;
    }
}
