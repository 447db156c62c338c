package oracle.opatchauto.core.patchanalyzer;

import java.util.List;
import java.util.function.Predicate;

import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

/**
 * Reads patch locations: the bundle.xml of a system patch and its sub-patches, and whether a
 * patch updates the JDK.
 */
public class PatchAnalyzer
{
    /**
     * A sub-patch listed in a system patch's bundle.xml.
     */
    public static class SubPatchInfo
    {
        private final String patchLocation;

        public SubPatchInfo(String patchLocation)
        {
            this.patchLocation = patchLocation;
        }

        /**
         * Absolute path of the sub-patch directory.
         */
        public String getPatchLocation()
        {
            return patchLocation;
        }
    }

    public PatchAnalyzer()
    {
    }

    /**
     * Reads <patchLocation>/bundle.xml.
     */
    public SystemPatchBundleXML analyzePatch(String patchLocation)
    {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The sub-patches of the bundle, in bundle order, kept by filter (null keeps all).
     */
    public List<SubPatchInfo> getSubPatchesInfoFromModel(SystemPatchBundleXML bundle, Predicate<SubPatchInfo> filter)
    {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * True if the patch at patchLocation updates the JDK.
     */
    public boolean isJDKPatch(String patchLocation)
    {
        throw new UnsupportedOperationException("SKEL");
    }
}
