package oracle.opatch.napplyhelper;

/**
 * napply step: runs the init script of each patch that has one.
 */
public class RunInit {

    private final NApplyData data;

    public RunInit(NApplyData data) {
        this.data = data;
    }

    public void runInit(String oracleHomePath, NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }
}
