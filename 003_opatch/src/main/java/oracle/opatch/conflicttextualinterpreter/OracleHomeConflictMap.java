package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;

/**
 * The relation map of the Oracle home's patches, inactive ones included, kept for the session.
 * It knows the inactive (subset) patches with their active supersets, and the patches that an
 * apply makes inactive or a rollback makes active again (patch id -> superset id).
 */
public class OracleHomeConflictMap {

    private static OracleHomeConflictMap instance = null;

    private final List<IPatch> subsetPatches = new ArrayList<IPatch>();
    private final Map<IPatch, Collection<IPatch>> supersetPatches = new IdentityHashMap<IPatch, Collection<IPatch>>();
    private final Map<String, String> toActivePatchMap = new LinkedHashMap<String, String>();
    private final Map<String, String> toInActivePatchMap = new LinkedHashMap<String, String>();
    private IConflictMap conflictMap = new ConflictMap(new ArrayList<IPatch>());

    private OracleHomeConflictMap() {
    }

    /** The session's map; an empty one when none was built. */
    public static synchronized OracleHomeConflictMap getInstance() {
        if (instance == null) {
            instance = new OracleHomeConflictMap();
        }
        return instance;
    }

    /**
     * Builds the session's map from the home's patches (installed and inactive) through
     * ConflictMapBuilder.buildOH, replacing any earlier one.
     */
    public static synchronized OracleHomeConflictMap getInstance(OneOffEntry[] pohs, String oracleHomePath) {
        List<IPatch> patches = new ArrayList<IPatch>();
        for (OneOffEntry entry : pohs) {
            patches.add(new Patch(entry, true));
        }
        OracleHomeConflictMap map = new OracleHomeConflictMap();
        map.conflictMap = ConflictMapBuilder.getInstance().buildOH(patches);
        // a patch that is a subset of another installed patch is inactive under it
        for (Map.Entry<IPatch, NPatchRelations> e : map.conflictMap.getRelationsMap().entrySet()) {
            Collection<NPatchRelation> subsets = e.getValue().getSubsets();
            if (subsets.isEmpty()) {
                continue;
            }
            Collection<IPatch> supersets = new ArrayList<IPatch>();
            for (NPatchRelation r : subsets) {
                supersets.add(r.to());
            }
            map.subsetPatches.add(e.getKey());
            map.supersetPatches.put(e.getKey(), supersets);
        }
        OLogger.debug("OracleHomeConflictMap of " + oracleHomePath + ": " + map.subsetPatches.size() + " inactive patch(es)");
        instance = map;
        return map;
    }

    /** Inactive patches of the home. */
    public Collection<IPatch> getSubsetIPatches() {
        return subsetPatches;
    }

    /** Installed patches superseding the inactive patch; empty when none. */
    public Collection<IPatch> getSupersetPatches(IPatch subset) {
        Collection<IPatch> result = supersetPatches.get(subset);
        return (result == null) ? new ArrayList<IPatch>() : result;
    }

    /** The ids plus, recursively, the ids of the patches that are their subsets. */
    public List<String> addSubsetsRecursively(List<String> patchIds) {
        List<String> result = new ArrayList<String>(patchIds);
        for (int i = 0; i < result.size(); i++) {
            for (IPatch p : find(result.get(i))) {
                for (NPatchRelation r : conflictMap.getRelations(p).getSupersets()) {
                    if (!result.contains(r.to().getPatchId())) {
                        result.add(r.to().getPatchId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * The ids plus the patches that conflict with a patch the rollback makes active again; those
     * are recorded in the to-active map.
     */
    public List<String> addConflictsWithToActivePatch(List<String> patchIds) {
        List<String> result = new ArrayList<String>(patchIds);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (IPatch subset : subsetPatches) {
                String id = subset.getPatchId();
                if (result.contains(id) || toActivePatchMap.containsKey(id)) {
                    continue;
                }
                // it becomes active again when every patch superseding it goes
                String superset = null;
                for (IPatch p : getSupersetPatches(subset)) {
                    superset = p.getPatchId();
                    if (!result.contains(superset)) {
                        superset = null;
                        break;
                    }
                }
                if (superset == null) {
                    continue;
                }
                toActivePatchMap.put(id, superset);
                changed = true;
                for (NPatchRelation r : conflictMap.getRelations(subset).getConflicts()) {
                    if (!result.contains(r.to().getPatchId())) {
                        result.add(r.to().getPatchId());
                    }
                }
            }
        }
        return result;
    }

    private List<IPatch> find(String patchId) {
        List<IPatch> result = new ArrayList<IPatch>();
        for (IPatch p : conflictMap.getRelationsMap().keySet()) {
            if (p.getPatchId().equals(patchId)) {
                result.add(p);
            }
        }
        return result;
    }

    public Map<String, String> getToActivePatchMap() {
        return toActivePatchMap;
    }

    public Map<String, String> getToInActivePatchMap() {
        return toInActivePatchMap;
    }

    /** Tells which inactive patches the rollback makes active again, if any. */
    public static void printToActivePatchMessage() {
        if (instance != null && !instance.toActivePatchMap.isEmpty()) {
            OLogger.println("The following inactive patches become active: " + String.join(", ", instance.toActivePatchMap.keySet()));
        }
    }

    /** Tells which patches the apply makes inactive, if any. */
    public static void printToInActivePatchMessage() {
        if (instance != null && !instance.toInActivePatchMap.isEmpty()) {
            OLogger.println("The following patches become inactive: " + String.join(", ", instance.toInActivePatchMap.keySet()));
        }
    }
}
