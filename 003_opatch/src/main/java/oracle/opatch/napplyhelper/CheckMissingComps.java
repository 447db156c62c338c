package oracle.opatch.napplyhelper;

/**
 * napply step: compares the components each incoming patch needs with the components installed
 * in the home.
 */
public class CheckMissingComps {

    private final NApplyData data;

    public CheckMissingComps(NApplyData data) {
        this.data = data;
    }

    /**
     * Drops patches whose components are missing from data.getPatchesToApply(). Returns true when
     * nothing is left to apply.
     */
    public boolean doMcCheck(String oracleHomePath, NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }
}
