/*
 * Turns the PrereqSets already held in NApplyData into flags and space-prefixed ID strings for
 * later napply steps. It also tells the user why each installed patch is rolled back.
 * processRollback sorts the rollback set in place and splits its IDs by whether the conflict
 * matrix shows a real conflict. processCanGo records whether any incoming patch can proceed.
 */
package oracle.opatch.napplyhelper;

import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.ConflictMatrixOutput.ConflictType;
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
        // Sorting comes before the IDs are collected, so the stored string and both printed lists
        // follow the sorted order.
        rollback.sort();
        data.setRollbackFlag(rollback.size() > 0);
        StringBuilder ids = new StringBuilder();
        StringBuilder fixed = new StringBuilder();
        StringBuilder conflicting = new StringBuilder();
        for (OneOffEntry e : rollback.getAllElements()) {
            // Each ID gets a leading space, so IDs 10 and 20 give " 10 20". The messages rely on
            // that space after "patch(es)".
            ids.append(' ').append(e.getID());
            (conflicts(data.getInterOutput(), e.getID()) ? conflicting : fixed).append(' ').append(e.getID());
        }
        data.setHasAutoRollbackMsg(ids.toString());
        // A rolled-back patch with no counting matrix cell is reported as covered by the incoming
        // fixes.
        if (fixed.length() > 0) {
            OLogger.println("The patch(es)" + fixed + " of the Oracle home will be rolled back:"
                + " the incoming patches include their fixes.");
        }
        if (conflicting.length() > 0) {
            OLogger.println("The patch(es)" + conflicting + " of the Oracle home will be rolled back:"
                + " they conflict with the incoming patches.");
        }
    }

    /** True when the installed patch id conflicts with an incoming patch, or supersedes one. */
    private static boolean conflicts(ConflictMatrixOutput m, String id) {
        // Scans every cell. A cell counts only when its column ID equals id and its type is
        // neither NONE nor BUG_SUPERSET, so a superset-only relation returns false and the patch
        // falls in the fixed group.
        for (int i = 0; i < m.getRowLength(); i++) {
            for (int j = 0; j < m.getColumnLength(); j++) {
                ConflictType t = m.getConflictType(i, j);
                if (id.equals(m.getColumnPatchID(i, j)) && t != ConflictType.NONE
                    && t != ConflictType.BUG_SUPERSET) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Settles the can-go list (flag) and data.proceedList. */
    public void processCanGo(NApplyData data) {
        StringBuilder proceed = new StringBuilder();
        for (OneOffEntry e : data.getCanGoPatches().getAllElements()) {
            proceed.append(' ').append(e.getID());
        }
        // The flag comes from the set size, so an empty can-go set gives false and an empty
        // proceed string.
        data.setCanGoFlag(data.getCanGoPatches().size() > 0);
        data.setProceedList(proceed.toString());
    }
}
