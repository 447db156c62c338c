package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.opatch.conflicttextualinterpreter.NPatchRelationDefinition.RelationDefinition;

/**
 * The relations going out of one patch. Targets are compared by identity. Adding a relation that
 * already exists (same target, same kind) merges its details instead.
 */
public class NPatchRelations {

    private final IPatch patch;
    private final List<NPatchRelation> relations = new ArrayList<NPatchRelation>();

    public NPatchRelations(IPatch patch) {
        this.patch = patch;
    }

    public IPatch getPatch() {
        return patch;
    }

    /** All relations, in the order they were added. */
    public List<NPatchRelation> getRelations() {
        return new ArrayList<NPatchRelation>(relations);
    }

    /** Relations "this is a subset of to()": to() supersedes this patch. */
    public Collection<NPatchRelation> getSubsets() {
        return get(RelationDefinition.SUBSET);
    }

    /** Relations "this is a superset of to()". */
    public Collection<NPatchRelation> getSupersets() {
        return get(RelationDefinition.SUPERSET);
    }

    /** Bug and file conflicts. */
    public Collection<NPatchRelation> getConflicts() {
        List<NPatchRelation> result = new ArrayList<NPatchRelation>();
        for (NPatchRelation r : relations) {
            if (r.isConflict()) {
                result.add(r);
            }
        }
        return result;
    }

    public boolean isGenericRelation(IPatch other) {
        for (NPatchRelation r : relations) {
            if (r.to() == other && r.isGeneric()) {
                return true;
            }
        }
        return false;
    }

    /** True when a bug or file conflict from this patch to other is recorded. */
    public boolean isConflictOf(IPatch other) {
        for (NPatchRelation r : relations) {
            if (r.to() == other && r.isConflict()) {
                return true;
            }
        }
        return false;
    }

    private Collection<NPatchRelation> get(RelationDefinition kind) {
        List<NPatchRelation> result = new ArrayList<NPatchRelation>();
        for (NPatchRelation r : relations) {
            if (r.getDefinition() == kind) {
                result.add(r);
            }
        }
        return result;
    }

    void add(NPatchRelation relation) {
        for (NPatchRelation r : relations) {
            if (r.to() == relation.to() && r.getDefinition() == relation.getDefinition()
                    && r.isGeneric() == relation.isGeneric()) {
                for (String d : relation.getDetails()) {
                    if (!r.getDetails().contains(d)) {
                        r.getDetails().add(d);
                    }
                }
                return;
            }
        }
        relations.add(relation);
    }

    void removeConflictsTo(IPatch other) {
        for (Iterator<NPatchRelation> it = relations.iterator(); it.hasNext();) {
            NPatchRelation r = it.next();
            if (r.to() == other && r.isConflict()) {
                it.remove();
            }
        }
    }
}
