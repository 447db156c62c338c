package oracle.opatch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Support for jar and delete-jar actions: the verification of applied jar actions. Jars are zip
 * files; a jar action's entry is its class attribute, inside the nested jar entry child_path when
 * it has one.
 */
public class JarActionHelper {

    private JarActionHelper() {
    }

    /**
     * Starts the delete-jar action cache of a session. The delete-jar actions are kept in the
     * jar action tree (JarActionEntityTree), so there is no cache to start.
     */
    public static void initDeleteJarActionCache() {
    }

    /**
     * Drops the delete-jar action cache of a session; there is none (see
     * initDeleteJarActionCache).
     */
    public static void cleanUpDeleteJarActionCache() {
    }

    /**
     * Verifies the jar actions of the jar action tree against the home. Maps each class name to
     * Boolean.TRUE or Boolean.FALSE: a jar action's entry holds the patch's copy of the class
     * (&lt;patchLoc&gt;/files/&lt;jar&gt;/[&lt;child_path&gt;/]&lt;class&gt;), a delete-jar action's entry is gone.
     */
    public static HashMap verify(String oracleHomePath, String patchLoc) {
        HashMap result = new HashMap();
        List<JarActionEntityTree.Node> jars = JarActionEntityTree.getRoot().getChilds();
        for (int i = 0; jars != null && i < jars.size(); i++) {
            JarActionEntityTree.Node jar = jars.get(i);
            try (ZipFile zip = new ZipFile(Paths.get(oracleHomePath, jar.getName()).toFile())) {
                for (PatchAction pa : jar.getActions()) {
                    byte[] inJar = entry(zip, pa instanceof JarAction ? ((JarAction) pa).getClassName()
                        : ((DeleteJarAction) pa).getClassName());
                    put(result, pa, jar.getName(), "", inJar, patchLoc);
                }
                List<JarActionEntityTree.Node> nested = jar.getChilds();
                for (int j = 0; nested != null && j < nested.size(); j++) {
                    byte[] nestedJar = entry(zip, nested.get(j).getName());
                    for (PatchAction pa : nested.get(j).getActions()) {
                        byte[] inJar = nestedJar == null ? null
                            : nestedEntry(nestedJar, ((JarAction) pa).getClassName());
                        put(result, pa, jar.getName(), nested.get(j).getName() + "/", inJar, patchLoc);
                    }
                }
            } catch (IOException e) {
                OLogger.printlnOnLog("Unable to verify the jar \"" + jar.getName() + "\": " + e.getMessage());
                for (PatchAction pa : jar.getActions()) {
                    result.put(className(pa), Boolean.FALSE);
                }
            }
        }
        return result;
    }

    private static void put(HashMap result, PatchAction pa, String jar, String nested, byte[] inJar,
                            String patchLoc) throws IOException {
        boolean ok;
        if (pa instanceof DeleteJarAction) {
            ok = inJar == null;
        } else {
            byte[] expected = Files.readAllBytes(Paths.get(patchLoc, "files", jar, nested + className(pa)));
            ok = inJar != null && Arrays.equals(inJar, expected);
        }
        result.put(className(pa), Boolean.valueOf(ok));
    }

    private static String className(PatchAction pa) {
        return pa instanceof JarAction ? ((JarAction) pa).getClassName() : ((DeleteJarAction) pa).getClassName();
    }

    private static byte[] entry(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(e)) {
            return in.readAllBytes();
        }
    }

    private static byte[] nestedEntry(byte[] jar, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals(name)) {
                    return in.readAllBytes();
                }
            }
        }
        return null;
    }
}
