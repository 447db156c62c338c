package oracle.opatch.napplyhelper;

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
        throw new UnsupportedOperationException("SKEL");
    }

    /** Fills data.compositeSubArray with the constituents of the composite patches. */
    public void buildCompositeArray(NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }
}
