package oracle.opatchauto.core.patchanalyzer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import oracle.opatch.CopyAction;
import oracle.opatch.PatchInventory;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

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
     * Reads &lt;patchLocation&gt;/bundle.xml: its subpatch elements, in order. Throws
     * RuntimeException when the file is missing or broken.
     */
    public SystemPatchBundleXML analyzePatch(String patchLocation)
    {
        Element root = PatchInventory.readXml(Paths.get(patchLocation, "bundle.xml"));
        SystemPatchBundleXML model = new SystemPatchBundleXML(patchLocation);
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("subpatch"))
            {
                model.getSubPatchLocations().add(((Element) n).getAttribute("location").trim());
            }
        }
        return model;
    }

    /**
     * The sub-patches of the bundle, in bundle order, kept by filter (null keeps all).
     */
    public List<SubPatchInfo> getSubPatchesInfoFromModel(SystemPatchBundleXML bundle, Predicate<SubPatchInfo> filter)
    {
        List<SubPatchInfo> subPatches = new ArrayList<SubPatchInfo>();
        Path dir = Paths.get(bundle.getPatchLocation()).toAbsolutePath();
        for (String location : bundle.getSubPatchLocations())
        {
            Path subPatch = dir.resolve(location).normalize();
            // A listed sub-patch that is not there is left out.
            if (!Files.isDirectory(subPatch))
            {
                OACLogger.info("The sub-patch \"" + subPatch + "\" listed in bundle.xml is not a directory.");
                continue;
            }
            SubPatchInfo info = new SubPatchInfo(subPatch.toString());
            if (filter == null || filter.test(info))
            {
                subPatches.add(info);
            }
        }
        return subPatches;
    }

    /**
     * True if a patch at patchLocation updates the JDK: it copies files under the home's jdk
     * directory. An unreadable location gives false.
     */
    public boolean isJDKPatch(String patchLocation)
    {
        try
        {
            for (OPatchPatch patch : OPatchPatch.getPatches(patchLocation))
            {
                for (CopyAction ca : patch.getPo().getAllIncludedCopyActions())
                {
                    if (Paths.get(ca.getPath()).startsWith("jdk"))
                    {
                        return true;
                    }
                }
            }
        }
        catch (OPatchException e)
        {
            OACLogger.info("Unable to read the patch at " + patchLocation + ": " + e.getMessage());
        }
        return false;
    }
}
