package oracle.opatch.patchlevel;

/**
 * The version of a file a patch copies: its patch level and the patch subtype that ships it
 * ("update" or "upgrade").
 */
public class FileVersion {

    private final PatchLevel pl;
    private final String patchSubType;

    public FileVersion(PatchLevel pl, String patchSubType) {
        this.pl = pl;
        this.patchSubType = patchSubType;
    }

    /** Null when the file carries no version. */
    public PatchLevel getPl() {
        return pl;
    }

    public String getPatchSubType() {
        return patchSubType;
    }
}
