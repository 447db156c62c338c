/*
 * Builds a patch directory for tests from chained calls, then writes it out in one step. meta,
 * bugs and ids add finished inventory.xml elements in call order; copy, archive and action add
 * action elements to the current component, and copy and archive also record payload files.
 * write(parent) lays everything out under parent/<id>: inventory.xml lists each component that has
 * at least one action, all at version 19.0.0.0.0, then the metadata; actions.xml groups the
 * actions by component; composite.xml appears only after constituentOf. Call component(name)
 * before the actions it should own, since action reads the current component when it is called.
 */
package oracle.opatch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a patch directory in the format PatchObject reads (etc/config/inventory.xml,
 * etc/config/actions.xml, payload under files/), for tests.
 */
public class TestPatch {
    private final String id;
    private final List<String> meta = new ArrayList<String>();
    /**
     * Actions keyed by component; the LinkedHashMap keeps components in the order they first got
     * an action, and write lists them in that order in both inventory.xml and actions.xml.
     */
    private final Map<String, List<String>> actions = new LinkedHashMap<String, List<String>>();
    /**
     * Payload keyed by its path under files/, e.g. copy("lib", "libx.so", ...) gives
     * "lib/libx.so"; a second call with the same key replaces the earlier content.
     */
    private final Map<String, String> payload = new LinkedHashMap<String, String>();
    /**
     * Component that action files new elements under until component(name) changes it.
     */
    private String component = "oracle.rdbms";
    /**
     * Stays null unless constituentOf is called, and then write skips composite.xml.
     */
    private String composite = null;

    public TestPatch(String id) {
        this.id = id;
    }

    /** A metadata element of inventory.xml, e.g. meta("online", "true"). */
    public TestPatch meta(String element, String text) {
        // Element and text go in as given, with no XML escaping, so text containing markup must
        // already be escaped.
        meta.add("<" + element + ">" + text + "</" + element + ">");
        return this;
    }

    public TestPatch bugs(String... bugIds) {
        StringBuilder sb = new StringBuilder("<bugs>");
        for (String b : bugIds) {
            // Each bug gets the description "bug <id>", e.g. bugs("7") adds <bug id="7"
            // description="bug 7"/>.
            sb.append("<bug id=\"").append(b).append("\" description=\"bug ").append(b).append("\"/>");
        }
        meta.add(sb.append("</bugs>").toString());
        return this;
    }

    /** A list element of inventory.xml, e.g. ids("overlays", "overlay", "900"). */
    public TestPatch ids(String list, String item, String... ids) {
        StringBuilder sb = new StringBuilder("<" + list + ">");
        for (String i : ids) {
            sb.append("<").append(item).append(" id=\"").append(i).append("\"/>");
        }
        meta.add(sb.append("</").append(list).append(">").toString());
        return this;
    }

    /** Makes the patch a constituent of composite compositeId (etc/config/composite.xml). */
    public TestPatch constituentOf(String compositeId, String active, String... constituentIds) {
        // Calling this again replaces the earlier composite rather than adding a second one.
        StringBuilder sb = new StringBuilder("<composite id=\"" + compositeId + "\" active=\"" + active + "\">");
        for (String c : constituentIds) {
            sb.append("<constituent id=\"").append(c).append("\"/>");
        }
        composite = sb.append("</composite>\n").toString();
        return this;
    }

    /** Following actions belong to this component. */
    public TestPatch component(String name) {
        component = name;
        return this;
    }

    /** A copy action of path/name with the given payload content. */
    public TestPatch copy(String path, String name, String content) {
        // An empty path gives a key of just the name, so the payload lands directly under files/
        // with no leading slash.
        payload.put(path.isEmpty() ? name : path + "/" + name, content);
        return action("<copy path=\"" + path + "\" name=\"" + name + "\"/>");
    }

    /** An archive action: object inside archive path/name, with the given payload content. */
    public TestPatch archive(String path, String name, String object, String content) {
        // The object's payload sits one level below the archive's own path, e.g. archive("lib",
        // "libserver.a", "kcb.o", ...) writes files/lib/libserver.a/kcb.o.
        payload.put((path.isEmpty() ? name : path + "/" + name) + "/" + object, content);
        return action("<archive path=\"" + path + "\" name=\"" + name + "\" object=\"" + object + "\"/>");
    }

    /** Any action element of actions.xml, as written. */
    public TestPatch action(String xml) {
        // The first action for a component creates its list, which also fixes that component's
        // place in the output order.
        if (!actions.containsKey(component)) {
            actions.put(component, new ArrayList<String>());
        }
        actions.get(component).add(xml);
        return this;
    }

    /** Writes the patch under parent/&lt;id&gt; and returns its directory. */
    public Path write(Path parent) throws IOException {
        Path dir = parent.resolve(id);
        StringBuilder inv = new StringBuilder("<patch id=\"" + id + "\">\n");
        StringBuilder comps = new StringBuilder("<components>");
        // Only components holding actions are listed, so a patch without actions gets an empty
        // <components/> element even though component defaults to oracle.rdbms.
        for (String c : actions.keySet()) {
            comps.append("<component name=\"").append(c).append("\" version=\"19.0.0.0.0\"/>");
        }
        inv.append("  ").append(comps).append("</components>\n");
        for (String m : meta) {
            inv.append("  ").append(m).append("\n");
        }
        write(dir.resolve("etc/config/inventory.xml"), inv.append("</patch>\n").toString());
        StringBuilder act = new StringBuilder("<actions>\n");
        for (Map.Entry<String, List<String>> e : actions.entrySet()) {
            act.append("  <component name=\"").append(e.getKey()).append("\" version=\"19.0.0.0.0\">\n");
            for (String a : e.getValue()) {
                act.append("    ").append(a).append("\n");
            }
            act.append("  </component>\n");
        }
        write(dir.resolve("etc/config/actions.xml"), act.append("</actions>\n").toString());
        if (composite != null) {
            write(dir.resolve("etc/config/composite.xml"), composite);
        }
        for (Map.Entry<String, String> p : payload.entrySet()) {
            write(dir.resolve("files").resolve(p.getKey()), p.getValue());
        }
        return dir;
    }

    /**
     * Shared with TestHome: creates any missing parent folders and replaces an existing file's
     * content with the text in UTF-8.
     */
    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
