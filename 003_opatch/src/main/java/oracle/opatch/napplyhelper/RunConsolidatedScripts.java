package oracle.opatch.napplyhelper;

/**
 * napply step: runs the pre scripts of all patches once before applying.
 */
public class RunConsolidatedScripts {

    private final NApplyData data;

    public RunConsolidatedScripts(NApplyData data) {
        this.data = data;
    }

    public void runScripts(String oracleHomePath, NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }
}
