package oracle.opatch.patchlevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.CopyAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Patch-level checks run before conflict analysis when CUP is supported: among incoming patches,
 * incoming against home patches, and among home patches. Either collection may be null. Each
 * check logs, for every file two patches copy, how the levels of their copies compare.
 */
public class CheckPatchLevel {

    private final Collection<IPatch> pis;
    private final Collection<IPatch> pohs;

    public CheckPatchLevel(Collection<IPatch> pis, Collection<IPatch> pohs) {
        this.pis = pis;
        this.pohs = pohs;
    }

    public void checkBetweenPi() {
        check(pis, null);
    }

    public void checkBetweenPiAndPoh() {
        check(pis, pohs);
    }

    public void checkBetweenPoh() {
        check(pohs, null);
    }

    /** Compares the patches of left with those of right, or with each other when right is null. */
    private void check(Collection<IPatch> left, Collection<IPatch> right) {
        if (left == null) {
            return;
        }
        List<IPatch> l = new ArrayList<IPatch>(left);
        for (int i = 0; i < l.size(); i++) {
            List<IPatch> others = (right == null) ? l.subList(i + 1, l.size()) : new ArrayList<IPatch>(right);
            for (IPatch other : others) {
                compare(l.get(i), other);
            }
        }
    }

    private void compare(IPatch p1, IPatch p2) {
        Map<String, PatchLevel> levels2 = levels(p2);
        for (Map.Entry<String, PatchLevel> e : levels(p1).entrySet()) {
            PatchLevel pl2 = levels2.get(e.getKey());
            if (pl2 != null) {
                OLogger.printlnOnLog("CUP_LOG: file " + e.getKey() + ": level " + e.getValue() + " in patch "
                        + p1.getPatchId() + " is " + e.getValue().compare(pl2) + " against level " + pl2
                        + " in patch " + p2.getPatchId());
            }
        }
    }

    /** Relative file -> level of the copies that carry a version. */
    private static Map<String, PatchLevel> levels(IPatch patch) {
        Map<String, PatchLevel> result = new HashMap<String, PatchLevel>();
        for (PatchComponent pc : patch.getOneOffEntry().getAllComponents()) {
            for (CopyAction ca : pc.getCopyList()) {
                PatchLevel pl = ca.getFileVersionObject().getPl();
                if (pl != null) {
                    result.put(ca.getFilename(), pl);
                }
            }
        }
        return result;
    }
}
