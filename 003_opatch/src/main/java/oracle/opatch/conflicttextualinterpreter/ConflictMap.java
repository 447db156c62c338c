package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.conflicttextualinterpreter.NPatchRelationDefinition.RelationDefinition;

/**
 * The relations of every patch given to the builder. Each add reads "from is KIND of to" and
 * records one direction only; callers add the reverse themselves.
 */
public class ConflictMap implements IConflictMap {

    private final LinkedHashMap<IPatch, NPatchRelations> relationsMap = new LinkedHashMap<IPatch, NPatchRelations>();
    private boolean pohExist = false;

    public ConflictMap(Collection<IPatch> pis) {
        this(pis, null);
    }

    public ConflictMap(Collection<IPatch> pis, Collection<IPatch> pohs) {
        if (pis != null) {
            for (IPatch p : pis) {
                getRelations(p);
            }
        }
        if (pohs != null) {
            for (IPatch p : pohs) {
                getRelations(p);
            }
        }
    }

    /** Created on first use, so it is never null. */
    @Override
    public NPatchRelations getRelations(IPatch patch) {
        NPatchRelations relations = relationsMap.get(patch);
        if (relations == null) {
            relations = new NPatchRelations(patch);
            relationsMap.put(patch, relations);
        }
        return relations;
    }

    @Override
    public HashMap<IPatch, NPatchRelations> getRelationsMap() {
        return relationsMap;
    }

    /** A bug conflict when isBugConflict, a file conflict otherwise. */
    public void addConflictRelation(IPatch from, IPatch to, boolean isBugConflict, ArrayList<String> shared) {
        RelationDefinition kind = isBugConflict ? RelationDefinition.BUG_CONFLICT : RelationDefinition.FILE_CONFLICT;
        getRelations(from).add(new NPatchRelation(from, to, kind, shared, false, false));
    }

    /** from is a superset of to. */
    public void addSupersetRelation(IPatch from, IPatch to, ArrayList<String> shared) {
        addSupersetRelation(from, to, shared, false);
    }

    public void addSupersetRelation(IPatch from, IPatch to, ArrayList<String> shared, boolean skipConflictCheck) {
        getRelations(from).add(new NPatchRelation(from, to, RelationDefinition.SUPERSET, shared, false, skipConflictCheck));
    }

    /** from is a subset of to. */
    public void addSubsetRelation(IPatch from, IPatch to, ArrayList<String> shared) {
        addSubsetRelation(from, to, shared, false);
    }

    public void addSubsetRelation(IPatch from, IPatch to, ArrayList<String> shared, boolean skipConflictCheck) {
        getRelations(from).add(new NPatchRelation(from, to, RelationDefinition.SUBSET, shared, false, skipConflictCheck));
    }

    /** A relation taken from declared superset ids; it takes precedence over bug and file conflicts. */
    public void addGenericRelation(IPatch from, IPatch to, RelationDefinition kind) {
        getRelations(from).add(new NPatchRelation(from, to, kind, null, true, false));
    }

    /** Removes the bug and file conflicts from -> to. */
    public void clearConflictRelation(IPatch from, IPatch to) {
        getRelations(from).removeConflictsTo(to);
    }

    /**
     * Copies the relations of each sub-patch onto its top-level PSU: those going out of the
     * sub-patch now also go out of the PSU, and those pointing at it also point at the PSU.
     * Relations between members of the same PSU are not copied.
     */
    public void collectRelationsToTopLevelPSU() {
        Map<IPatch, IPatch> psuOf = new IdentityHashMap<IPatch, IPatch>();
        for (IPatch p : new ArrayList<IPatch>(relationsMap.keySet())) {
            if (p.isTopLevelPSU()) {
                for (IPatch sub : p.getSubPatches()) {
                    psuOf.put(sub, p);
                }
            }
        }
        if (psuOf.isEmpty()) {
            return;
        }
        List<NPatchRelation> all = new ArrayList<NPatchRelation>();
        for (NPatchRelations rels : relationsMap.values()) {
            all.addAll(rels.getRelations());
        }
        for (NPatchRelation r : all) {
            IPatch from = psuOf.containsKey(r.from()) ? psuOf.get(r.from()) : r.from();
            IPatch to = psuOf.containsKey(r.to()) ? psuOf.get(r.to()) : r.to();
            if (from == to || (from == r.from() && to == r.to())) {
                continue;
            }
            getRelations(from).add(new NPatchRelation(from, to, r.getDefinition(), r.getDetails(),
                    r.isGeneric(), r.isSkipConflictCheck()));
        }
    }

    public void setPohExist(boolean pohExist) {
        this.pohExist = pohExist;
    }
}
