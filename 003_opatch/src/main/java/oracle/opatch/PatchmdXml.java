package oracle.opatch;

/**
 * The patch metadata XML ("patchmd") of a patch, read for the SQL script to run after apply or
 * rollback.
 */
public class PatchmdXml {

    private final String oracleHomePath;
    private final String patchLoc;
    private final boolean apply;
    private final CopyAction[] copyActions;
    private final String patchID;

    /**
     * patchLoc is the patch directory (apply) or the patch backup directory (rollback).
     */
    public PatchmdXml(String oracleHomePath, String patchLoc, boolean apply,
                      CopyAction[] copyActions, String patchID) {
        this.oracleHomePath = oracleHomePath;
        this.patchLoc = patchLoc;
        this.apply = apply;
        this.copyActions = copyActions;
        this.patchID = patchID;
    }

    /** Path of the SQL script to run for this operation; null or "" when there is none. */
    public String getSqlPath() {
        throw new UnsupportedOperationException("SKEL");
    }
}
