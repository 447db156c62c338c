package oracle.opatchauto.core.patchanalyzer;

/**
 * File names inside a patch directory, relative to it.
 */
public class PatchingConstants
{
    /** The patch inventory (metadata) XML of a patch. */
    public static final String INVENTORY_XML = "etc/config/inventory.xml";

    /** The marker XML of a composite patch. */
    public static final String COMPOSITE_XML = "etc/config/composite.xml";

    private PatchingConstants()
    {
    }
}
