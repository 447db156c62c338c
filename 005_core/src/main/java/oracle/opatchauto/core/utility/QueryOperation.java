package oracle.opatchauto.core.utility;

/**
 * Operations of the core utility's "query" command, as typed.
 */
public enum QueryOperation
{
    PATCH_METADATA("patchmetadata"),
    PATCH_LEVEL("patchlevel");

    private final String value;

    QueryOperation(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
