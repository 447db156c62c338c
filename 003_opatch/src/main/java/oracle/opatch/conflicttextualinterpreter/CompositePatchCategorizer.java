package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Relations between composite patches (top-level PSUs), which the bug step skips.
 */
public final class CompositePatchCategorizer {

    private CompositePatchCategorizer() {
    }

    /**
     * Records in conflictMap the relation between each two of the top-level PSUs, from their bugs
     * (sub-patches included): the one fixing every bug of the other is its superset, a partial
     * overlap is a bug conflict. Both directions are recorded.
     */
    public static void buildPSURelation(IPatch[] psus, ConflictMap conflictMap) {
        for (int i = 0; i < psus.length; i++) {
            for (int j = i + 1; j < psus.length; j++) {
                IPatch p1 = psus[i];
                IPatch p2 = psus[j];
                Collection<String> bugs1 = p1.getBugs();
                Collection<String> bugs2 = p2.getBugs();
                ArrayList<String> shared = new ArrayList<String>(bugs1);
                shared.retainAll(bugs2);
                if (shared.isEmpty() || (shared.size() == bugs1.size() && shared.size() == bugs2.size())) {
                    continue;
                }
                if (shared.size() == bugs2.size()) {
                    conflictMap.addSupersetRelation(p1, p2, shared);
                    conflictMap.addSubsetRelation(p2, p1, shared);
                } else if (shared.size() == bugs1.size()) {
                    conflictMap.addSupersetRelation(p2, p1, shared);
                    conflictMap.addSubsetRelation(p1, p2, shared);
                } else {
                    conflictMap.addConflictRelation(p1, p2, true, shared);
                    conflictMap.addConflictRelation(p2, p1, true, shared);
                }
            }
        }
    }
}
