package oracle.opatch.conflicttextualinterpreter;

import java.util.Collection;
import java.util.HashMap;

/**
 * Steps of ConflictMapBuilder that prepare the patches: better-patch selection, PSU structure and
 * overlay links of the home's patches.
 */
public class ConflictMapBuilderUtil {

    public ConflictMapBuilderUtil() {
    }

    /**
     * Selects the better patch among candidates and home patches that fix the same bugs, and
     * records the outcome as generic relations in conflictMap (which then suppress bug and file
     * conflicts). pohs may be empty.
     */
    public void selectBetterPatchAgainstOH(Collection<IPatch> pis, Collection<IPatch> pohs, ConflictMap conflictMap) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Fills pohMap (patch id -> patch) and attaches each sub-patch to its top-level PSU
     * (Patch.setTopLevelPSU, Patch.addSubPatch).
     */
    public void addSubPatchToPSU(Collection<IPatch> pohs, HashMap<String, IPatch> pohMap) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Registers each patch on the patches it overlays (IPatch.addOverlay, found through pohMap by
     * getOverlaysID), and links prerequisite patches.
     */
    public void buildOverlayAndPrereqRelation(Collection<IPatch> pohs, HashMap<String, IPatch> pohMap) {
        throw new UnsupportedOperationException("SKEL");
    }
}
