package oracle.opatch;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.opatch.opatchactions.OrderedPatchAction;

/**
 * The inventory entry of one patch: an installed patch of a home, or an incoming patch seen as
 * it will be recorded. It is built from the patch's PatchObject and the date it was applied.
 * The natural order puts the latest applied first (then by ID), which is the order snowball
 * patches are rolled back in.
 */
public class OneOffEntry implements Comparable<OneOffEntry> {

    private final PatchObject po;
    private final PatchInventory inv;
    private final Date appliedDate;

    public OneOffEntry(PatchObject po, Date appliedDate) {
        this.po = po;
        this.inv = po.getPatchInventory();
        this.appliedDate = appliedDate;
    }

    /** The patch ID. */
    public String getID() {
        return po.getPatchID();
    }

    /** The patch ID as the patch gives it (shared by a base patch and its translations). */
    public String getPatchID() {
        return po.getOriginalPatchID();
    }

    /** &lt;patch ID&gt;_&lt;unique patch ID&gt;_&lt;language&gt;: unique per patch build and language. */
    public String getTripletID() {
        return inv.patchID + "_" + inv.uniquePatchID + "_" + inv.language;
    }

    public String getCookedPatchID() {
        return po.getCookedPatchID();
    }

    /** Name of the patch directory (the last element of its location). */
    public String getRelativePatchLocation() {
        Path p = Paths.get(po.getPatchLocation()).getFileName();
        return p == null ? po.getPatchLocation() : p.toString();
    }

    public String getPatchLanguage() {
        return inv.getPatchLanguage();
    }

    /** True when the patch is in another language than "en". */
    public boolean couldBeTranslation() {
        return inv.mayBeTranslation();
    }

    public boolean isTranslatable() {
        return inv.isTranslatable();
    }

    public Date getAppliedDate() {
        return appliedDate;
    }

    /** The PSE number of the patch; "" when it has none. */
    public String getPSENumber() {
        return inv.pseNumber;
    }

    /** "update" or "upgrade" (never null). */
    public String getSubType() {
        return inv.patchSubType;
    }

    public boolean getIsComposite() {
        return inv.composite;
    }

    /** Comma-separated ids of the active constituents of the composite; "" when not composite. */
    public String getConstituentActiveField() {
        return inv.constituentActiveField;
    }

    /** The description of the patch ("" when inventory.xml gives none). */
    public String getDescription() {
        return inv.description;
    }

    public boolean isOnlinePatch() {
        return inv.online;
    }

    /** True when the patch needs the instances of the home shut down. */
    public boolean isInstanceShutdown() {
        return inv.instanceShutdown;
    }

    public boolean isMiniPatchSet() {
        return inv.miniPatchSet;
    }

    /** Numbers of the bugs the patch fixes (never null). */
    public String[] getBugIDsFixed() {
        String[] ids = new String[inv.bugs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = inv.bugs.get(i).getBugID();
        }
        return ids;
    }

    /** IDs of the patches that must be installed first (never null). */
    public String[] getPrereqPatchIDs() {
        return inv.prereqs.toArray(new String[0]);
    }

    /** Bugs whose fixes must be installed first (never null). */
    public String[] getPrereqBugIDs() {
        return inv.prereqBugs.toArray(new String[0]);
    }

    /** IDs of the patches this patch overlays (never null). */
    public String[] getOverLayPatchIDs() {
        return inv.overlays.toArray(new String[0]);
    }

    public boolean isOverlay(String patchID) {
        return inv.overlays.contains(patchID);
    }

    /** IDs of the patches that are supersets of this patch. */
    public List<String> getSupersetPatchIDs() {
        return new ArrayList<String>(inv.supersets);
    }

    /**
     * The WLS patches this patch needs, with whether each is required and whether it is missing
     * from the WLS home's patch list (OPatchEnv.getWlsPrereqOneOffsList()).
     */
    public WLSPatch[] getWlsPrereqPatchIDs() {
        List<?> installed = OPatchEnv.getWlsPrereqOneOffsList();
        WLSPatch[] result = new WLSPatch[inv.wlsPrereqs.size()];
        for (int i = 0; i < result.length; i++) {
            String id = inv.wlsPrereqs.get(i)[0];
            boolean found = false;
            for (Object o : installed) {
                if (id.equals(((WLSPatch) o).getPatchID())) {
                    found = true;
                }
            }
            result[i] = new WLSPatch(id, found, Boolean.parseBoolean(inv.wlsPrereqs.get(i)[1]));
        }
        return result;
    }

    /** Every component of the patch. */
    public PatchComponent[] getAllComponents() {
        return inv.components.toArray(new PatchComponent[0]);
    }

    /** The components the patch changes in the home. */
    public PatchComponent[] getIncludedPatchComponents() {
        return po.getIncludedPatchComponents();
    }

    /** The actions of all included components, in actions.xml order. */
    public PatchAction[] getPatchActions() {
        List<PatchAction> result = new ArrayList<PatchAction>();
        for (PatchComponent pc : getIncludedPatchComponents()) {
            for (PatchAction pa : pc.getActions()) {
                result.add(pa);
            }
        }
        return result.toArray(new PatchAction[0]);
    }

    /** The copy and delete actions of all included components, in actions.xml order. */
    public List<OrderedPatchAction> getOrderedActions() {
        List<OrderedPatchAction> result = new ArrayList<OrderedPatchAction>();
        for (PatchComponent pc : getIncludedPatchComponents()) {
            for (PatchAction pa : pc.getActions()) {
                if (pa instanceof OrderedPatchAction) {
                    result.add((OrderedPatchAction) pa);
                }
            }
        }
        return result;
    }

    /** Latest applied first; entries applied at the same time by ID, then triplet ID. */
    @Override
    public int compareTo(OneOffEntry other) {
        int c = other.appliedDate.compareTo(appliedDate);
        if (c == 0) {
            c = getID().compareTo(other.getID());
        }
        if (c == 0) {
            c = getTripletID().compareTo(other.getTripletID());
        }
        return c;
    }

    /** Same triplet ID. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OneOffEntry)) {
            return false;
        }
        return getTripletID().equals(((OneOffEntry) o).getTripletID());
    }

    @Override
    public int hashCode() {
        return getTripletID().hashCode();
    }

    @Override
    public String toString() {
        return getID() + " (" + getTripletID() + ")";
    }
}
