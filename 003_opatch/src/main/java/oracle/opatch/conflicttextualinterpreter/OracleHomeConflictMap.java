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
        throw new UnsupportedOperationException("SKEL");
    }

    /** Inactive patches of the home. */
    public Collection<IPatch> getSubsetIPatches() {
        return subsetPatches;
    }

    /** Active patches superseding the inactive patch; empty when none. */
    public Collection<IPatch> getSupersetPatches(IPatch subset) {
        Collection<IPatch> result = supersetPatches.get(subset);
        return (result == null) ? new ArrayList<IPatch>() : result;
    }

    /** The ids plus, recursively, the ids of the patches that are their subsets. */
    public List<String> addSubsetsRecursively(List<String> patchIds) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The ids plus the patches that conflict with a patch the rollback makes active again; those
     * are recorded in the to-active map.
     */
    public List<String> addConflictsWithToActivePatch(List<String> patchIds) {
        throw new UnsupportedOperationException("SKEL");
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
