package oracle.opatch.napplyhelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchComponent;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchlogger.OLogger;

/**
 * napply step: compares the components each incoming patch needs with the components installed
 * in the home (the component elements of inventory/ContentsXML/comps.xml, by name).
 */
public class CheckMissingComps {

    private final NApplyData data;

    public CheckMissingComps(NApplyData data) {
        this.data = data;
    }

    /**
     * Drops patches none of whose components is installed from data.getPatchesToApply(). Returns
     * true when nothing is left to apply. Without a readable component list nothing is dropped.
     */
    public boolean doMcCheck(String oracleHomePath, NApplyData data) {
        Set<String> installed = installedComponents(oracleHomePath);
        OneOffEntry[] patches = data.getPatchesToApply();
        if (installed.isEmpty()) {
            return patches.length == 0;
        }
        List<OneOffEntry> keep = new ArrayList<OneOffEntry>();
        for (OneOffEntry e : patches) {
            PatchComponent[] comps = e.getAllComponents();
            boolean found = comps.length == 0;
            for (PatchComponent pc : comps) {
                found |= installed.contains(pc.getName().toLowerCase());
            }
            if (found) {
                keep.add(e);
            } else {
                OLogger.println("Patch " + e.getID() + " is not needed: none of its components is"
                    + " installed in the Oracle home.");
            }
        }
        data.setPatchesToApply(keep.toArray(new OneOffEntry[0]));
        if (keep.isEmpty()) {
            OLogger.println("There is no patch to apply.");
        }
        return keep.isEmpty();
    }

    private static Set<String> installedComponents(String oracleHomePath) {
        Set<String> names = new HashSet<String>();
        Path comps = Paths.get(IPMUtil.getCompsXMLLocation(oracleHomePath));
        if (!Files.isRegularFile(comps)) {
            return names;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            NodeList all = f.newDocumentBuilder().parse(comps.toFile())
                .getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element el = (Element) all.item(i);
                String tag = el.getTagName().toLowerCase();
                if (tag.equals("comp") || tag.equals("component")) {
                    String name = el.hasAttribute("NAME") ? el.getAttribute("NAME")
                        : el.getAttribute("name");
                    if (!name.isEmpty()) {
                        names.add(name.toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            OLogger.printlnOnLog("Cannot read " + comps + ": " + e.getMessage());
        }
        return names;
    }
}
