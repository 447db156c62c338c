package oracle.opatch.napplyhelper;

/**
 * napply step: conflict analysis of the incoming patches against the patches installed in the
 * home.
 */
public class CheckInterConflict {

    private final NApplyData data;

    public CheckInterConflict(NApplyData data) {
        this.data = data;
    }

    /**
     * Builds the conflict matrix against the home and stores it and the resulting lists and flags
     * (can-go, rollback, merged, not-needed) in data.
     */
    public void getAllRes(String oracleHomePath, NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Runs the check again with the current force-conflict setting; true when it passes. */
    public boolean doInterCheck(String oracleHomePath, NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }
}
