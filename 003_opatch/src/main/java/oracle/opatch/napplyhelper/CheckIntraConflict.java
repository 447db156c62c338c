/*
 * Checks the incoming patches only against one another: each entry is wrapped as a Patch not taken
 * from the home, ConflictMapBuilder builds a map over that collection alone, and each bug or file
 * conflict found is logged once per pair. Any conflict ends the step with a PrereqFailedException
 * listing every pair, so the caller gets either a quiet return or an exception.
 */
package oracle.opatch.napplyhelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.opatch.OneOffEntry;
import oracle.opatch.PrereqFailedException;
import oracle.opatch.conflicttextualinterpreter.ConflictMapBuilder;
import oracle.opatch.conflicttextualinterpreter.IConflictMap;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelation;
import oracle.opatch.conflicttextualinterpreter.NPatchRelationDefinition.RelationDefinition;
import oracle.opatch.conflicttextualinterpreter.Patch;
import oracle.opatch.opatchlogger.OLogger;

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
        Collection<IPatch> pis = new ArrayList<IPatch>();
        for (OneOffEntry entry : data.getPatchesToApply()) {
            pis.add(new Patch(entry, false));
        }
        IConflictMap map = ConflictMapBuilder.getInstance().build(pis);
        // the file step records a conflict between two incoming patches on one side only
        List<String> pairs = new ArrayList<String>();
        for (IPatch pi : pis) {
            for (NPatchRelation r : map.getRelations(pi).getConflicts()) {
                // The key is built reversed here but stored forward below: visiting A with a
                // conflict to B stores "A and B", and visiting B later builds "A and B", finds it,
                // and skips the repeat.
                String pair = r.to().getPatchId() + " and " + pi.getPatchId();
                if (!pairs.contains(pair)) {
                    pairs.add(pi.getPatchId() + " and " + r.to().getPatchId());
                    OLogger.println("Patch " + pi.getPatchId() + " conflicts with patch " + r.to().getPatchId()
                            + (r.getDefinition() == RelationDefinition.BUG_CONFLICT ? " (bugs: " : " (files: ")
                            + String.join(", ", r.getDetails()) + ")");
                }
            }
        }
        // An empty list means no incoming patch had a conflict relation.
        if (!pairs.isEmpty()) {
            throw new PrereqFailedException("The given patches conflict with each other: " + String.join("; ", pairs)
                    + ". Get a merged patch of them.");
        }
        OLogger.debug("No conflict among the given patches.");
    }
}
