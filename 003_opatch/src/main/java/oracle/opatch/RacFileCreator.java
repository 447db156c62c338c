package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names and writes the RAC list files kept in the patch storage RAC directory: files and dirs
 * to propagate (FP, DP), files and dirs to remove (FR, DR), make commands (MP) and remote
 * commands (RC). A getter returns null when its file does not exist. Each file holds one path
 * relative to the home a line; a make command line is "&lt;path&gt; &lt;make file&gt; &lt;target&gt;".
 */
public class RacFileCreator {

    public static final String FP = "files_to_propagate.txt";
    public static final String DP = "dirs_to_propagate.txt";
    public static final String FR = "files_to_remove.txt";
    public static final String DR = "dirs_to_remove.txt";
    public static final String MP = "make_commands.txt";
    public static final String RC = "remote_commands.txt";

    /** Checks (and creates if needed) the RAC directory. */
    public static void checkPsRac(String patchStorageRac) throws IOException {
        Path dir = Paths.get(patchStorageRac);
        if (Files.exists(dir) && !Files.isDirectory(dir)) {
            throw new IOException("\"" + patchStorageRac + "\" is not a directory.");
        }
        Files.createDirectories(dir);
    }

    public static String getFPFinalName(String patchStorageRac) throws IOException {
        return finalName(patchStorageRac, FP);
    }

    public static String getDPFinalName(String patchStorageRac) throws IOException {
        return finalName(patchStorageRac, DP);
    }

    public static String getFRFinalName(String patchStorageRac) throws IOException {
        return finalName(patchStorageRac, FR);
    }

    public static String getDRFinalName(String patchStorageRac) throws IOException {
        return finalName(patchStorageRac, DR);
    }

    public static String getMPFinalName(String patchStorageRac) throws IOException {
        return finalName(patchStorageRac, MP);
    }

    public static String getRCFinalName(String patchStorageRac) throws IOException {
        return finalName(patchStorageRac, RC);
    }

    private static String finalName(String dir, String name) throws IOException {
        Path f = Paths.get(dir, name);
        return Files.isRegularFile(f) ? f.toString() : null;
    }

    /** Writes the merged make command list (MP) of the given patches for the session. */
    public static void mergeMakeActions(String oracleHomePath, String cookedPatchID,
                                        PatchObject[] patches) throws IOException {
        Set<String> lines = new LinkedHashSet<String>();
        for (MakeAction ma : OPatchSessionHelper.getIncludedMakeActions(oracleHomePath, patches)) {
            String path = ApplySession.attribute(ma, "path");
            lines.add((path.isEmpty() ? "." : path) + " " + ApplySession.attribute(ma, "file")
                + " " + ma.getMakeTarget());
        }
        writeList(OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath, cookedPatchID), MP,
            lines);
    }

    /** Writes one list file; an empty list removes the file, so its getter gives null. */
    public static void writeList(String patchStorageRac, String name, Collection<String> lines)
        throws IOException {
        checkPsRac(patchStorageRac);
        Path f = Paths.get(patchStorageRac, name);
        if (lines.isEmpty()) {
            Files.deleteIfExists(f);
        } else {
            ApplySession.writeList(f, lines);
        }
    }

    /** The lines of a list file (null name: none). */
    static Collection<String> read(String file) throws IOException {
        return file == null ? Arrays.<String>asList()
            : ApplySession.readList(new File(file).toPath());
    }
}
