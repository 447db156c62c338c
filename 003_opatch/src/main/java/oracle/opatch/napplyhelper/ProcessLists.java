package oracle.opatch.napplyhelper;

/**
 * napply step: turns the conflict results into the lists to roll back and to apply.
 */
public class ProcessLists {

    private final NApplyData data;

    public ProcessLists(NApplyData data) {
        this.data = data;
    }

    /** Settles the auto-rollback list and data.hasAutoRollbackMsg. */
    public void processRollback(String oracleHomePath, NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Settles the can-go list and data.proceedList. */
    public void processCanGo(NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }
}
