package oracle.opatchauto.core.patchanalyzer.systempatch;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of a system patch's bundle.xml, as read by PatchAnalyzer.analyzePatch:
 * {@code <bundle><subpatch location="..."/>...</bundle>}, each location relative to the system
 * patch directory.
 */
public class SystemPatchBundleXML
{
    private final String patchLocation;
    private final List<String> subPatchLocations = new ArrayList<String>();

    public SystemPatchBundleXML(String patchLocation)
    {
        this.patchLocation = patchLocation;
    }

    /**
     * The system patch directory that holds the bundle.xml.
     */
    public String getPatchLocation()
    {
        return patchLocation;
    }

    /**
     * The sub-patch locations as bundle.xml gives them, in its order.
     */
    public List<String> getSubPatchLocations()
    {
        return subPatchLocations;
    }
}
