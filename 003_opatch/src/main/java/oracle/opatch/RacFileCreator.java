package oracle.opatch;

import java.io.IOException;

/**
 * Names and writes the RAC list files kept in the patch storage RAC directory: files and dirs
 * to propagate (FP, DP), files and dirs to remove (FR, DR), make commands (MP) and remote
 * commands (RC). A getter returns null when its file does not exist.
 */
public class RacFileCreator {

    /** Checks (and creates if needed) the RAC directory. */
    public static void checkPsRac(String patchStorageRac) throws IOException {
        throw new UnsupportedOperationException("SKEL");
    }

    public static String getFPFinalName(String patchStorageRac) throws IOException {
        throw new UnsupportedOperationException("SKEL");
    }

    public static String getDPFinalName(String patchStorageRac) throws IOException {
        throw new UnsupportedOperationException("SKEL");
    }

    public static String getFRFinalName(String patchStorageRac) throws IOException {
        throw new UnsupportedOperationException("SKEL");
    }

    public static String getDRFinalName(String patchStorageRac) throws IOException {
        throw new UnsupportedOperationException("SKEL");
    }

    public static String getMPFinalName(String patchStorageRac) throws IOException {
        throw new UnsupportedOperationException("SKEL");
    }

    public static String getRCFinalName(String patchStorageRac) throws IOException {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Writes the merged make command list (MP) of the given patches for the session. */
    public static void mergeMakeActions(String oracleHomePath, String cookedPatchID,
                                        PatchObject[] patches) throws IOException {
        throw new UnsupportedOperationException("SKEL");
    }
}
