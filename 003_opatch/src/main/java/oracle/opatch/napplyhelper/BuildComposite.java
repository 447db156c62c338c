package oracle.opatch.napplyhelper;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchutil.OPatchUtilHelper;

/**
 * napply step: finds out whether the incoming patches include composite patches and builds the
 * list of their constituents.
 */
public class BuildComposite {

    private final NApplyData data;

    public BuildComposite(NApplyData data) {
        this.data = data;
    }

    /** Sets data.composite when any patch in data.getPatchesToApply() is composite. */
    public void checkComposite(NApplyData data) {
        boolean composite = false;
        for (OneOffEntry e : data.getPatchesToApply()) {
            composite |= e.getIsComposite();
        }
        data.setComposite(composite);
    }

    /**
     * Fills data.compositeSubArray with the constituents of the composite patches, and
     * data.activePatch with their active constituents (composite.xml "active").
     */
    public void buildCompositeArray(NApplyData data) {
        List<OneOffEntry> subs = new ArrayList<OneOffEntry>();
        String active = "";
        for (OneOffEntry e : data.getPatchesToApply()) {
            if (!e.getIsComposite()) {
                continue;
            }
            subs.add(e);
            PatchObject po = OPatchUtilHelper.getIncomingPatch(e);
            if (active.isEmpty() && po != null) {
                active = po.getPatchInventory().constituentActiveField;
            }
        }
        data.setCompositeSubArray(subs.toArray(new OneOffEntry[0]));
        data.setActivePatch(active == null ? "" : active);
    }
}
