package oracle.opatch.ipm;

import java.util.HashMap;

import oracle.opatch.OneOffEntry;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;

/**
 * Read access to the inventory of one Oracle home (<OH>/inventory).
 */
public interface IIPMReadServices {

    /** Active installed patches, in apply order. */
    OneOffEntry[] getInstalledPatches();

    /** Patches still recorded but superseded by a later patch. */
    OneOffEntry[] getInactivePatches();

    /** Installed and inactive patches, in apply order. */
    OneOffEntry[] getInstalledPatchesIncludeInactive();

    /** The inactive sub-patches of the PSU train to roll back with the requested patches. */
    OneOffEntry[] getInactivePSUTrain();

    /** The latest translation patch of originalPatchId for language, or null. */
    OneOffEntry getLatestTranslationPatch(String originalPatchId, String language);

    /** Relations among the home's patches, one entry per patch, inactive ones included. */
    HashMap<IPatch, NPatchRelations> getRelationsMap();

    /** A property of the home in the inventory (e.g. PATCHING_MODEL), or null. */
    String getAdditionalOracleHomeProperty(String name);

    boolean isInventoryLoaded();

    boolean isOracleHomeInfoExist();

    boolean isLocked();

    void lock(String oracleHomePath) throws Throwable;

    void release();

    /** Drops this instance so that the next read services re-read the inventory. */
    void destroy();
}
