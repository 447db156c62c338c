package oracle.opatch;

/**
 * One action of a patch component, read from one element of the patch's etc/config/actions.xml
 * (copy, delete, archive, jar, delete_jar or make). It keeps that element as its raw XML line.
 */
public abstract class PatchAction {

    private final PatchComponent owningComponent;
    private final String rawActionEntry;
    private boolean appliedOK = false;

    protected PatchAction(PatchComponent owningComponent, String rawActionEntry) {
        this.owningComponent = owningComponent;
        this.rawActionEntry = rawActionEntry;
    }

    /** The action element as one XML line, e.g. {@code <copy name="a.so" path="lib"/>}. */
    public String getRawActionEntry() {
        return rawActionEntry;
    }

    /** "name version" of the owning component, or "" when there is none. */
    public String getOwningComponentDesc() {
        if (owningComponent == null) {
            return "";
        }
        return owningComponent.getName() + " " + owningComponent.getVersion();
    }

    /** True once the action was applied to the home without error. */
    public boolean isAppliedOK() {
        return appliedOK;
    }

    public void setAppliedOK(boolean appliedOK) {
        this.appliedOK = appliedOK;
    }

    @Override
    public String toString() {
        return rawActionEntry;
    }
}
