package oracle.opatchauto.core.utility;

/**
 * Command-line options of the core utility, as typed (matched case-insensitively).
 */
public enum OPatchAutoUtilOptions
{
    PATCH_LOCATION("-patch_location"),
    ORACLE_HOME("-oh"),
    RESULT("-result");

    private final String value;

    OPatchAutoUtilOptions(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
