package oracle.opatch.ipm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.opatch.FileTree;
import oracle.opatch.OPatchEnv;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The inventory of one Oracle home as kept on disk.
 *
 * <OH>/inventory/ContentsXML/comps.xml holds the home's OUI version, its properties, its
 * installed components with their versions and one oneoff element per installed patch, in apply
 * order, with the date it was applied and, for an inactive patch, the id of the patch that
 * supersedes it:
 * <pre>
 * &lt;comps oui_version="12.2.0.9.0"&gt;
 *   &lt;property name="PATCHING_MODEL" value="overlay"/&gt;
 *   &lt;component name="oracle.rdbms" version="19.0.0.0.0"/&gt;
 *   &lt;oneoff id="1001" applied="2024-05-01T10:00:00Z" superseded_by="1002"/&gt;
 *   &lt;oneoff id="1002" applied="2024-06-01T10:00:00Z"/&gt;
 * &lt;/comps&gt;
 * </pre>
 * <OH>/inventory/oneoffs/&lt;id&gt;/etc/config/ holds the files of the patch's etc/config as
 * applied (inventory.xml, actions.xml, composite.xml), so the patch reads back as a PatchObject.
 */
public final class HomeInventory {

    /** One installed patch as comps.xml records it. */
    static final class Record {
        final String id;
        final Date applied;
        // id of the superseding patch; "" for an active patch
        String supersededBy;

        Record(String id, Date applied, String supersededBy) {
            this.id = id;
            this.applied = applied;
            this.supersededBy = supersededBy;
        }

        boolean isInactive() {
            return !supersededBy.isEmpty();
        }
    }

    /** Apply order: the earliest applied date first. */
    static final Comparator<Record> APPLY_ORDER = new Comparator<Record>() {
        public int compare(Record a, Record b) {
            return a.applied.compareTo(b.applied);
        }
    };

    private String ouiVersion = "";
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final Map<String, String> components = new LinkedHashMap<String, String>();
    final List<Record> oneoffs = new ArrayList<Record>();

    private HomeInventory() {
    }

    /** <OH>/inventory/ContentsXML/comps.xml */
    static Path compsFile(String oracleHomePath) {
        return Paths.get(IPMUtil.getCompsXMLLocation(oracleHomePath));
    }

    /** <OH>/inventory/oneoffs/&lt;id&gt;: the home's copy of the applied patch's metadata. */
    static Path oneOffDir(String oracleHomePath, String patchID) {
        return Paths.get(OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, patchID));
    }

    /**
     * Reads the home's comps.xml. Throws RuntimeException when the home has no inventory or the
     * file cannot be read.
     */
    public static HomeInventory read(String oracleHomePath) {
        if (oracleHomePath == null || oracleHomePath.isEmpty()) {
            throw new RuntimeException("No Oracle home is given to read the inventory of.");
        }
        Path file = compsFile(oracleHomePath);
        if (!Files.isRegularFile(file)) {
            throw new RuntimeException("The Oracle home \"" + oracleHomePath
                    + "\" has no inventory: \"" + file + "\" does not exist.");
        }
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            root = f.newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        } catch (Exception e) {
            throw new RuntimeException("Cannot read the inventory \"" + file + "\": " + e.getMessage(), e);
        }
        HomeInventory inv = new HomeInventory();
        inv.ouiVersion = root.getAttribute("oui_version").trim();
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) n;
            if (e.getTagName().equals("property")) {
                inv.properties.put(e.getAttribute("name").trim(), e.getAttribute("value"));
            } else if (e.getTagName().equals("component")) {
                inv.components.put(e.getAttribute("name").trim(), e.getAttribute("version").trim());
            } else if (e.getTagName().equals("oneoff")) {
                String id = e.getAttribute("id").trim();
                try {
                    inv.oneoffs.add(new Record(id, Date.from(Instant.parse(e.getAttribute("applied").trim())),
                            e.getAttribute("superseded_by").trim()));
                } catch (DateTimeParseException ex) {
                    throw new RuntimeException("Patch " + id + " in \"" + file + "\" has a bad applied date \""
                            + e.getAttribute("applied") + "\".", ex);
                }
            }
        }
        return inv;
    }

    /** Writes comps.xml back, the patches in apply order. */
    void write(String oracleHomePath) throws IOException {
        oneoffs.sort(APPLY_ORDER);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<comps oui_version=\"").append(esc(ouiVersion)).append("\">\n");
        for (Map.Entry<String, String> p : properties.entrySet()) {
            sb.append("  <property name=\"").append(esc(p.getKey())).append("\" value=\"")
                    .append(esc(p.getValue())).append("\"/>\n");
        }
        for (Map.Entry<String, String> c : components.entrySet()) {
            sb.append("  <component name=\"").append(esc(c.getKey())).append("\" version=\"")
                    .append(esc(c.getValue())).append("\"/>\n");
        }
        for (Record r : oneoffs) {
            sb.append("  <oneoff id=\"").append(esc(r.id)).append("\" applied=\"")
                    .append(r.applied.toInstant()).append('"');
            if (r.isInactive()) {
                sb.append(" superseded_by=\"").append(esc(r.supersededBy)).append('"');
            }
            sb.append("/>\n");
        }
        sb.append("</comps>\n");
        Files.write(compsFile(oracleHomePath), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The dotted OUI version of the home; "" when comps.xml gives none. */
    public String getOUIVersion() {
        return ouiVersion;
    }

    /** A property of the home (e.g. PATCHING_MODEL), or null. */
    public String getProperty(String name) {
        return properties.get(name);
    }

    Record find(String patchID) {
        for (Record r : oneoffs) {
            if (r.id.equals(patchID)) {
                return r;
            }
        }
        return null;
    }

    /**
     * The date the patch patchID was applied to the home. Throws RuntimeException when the home
     * does not record it.
     */
    public static Date getAppliedDate(String oracleHomePath, String patchID) {
        Record r = read(oracleHomePath).find(patchID);
        if (r == null) {
            throw new RuntimeException("Patch " + patchID + " is not installed in the Oracle home \""
                    + oracleHomePath + "\".");
        }
        return r.applied;
    }

    /** Copies the files of &lt;patchLocation&gt;/etc/config into the home's oneoffs/&lt;id&gt;/etc/config. */
    static void copyMetadata(String patchLocation, String oracleHomePath, String patchID) throws IOException {
        Path dest = oneOffDir(oracleHomePath, patchID);
        Path src = Paths.get(patchLocation);
        // A patch read back from the home is its own copy already.
        if (Files.exists(dest) && Files.isSameFile(src, dest)) {
            return;
        }
        deleteMetadata(oracleHomePath, patchID);
        Path srcConfig = src.resolve("etc" + File.separator + "config");
        Path destConfig = dest.resolve("etc" + File.separator + "config");
        Files.createDirectories(destConfig);
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(srcConfig)) {
            for (Path p : ds) {
                if (Files.isRegularFile(p)) {
                    Files.copy(p, destConfig.resolve(p.getFileName().toString()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Removes the home's oneoffs/&lt;id&gt; folder, if any. */
    static void deleteMetadata(String oracleHomePath, String patchID) throws IOException {
        Path dir = oneOffDir(oracleHomePath, patchID);
        if (!Files.exists(dir)) {
            return;
        }
        List<Path> paths = FileTree.list(dir);
        Collections.reverse(paths);
        for (Path p : paths) {
            Files.delete(p);
        }
    }
}
