package oracle.opatch.napplyhelper;

/**
 * napply step: checks whether the incoming patches are already installed in the home.
 */
public class CheckDuplicate {

    private final NApplyData data;

    public CheckDuplicate(NApplyData data) {
        this.data = data;
    }

    /** True when every patch in data.getPatchesToApply() is already installed (identical). */
    public boolean check(String oracleHomePath, NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }
}
