package oracle.opatch.opatchutil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Helpers shared by the util sessions (napply, nrollback): reading the patch lists, patch
 * storage locations of the session, RAC files and restore messages.
 */
public class OPatchUtilHelper {

    /** IDs being rolled back by the current nrollback run. */
    private static Set<String> nRollbackPatchIds = new HashSet<String>();

    /**
     * napply: one OneOffEntry per patch directory under the patch base dir (filtered by -id or
     * -idfile).
     */
    public static OneOffEntry[] getPatchesToApply(String oracleHomePath, String sessionName) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** napply: the full PatchObject of each entry, same order. */
    public static PatchObject[] getPatchesToApply(String oracleHomePath, OneOffEntry[] entries,
                                                  String sessionName) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** nrollback: the IDs given with -id (comma list). RuntimeException if absent or bad. */
    public static String[] getPatchesToRollback() {
        throw new UnsupportedOperationException("SKEL");
    }

    /** nrollback: the installed PatchObject of each ID, same order. */
    public static PatchObject[] getPatchesToRollback(String oracleHomePath, String[] patchIDs,
                                                     String sessionName) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** The inventory entries of the given patches, same order. */
    public static OneOffEntry[] getOneOffObjects(String oracleHomePath, PatchObject[] patches) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** The patch directory of each patch, same order. */
    public static String[] getPatchLocs(PatchObject[] patches) {
        String[] locs = new String[patches.length];
        for (int i = 0; i < patches.length; i++) {
            locs[i] = patches[i].getPatchLocation();
        }
        return locs;
    }

    /** napply: the installed patches to auto-roll back; null or empty when none. */
    public static OneOffEntry[] getAutoRollbackOneOffs() {
        throw new UnsupportedOperationException("SKEL");
    }

    /** napply: the PatchObjects of getAutoRollbackOneOffs(). */
    public static PatchObject[] getAutoRollbackPatchObjects(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** napply: true when patches are auto-rolled back in this session. */
    public static boolean isAutoRollbackNeeded() {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Folder that receives the copy of <home>/inventory before the session changes it. */
    public static String getBackupLoc(String oracleHomePath, String cookedPatchID) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** The session folder in patch storage. */
    public static String getUtilSessionPatchStorageLocation(String oracleHomePath,
                                                            String cookedPatchID) {
        return OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID);
    }

    /** Creates the session folder in patch storage. */
    public static void createUtilSessionPatchStorageLocation(String oracleHomePath,
                                                             String cookedPatchID) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Sets the library backup folder of the session (<session storage>/library_backup). */
    public static void setupRLibBackupDir(String oracleHomePath, String cookedPatchID) {
        OPatchSessionHelper.setupRLibBackupDir(oracleHomePath, cookedPatchID);
    }

    /** Adds the patch to the session's patch list in patch storage. */
    public static void createAndUpdatePatchList(String oracleHomePath, String cookedPatchID,
                                                PatchObject po, String sessionName) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Tells the user whether the home was restored and where the backup is. */
    public static void warnRestoreMessage(String sessionName, String patchStorageLoc,
                                          boolean restored) {
        if (restored) {
            OLogger.println(sessionName + " restored the home. The backup is under \""
                + patchStorageLoc + "\".");
        } else {
            OLogger.warn(sessionName + " could not restore the home. Restore it by hand"
                + " from the backup under \"" + patchStorageLoc + "\".");
        }
    }

    /** Writes the RAC list files of the session into its patch storage RAC folder. */
    public static void generateRacFiles(String oracleHomePath, PatchObject[] patches,
                                        String cookedPatchID, String sessionName)
        throws IOException {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Builds the napply data for an apply-only run of the given patches. */
    public static NApplyData prepareNApplyData(PatchObject[] patches) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Throws RuntimeException made from the details of a prereq that was not executed. */
    public static void processPrereqNotExecuted(Vector details) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** With -runSql, checks that SQL can run for the patches; RuntimeException if not. */
    public static void validateRunSqlOption(String oracleHomePath, PatchObject[] patches,
                                            String operation) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Loads the list of directories the patches created (newdirs list in patch storage). */
    public static void loadNewdirsPS(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Writes back the newdirs list loaded by loadNewdirsPS. */
    public static void updateNewdirsTxtPS(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    public static void setNRollbackPatchIds(Set<String> patchIds) {
        nRollbackPatchIds = patchIds;
    }

    /** Keeps the rolled-back patches for the report. */
    public static void setNRollbackOneOffs(PatchObject[] patches, String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }
}
