package oracle.opatch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Helpers for composite patches. A composite patch is a directory of constituent patches; each
 * constituent has an etc/config/composite.xml naming the composite's constituents and the active
 * one(s): {@code <composite id="..." active="id1"><constituent id="id1"/>...</composite>}. The
 * home keeps a copy of that file for each applied constituent.
 */
public class CompositePatchObject {

    /** Path of the composite.xml the home keeps for the applied patch patchID. */
    public static String getCompositeFilePathFromOH(String oracleHomePath, String patchID) {
        return OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, patchID) + File.separator
                + PatchObject.COMPOSITE_XML;
    }

    /** IDs of the constituents listed in the composite.xml at compositeFilePath. */
    public static String[] getConstituentList(String compositeFilePath) {
        Element root = PatchInventory.readXml(Paths.get(compositeFilePath));
        List<String> ids = PatchInventory.ids(root, null, "constituent");
        return ids.toArray(new String[0]);
    }

    /**
     * The installed patches of the home identical to the incoming composite constituents
     * (same patch and build), which need only their active field updated.
     */
    public static OneOffEntry[] GetIdenticalPatch(OneOffEntry[] compositeSubArray,
            String oracleHomePath) {
        List<OneOffEntry> identical = new ArrayList<OneOffEntry>();
        OneOffEntry[] installedPatches = installedPatches(oracleHomePath);
        for (OneOffEntry sub : compositeSubArray) {
            for (OneOffEntry installed : installedPatches) {
                if (installed.equals(sub)) {
                    identical.add(installed);
                }
            }
        }
        return identical.toArray(new OneOffEntry[0]);
    }

    /**
     * Adds activePatch (one id or a comma list) to the active field of the home's composite.xml
     * of each identical patch, which is then active for the new composite too.
     */
    public static void updateActiveXMLField(OneOffEntry[] identicalPatches, String oracleHomePath,
            String activePatch) {
        for (OneOffEntry e : identicalPatches) {
            Path file = Paths.get(getCompositeFilePathFromOH(oracleHomePath, e.getID()));
            Element root = PatchInventory.readXml(file);
            List<String> active = activeIDs(root);
            for (String id : activePatch.split(",")) {
                if (!id.trim().isEmpty() && !active.contains(id.trim())) {
                    active.add(id.trim());
                }
            }
            writeActive(file, root, active);
        }
    }

    /** Removes the rolled-back active constituent from the active field of constituentID. */
    public static void subtractActiveXMLField(String oracleHomePath, String constituentID) {
        Path file = Paths.get(getCompositeFilePathFromOH(oracleHomePath, constituentID));
        Element root = PatchInventory.readXml(file);
        List<String> active = activeIDs(root);
        active.remove(OPatchEnv.getCompositeActiveID());
        writeActive(file, root, active);
    }

    /** The constituents of the composite with active ID activeID that stay in the home. */
    public static String[] getConstituentsToNotRollback(String oracleHomePath, String activeID) {
        return constituents(oracleHomePath, activeID, true);
    }

    /** The constituents of the composite with active ID activeID that are rolled back. */
    public static String[] getConstituentsToRollback(String oracleHomePath, String activeID) {
        return constituents(oracleHomePath, activeID, false);
    }

    /** The active patches of the home; RuntimeException when its inventory cannot be read. */
    private static OneOffEntry[] installedPatches(String oracleHomePath) {
        try {
            return PrereqSession.getReadServices(oracleHomePath).getInstalledPatches();
        } catch (Throwable t) {
            throw new RuntimeException(t.getMessage(), t);
        }
    }

    /**
     * The installed constituents whose active field names activeID: those also active for another
     * composite (stay true), or those active for activeID only (stay false).
     */
    private static String[] constituents(String oracleHomePath, String activeID, boolean stay) {
        List<String> result = new ArrayList<String>();
        for (OneOffEntry e : installedPatches(oracleHomePath)) {
            Path file = Paths.get(getCompositeFilePathFromOH(oracleHomePath, e.getID()));
            if (Files.isRegularFile(file)) {
                List<String> active = activeIDs(PatchInventory.readXml(file));
                if (active.contains(activeID) && (active.size() > 1) == stay) {
                    result.add(e.getID());
                }
            }
        }
        return result.toArray(new String[0]);
    }

    /** The ids of the active field of a composite.xml root element. */
    private static List<String> activeIDs(Element root) {
        List<String> ids = new ArrayList<String>();
        for (String id : root.getAttribute("active").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /** Writes root back to file with the active field set to ids. */
    private static void writeActive(Path file, Element root, List<String> ids) {
        root.setAttribute("active", String.join(",", ids));
        try {
            TransformerFactory.newInstance().newTransformer().transform(
                    new DOMSource(root.getOwnerDocument()), new StreamResult(file.toFile()));
        } catch (TransformerException e) {
            throw new RuntimeException("Cannot write \"" + file + "\": " + e.getMessage(), e);
        }
    }
}
