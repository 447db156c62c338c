package oracle.opatch;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The metadata of a patch, read from its etc/config/inventory.xml (and etc/config/composite.xml
 * for a constituent of a composite patch): ID, language, model, type, flags, bugs, required
 * components, overlays, prerequisites and checksums. The format is described in the notes of the
 * patch model.
 */
public class PatchInventory {

    /** The patch ID (the id attribute of the root element). */
    public String patchID;
    /** Comma-separated IDs of the active constituents of the composite; "" when not composite. */
    public String constituentActiveField = "";

    String uniquePatchID = "0";
    String language = "en";
    boolean translatable = false;
    String patchModel = "one-off";
    String patchType = "singleton";
    String patchSubType = "update";
    String contentType = "";
    String minOPatchVersion = "";
    String pseNumber = "";
    String description = "";
    boolean online = false;
    boolean giOnline = false;
    // flags read by the SDK helpers (RHP, RU version, two-stage rolling, OJVM)
    boolean rhp = false;
    String ruVersion = "";
    boolean twoStageRolling = false;
    boolean ojvm = false;
    boolean instanceShutdown = true;
    boolean sqlRelatedActions = false;
    boolean sqlMigrate = false;
    boolean skipActiveFilesCheck = false;
    boolean miniPatchSet = false;
    final List<Bug> bugs = new ArrayList<Bug>();
    final List<PatchComponent> components = new ArrayList<PatchComponent>();
    final List<String> overlays = new ArrayList<String>();
    final List<String> prereqs = new ArrayList<String>();
    final List<String> prereqBugs = new ArrayList<String>();
    final List<String> supersets = new ArrayList<String>();
    // id and required flag ("true"/"false") of each WLS prerequisite patch
    final List<String[]> wlsPrereqs = new ArrayList<String[]>();
    final List<ChecksumEntity> checksums = new ArrayList<ChecksumEntity>();
    boolean composite = false;

    /**
     * Reads the root element of inventory.xml and, for a constituent of a composite patch, the
     * root element of composite.xml (null otherwise).
     */
    PatchInventory(Element root, Element compositeRoot) {
        patchID = root.getAttribute("id").trim();
        if (patchID.isEmpty()) {
            throw new RuntimeException("inventory.xml gives no patch id");
        }
        if (!root.getAttribute("uid").trim().isEmpty()) {
            uniquePatchID = root.getAttribute("uid").trim();
        }
        language = text(root, "language", language);
        translatable = flag(root, "translatable", translatable);
        patchModel = text(root, "model", patchModel);
        patchType = text(root, "type", patchType);
        patchSubType = text(root, "subtype", patchSubType);
        contentType = text(root, "content_type", contentType);
        minOPatchVersion = text(root, "min_opatch_version", minOPatchVersion);
        pseNumber = text(root, "pse", pseNumber);
        description = text(root, "description", description);
        online = flag(root, "online", online);
        giOnline = flag(root, "gi_online", giOnline);
        rhp = flag(root, "rhp", rhp);
        ruVersion = text(root, "ru_version", ruVersion);
        twoStageRolling = flag(root, "two_stage_rolling", twoStageRolling);
        ojvm = flag(root, "ojvm", ojvm);
        instanceShutdown = flag(root, "instance_shutdown", instanceShutdown);
        sqlRelatedActions = flag(root, "sql_related_actions", sqlRelatedActions);
        sqlMigrate = flag(root, "sql_migrate", sqlMigrate);
        skipActiveFilesCheck = flag(root, "skip_active_files_check", skipActiveFilesCheck);
        miniPatchSet = flag(root, "mini_patchset", miniPatchSet);
        for (Element e : items(root, "bugs", "bug")) {
            bugs.add(new Bug(e.getAttribute("id").trim(), e.getAttribute("description")));
        }
        for (Element e : items(root, "components", "component")) {
            components.add(new PatchComponent(e.getAttribute("name").trim(),
                    e.getAttribute("version").trim()));
        }
        overlays.addAll(ids(root, "overlays", "overlay"));
        prereqs.addAll(ids(root, "prereqs", "prereq"));
        prereqBugs.addAll(ids(root, "prereq_bugs", "bug"));
        supersets.addAll(ids(root, "supersets", "superset"));
        for (Element e : items(root, "wls_prereqs", "wls_prereq")) {
            String required = e.getAttribute("required").trim();
            wlsPrereqs.add(new String[] {e.getAttribute("id").trim(),
                    required.isEmpty() ? "true" : required});
        }
        for (Element e : items(root, "checksums", "file")) {
            checksums.add(new ChecksumEntity(e.getAttribute("path").trim(),
                    e.getAttribute("checksum").trim(), e.getAttribute("app_dir").trim()));
        }
        if (compositeRoot != null) {
            composite = true;
            constituentActiveField = compositeRoot.getAttribute("active").trim();
        }
    }

    /** Language of the patch ("en" unless inventory.xml says otherwise). */
    public String getPatchLanguage() {
        return language;
    }

    /** True when the patch is in another language than "en", so it may translate a base patch. */
    public boolean mayBeTranslation() {
        return !language.isEmpty() && !language.equalsIgnoreCase("en");
    }

    /** True when translation patches can be applied on top of this patch. */
    public boolean isTranslatable() {
        return translatable;
    }

    /** True when the patch's SQL must run in migrate mode. */
    public boolean isSqlMigrate() {
        return sqlMigrate;
    }

    /** Lowest tool version the patch needs; "" for none. */
    public String getMinOPatchVersion() {
        return minOPatchVersion;
    }

    /** Patching model, e.g. "one-off". */
    public String getPatchModel() {
        return patchModel;
    }

    /** Content type; "" when the patch gives none. */
    public String getPatchContentType() {
        return contentType;
    }

    /** True when the patch can be applied online to a running grid infrastructure. */
    public boolean isGIOnlinePatch() {
        return giOnline;
    }

    /** True for a patch marked as an RHP patch. */
    public boolean isRHPPatch() {
        return rhp;
    }

    /** The release update version the patch brings the home to; "" when it has none. */
    public String getRUVersion() {
        return ruVersion;
    }

    /** True for a patch applied to a cluster in two rolling stages. */
    public boolean isTwoStageRollingPatch() {
        return twoStageRolling;
    }

    /** True for a patch marked as an OJVM patch. */
    public boolean isOJVMPatch() {
        return ojvm;
    }

    // ---- small DOM helpers shared by the patch model readers ----

    /** Parses an XML file and returns its root element. */
    public static Element readXml(Path file) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            return b.parse(file.toFile()).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RuntimeException("Cannot read \"" + file + "\": " + e.getMessage(), e);
        }
    }

    /** The direct child elements of parent named name (all of them when name is null). */
    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE
                    && (name == null || name.equals(n.getNodeName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** Trimmed text of the first child element named name, or def when there is none. */
    static String text(Element parent, String name, String def) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? def : l.get(0).getTextContent().trim();
    }

    /** Child element name read as true/false, or def when there is none. */
    static boolean flag(Element parent, String name, boolean def) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? def : Boolean.parseBoolean(l.get(0).getTextContent().trim());
    }

    /** Elements &lt;list&gt;&lt;item/&gt;...&lt;/list&gt; under parent (items directly under parent when list is null). */
    static List<Element> items(Element parent, String list, String item) {
        List<Element> result = new ArrayList<Element>();
        List<Element> lists = list == null ? Collections.singletonList(parent)
                : children(parent, list);
        for (Element l : lists) {
            result.addAll(children(l, item));
        }
        return result;
    }

    /** The id attributes of items(parent, list, item). */
    static List<String> ids(Element parent, String list, String item) {
        List<String> result = new ArrayList<String>();
        for (Element e : items(parent, list, item)) {
            result.add(e.getAttribute("id").trim());
        }
        return result;
    }
}
