package oracle.opatch.napplyhelper;

/**
 * napply step: conflict analysis among the incoming patches themselves.
 */
public class CheckIntraConflict {

    private final NApplyData data;

    public CheckIntraConflict(NApplyData data) {
        this.data = data;
    }

    /** Fails (RuntimeException) when incoming patches conflict with each other. */
    public void doIntraCheck(String oracleHomePath, NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }
}
