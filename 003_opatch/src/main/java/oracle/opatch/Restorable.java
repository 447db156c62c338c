package oracle.opatch;

/**
 * An action that describes itself when its backup for restore cannot be made, for the prompt
 * shown before such actions run.
 */
public interface Restorable {

    /** One-line description of what cannot be backed up, for the patch's cooked ID. */
    String getBackupForRestoreDesc(String oracleHomePath, String cookedPatchID);
}
