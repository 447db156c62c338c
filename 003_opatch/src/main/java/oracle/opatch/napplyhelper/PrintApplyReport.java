package oracle.opatch.napplyhelper;

/**
 * Prints the napply result.
 */
public class PrintApplyReport {

    private final NApplyData data;

    public PrintApplyReport(NApplyData data) {
        this.data = data;
    }

    /** Prints the applied (and auto-rolled-back) patch IDs and the outcome. */
    public void printAppliedPatches(NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Force-conflict only: prints the bugs fixed before and after (beforePohs / afterPohs). */
    public void printBugsReport(NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }
}
