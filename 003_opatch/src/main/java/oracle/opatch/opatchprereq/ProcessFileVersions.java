package oracle.opatch.opatchprereq;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexPair;
import oracle.opatch.opatchlogger.OLogger;

/**
 * File-version bookkeeping for two-phase patching: checks whether the file versions computed in
 * the first phase still hold and keeps their cached files. The first phase leaves, in the prereq
 * result directory (OPatchEnv.getPrereqResultFileLoc), the file-version lists fv_*.txt and
 * hash.txt, a properties file whose OH_HASH is the checksum of the home's components file and
 * whose PI_HASH is the hash of the incoming patches (OPatchSessionHelper.getHashCodes).
 */
public class ProcessFileVersions {

    private static final String HASH_FILE = "hash.txt";

    public ProcessFileVersions() {
    }

    /**
     * True when the hashes saved in the first phase match the home patches and the incoming
     * patches, so that the pre-computed file versions can be used.
     */
    public boolean validateResult(String oracleHomePath, OneOffEntry[] homePatches,
                                  OneOffEntry[] patchesToApply) {
        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(hashFile(oracleHomePath))) {
            saved.load(in);
            IndexPair now = OPatchSessionHelper.getHashCodes(oracleHomePath, patchesToApply);
            return now.getFirst().equals(saved.getProperty("OH_HASH"))
                && now.getSecond().equals(saved.getProperty("PI_HASH"));
        } catch (IOException | RuntimeException e) {
            OLogger.printlnOnLog("No usable file-version hashes from the first phase: " + e.getMessage());
            return false;
        }
    }

    /**
     * Updates the cached file-version files after the apply: the saved home hash becomes the
     * hash of the home as it is now.
     */
    public void updateCachedFiles(String oracleHomePath) {
        Path f = hashFile(oracleHomePath);
        if (!Files.exists(f)) {
            return;
        }
        Properties saved = new Properties();
        try {
            try (InputStream in = Files.newInputStream(f)) {
                saved.load(in);
            }
            saved.setProperty("OH_HASH", OPatchSessionHelper.getOhHash(oracleHomePath));
            try (OutputStream out = Files.newOutputStream(f)) {
                saved.store(out, null);
            }
        } catch (IOException | RuntimeException e) {
            OLogger.printStackTrace(e);
        }
    }

    /**
     * Removes the cached file-version files (fv_*.txt and hash.txt).
     */
    public void cleanCachedFiles(String oracleHomePath) {
        Path dir = Paths.get(OPatchEnv.getPrereqResultFileLoc(oracleHomePath));
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "{fv_*.txt," + HASH_FILE + "}")) {
            for (Path f : files) {
                Files.deleteIfExists(f);
            }
        } catch (IOException e) {
            OLogger.printStackTrace(e);
        }
    }

    private static Path hashFile(String oracleHomePath) {
        return Paths.get(OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + HASH_FILE);
    }
}
