package oracle.opatchauto.core.binary;

/**
 * A patch selected for a session, given by its location, its id, or both. Either may be null.
 */
public class OPatchPatchInfo
{
    private final String patchLocation;
    private final String patchID;

    public OPatchPatchInfo(String patchLocation, String patchID)
    {
        this.patchLocation = patchLocation;
        this.patchID = patchID;
    }

    public String getPatchLocation()
    {
        return patchLocation;
    }

    public String getPatchID()
    {
        return patchID;
    }
}
