package oracle.opatch;

/**
 * A WebLogic (WLS) patch ID, either found installed in a WLS home or listed by a patch as a
 * prerequisite (required or optional, and missing when not installed).
 */
public class WLSPatch {

    private final String patchID;
    private final boolean missing;
    private final boolean required;

    /** A WLS patch that is installed (installed=true) or missing; not required. */
    public WLSPatch(String patchID, boolean installed) {
        this(patchID, installed, false);
    }

    public WLSPatch(String patchID, boolean installed, boolean required) {
        this.patchID = patchID;
        this.missing = !installed;
        this.required = required;
    }

    public String getPatchID() {
        return patchID;
    }

    public boolean isMissing() {
        return missing;
    }

    public boolean isRequired() {
        return required;
    }

    public String toString() {
        return patchID;
    }
}
