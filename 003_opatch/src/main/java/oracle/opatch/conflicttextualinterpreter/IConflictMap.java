package oracle.opatch.conflicttextualinterpreter;

import java.util.HashMap;

/**
 * Relations among a set of patches, as built by an IConflictMapBuilder.
 */
public interface IConflictMap {

    /** The relations going out of patch; never null. */
    NPatchRelations getRelations(IPatch patch);

    /** One entry per patch of the map. */
    HashMap<IPatch, NPatchRelations> getRelationsMap();
}
