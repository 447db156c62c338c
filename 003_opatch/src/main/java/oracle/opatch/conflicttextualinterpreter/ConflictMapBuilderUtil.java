package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import oracle.opatch.conflicttextualinterpreter.NPatchRelationDefinition.RelationDefinition;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Steps of ConflictMapBuilder that prepare the patches: better-patch selection and PSU structure
 * of the home's patches.
 */
public class ConflictMapBuilderUtil {

    public ConflictMapBuilderUtil() {
    }

    /**
     * Selects the better patch among candidates and home patches that fix the same bugs, and
     * records the outcome as generic relations in conflictMap (which then suppress bug and file
     * conflicts). Of two such patches the later one (IPatch order: applied date, then id) is
     * better; a candidate is compared with the other candidates and with the home patches. A home
     * patch with the candidate's own id is a duplicate and is left to the duplicate check. pohs
     * may be empty.
     */
    public void selectBetterPatchAgainstOH(Collection<IPatch> pis, Collection<IPatch> pohs, ConflictMap conflictMap) {
        List<IPatch> others = new ArrayList<IPatch>(pis);
        others.addAll(pohs);
        for (IPatch pi : pis) {
            for (IPatch other : others) {
                if (other == pi || (other.isComposite() && pi.isComposite()) || pi.getBugs().isEmpty()
                        || pi.getBugs().size() != other.getBugs().size() || !pi.getBugs().containsAll(other.getBugs())
                        || (other.isInOh() && other.getPatchId().equals(pi.getPatchId()))) {
                    continue;
                }
                // each candidate pair is met twice: record it from the better side only
                if (!other.isInOh() && pi.compareTo(other) < 0) {
                    continue;
                }
                IPatch better = (pi.compareTo(other) >= 0) ? pi : other;
                IPatch worse = (better == pi) ? other : pi;
                OLogger.debug("Patch " + better.getPatchId() + " is selected over patch " + worse.getPatchId()
                        + ": both fix the same bugs");
                conflictMap.addGenericRelation(better, worse, RelationDefinition.SUPERSET);
                conflictMap.addGenericRelation(worse, better, RelationDefinition.SUBSET);
            }
        }
    }

    /**
     * Fills pohMap (patch id -> patch) and attaches each sub-patch to its top-level PSU
     * (Patch.setTopLevelPSU, Patch.addSubPatch). The top-level PSU of a composite is the
     * constituent named in its own active field; the other constituents naming it there are its
     * sub-patches.
     */
    public void addSubPatchToPSU(Collection<IPatch> pohs, HashMap<String, IPatch> pohMap) {
        for (IPatch poh : pohs) {
            pohMap.put(poh.getPatchId(), poh);
        }
        for (IPatch poh : pohs) {
            if (poh.isComposite() && activeIds(poh).contains(poh.getPatchId())) {
                ((Patch) poh).setTopLevelPSU(true);
            }
        }
        for (IPatch poh : pohs) {
            if (!poh.isComposite() || poh.isTopLevelPSU()) {
                continue;
            }
            for (String id : activeIds(poh)) {
                IPatch psu = pohMap.get(id);
                if (psu != null && psu.isTopLevelPSU()) {
                    ((Patch) psu).addSubPatch(poh);
                    break;
                }
            }
        }
    }

    /**
     * Links nothing: the only reader of IPatch.getOverlayList(), InactivePatchesUtil, attaches the
     * inactive overlays itself (updateOverlays); an active overlay must not be deleted with the
     * inactive patch it overlays.
     */
    public void buildOverlayAndPrereqRelation(Collection<IPatch> pohs, HashMap<String, IPatch> pohMap) {
    }

    private static List<String> activeIds(IPatch patch) {
        String active = patch.getOneOffEntry().getConstituentActiveField();
        List<String> ids = new ArrayList<String>();
        if (active != null && !active.trim().isEmpty()) {
            for (String id : Arrays.asList(active.split(","))) {
                ids.add(id.trim());
            }
        }
        return ids;
    }
}
