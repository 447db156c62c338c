package oracle.opatch.napplyhelper;

import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqSet;

/**
 * napply step: turns the conflict results into the lists to roll back and to apply.
 */
public class ProcessLists {

    private final NApplyData data;

    public ProcessLists(NApplyData data) {
        this.data = data;
    }

    /** Settles the auto-rollback list (sorted, latest applied first) and data.hasAutoRollbackMsg. */
    public void processRollback(String oracleHomePath, NApplyData data) {
        PrereqSet rollback = data.getRollbackPatches();
        rollback.sort();
        data.setRollbackFlag(rollback.size() > 0);
        StringBuilder ids = new StringBuilder();
        for (OneOffEntry e : rollback.getAllElements()) {
            ids.append(' ').append(e.getID());
        }
        data.setHasAutoRollbackMsg(ids.toString());
        if (rollback.size() > 0) {
            OLogger.println("The patch(es)" + ids + " of the Oracle home will be rolled back:"
                + " the incoming patches include their fixes.");
        }
    }

    /** Settles the can-go list (flag) and data.proceedList. */
    public void processCanGo(NApplyData data) {
        StringBuilder proceed = new StringBuilder();
        for (OneOffEntry e : data.getCanGoPatches().getAllElements()) {
            proceed.append(' ').append(e.getID());
        }
        data.setCanGoFlag(data.getCanGoPatches().size() > 0);
        data.setProceedList(proceed.toString());
    }
}
