package oracle.opatch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.ipm.IIPMRWServices;

/**
 * A home for tests, with its inventory in the format HomeInventory reads:
 * inventory/ContentsXML/comps.xml (OUI version 12.2.0.9.0, component oracle.rdbms 19.0.0.0.0
 * unless set otherwise), inventory/oneoffs/ and .patch_storage/. Set the OUI version, properties
 * and components before recording patches; record() records a patch as apply does.
 */
public class TestHome {
    private final Path home;
    private String ouiVersion = "12.2.0.9.0";
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final Map<String, String> components = new LinkedHashMap<String, String>();

    /** Creates the home in dir (which may exist). */
    public TestHome(Path dir) throws IOException {
        home = dir;
        components.put("oracle.rdbms", "19.0.0.0.0");
        Files.createDirectories(home.resolve("inventory/oneoffs"));
        Files.createDirectories(home.resolve(".patch_storage"));
        writeComps();
    }

    public Path path() {
        return home;
    }

    /** The home path as the code takes it. */
    public String oh() {
        return home.toString();
    }

    public TestHome ouiVersion(String version) throws IOException {
        ouiVersion = version;
        return writeComps();
    }

    /** A home property, e.g. property("PATCHING_MODEL", "overlay"). */
    public TestHome property(String name, String value) throws IOException {
        properties.put(name, value);
        return writeComps();
    }

    /** An installed component (replaces the version of one with that name). */
    public TestHome component(String name, String version) throws IOException {
        components.put(name, version);
        return writeComps();
    }

    /** A file of the home, relative to it. */
    public TestHome file(String relPath, String content) throws IOException {
        TestPatch.write(home.resolve(relPath), content);
        return this;
    }

    /** An "ar" library of the home made by the system's ar from members given as name, content pairs. */
    public TestHome library(String relPath, String... members) throws Exception {
        Path dir = Files.createTempDirectory(home.getParent(), "members");
        List<String> args = new ArrayList<String>(Arrays.asList("rc", home.resolve(relPath).toString()));
        for (int i = 0; i < members.length; i += 2) {
            TestPatch.write(dir.resolve(members[i]), members[i + 1]);
            args.add(dir.resolve(members[i]).toString());
        }
        Files.createDirectories(home.resolve(relPath).getParent());
        ar(args.toArray(new String[0]));
        return this;
    }

    /** Runs the system's "ar &lt;args&gt;" and returns its output, e.g. ar("p", lib, member). */
    public static String ar(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("ar"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(cmd + ": " + new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        return out;
    }

    private TestHome writeComps() throws IOException {
        StringBuilder sb = new StringBuilder("<comps oui_version=\"" + ouiVersion + "\">\n");
        for (Map.Entry<String, String> p : properties.entrySet()) {
            sb.append("  <property name=\"").append(p.getKey()).append("\" value=\"").append(p.getValue()).append("\"/>\n");
        }
        for (Map.Entry<String, String> c : components.entrySet()) {
            sb.append("  <component name=\"").append(c.getKey()).append("\" version=\"").append(c.getValue()).append("\"/>\n");
        }
        TestPatch.write(home.resolve("inventory/ContentsXML/comps.xml"), sb.append("</comps>\n").toString());
        return this;
    }

    /**
     * Records the patch in patchDir as apply leaves it: its inventory entry (through the
     * inventory's read-write services) and its copy under inventory/oneoffs/&lt;id&gt;, its copied
     * files in the home, and its folder .patch_storage/&lt;id&gt;_&lt;uid&gt;. The installed
     * patches named in inactivates become inactive, superseded by this one.
     */
    public PatchObject record(Path patchDir, String... inactivates) throws Throwable {
        PatchObject po = PatchObject.getInstance(patchDir.toString());
        Map<String, String> toInactive = OracleHomeConflictMap.getInstance().getToInActivePatchMap();
        for (String id : inactivates) {
            toInactive.put(id, po.getPatchID());
        }
        IIPMRWServices rw = UtilSession.getRWServices(oh());
        try {
            rw.processPatches(new PatchObject[] {po}, false);
            rw.savePatchesToInventory();
        } finally {
            rw.release();
            for (String id : inactivates) {
                toInactive.remove(id);
            }
        }
        for (CopyAction ca : po.getAllIncludedCopyActions()) {
            String rel = ca.getPath().isEmpty() ? ca.getCopyName() : ca.getPath() + "/" + ca.getCopyName();
            Path dest = home.resolve(rel);
            Files.createDirectories(dest.getParent());
            Files.copy(patchDir.resolve("files").resolve(rel), dest, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.createDirectories(home.resolve(".patch_storage").resolve(po.getCookedPatchID()));
        return po;
    }

    /** Output and exit status of one opatch run. */
    public static final class Run {
        public int status;
        public String out;
    }

    /**
     * Runs "opatch &lt;args&gt; -oh &lt;home&gt; -silent" (OPatch.main in a child JVM, as the launcher
     * starts it) with env added to its environment.
     */
    public Run opatch(Map<String, String> env, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-DOPatch.ORACLE_HOME=" + oh(), "-cp", System.getProperty("java.class.path"),
            "oracle.opatch.OPatch"));
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(Arrays.asList("-oh", oh(), "-silent"));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        p.getOutputStream().close();
        Run r = new Run();
        r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("opatch did not end: " + r.out);
        }
        r.status = p.exitValue();
        return r;
    }
}
