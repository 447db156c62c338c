package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Out-of-place (OOP) patching support: launches OPatch from temporary homes and keeps the class
 * path and libraries of the OOP JVMs in step with this one. The class path and libraries given
 * here are only recorded; they are used when an OOP JVM is started by invokeOPatch.
 */
public class OPatchOOPHelper {

    // The class path and extra libraries the OOP JVM gets, as updated by this JVM.
    private static String classPath = System.getProperty("java.class.path", "");
    private static final Set<String> externalLibs = new LinkedHashSet<String>();

    private OPatchOOPHelper() {
    }

    /**
     * Prepares the temporary homes and asks for a restart from them by throwing
     * OPatchRestartException: a temporary folder holding a copy of OPatch's class path (OPatch
     * home) and, when the running Java is inside the Oracle home being patched, a copy of it.
     */
    public static void launchOOP() throws IOException, OPatchRestartException {
        Path tempHome = Files.createTempDirectory("opatch_oop");
        Path tempOPatch = tempHome.resolve("OPatch");
        Path jlib = Files.createDirectories(tempOPatch.resolve("jlib"));
        int n = 0;
        for (String entry : classPath.split(File.pathSeparator)) {
            Path src = Paths.get(entry);
            if (entry.length() == 0 || !Files.exists(src)) {
                continue;
            }
            Path dest = jlib.resolve((n++) + "_" + src.getFileName());
            ApplySession.copyTree(src, dest);
        }
        String javaHome = System.getProperty("java.home");
        String oh = OPatchEnv.getOracleHome();
        if (oh != null && Paths.get(javaHome).toAbsolutePath().startsWith(Paths.get(oh).toAbsolutePath())) {
            Path tempJava = tempHome.resolve("jdk");
            ApplySession.copyTree(Paths.get(javaHome), tempJava);
            javaHome = tempJava.toString();
        }
        OLogger.printlnOnLog("OOP homes prepared under \"" + tempHome + "\"");
        throw new OPatchRestartException(tempHome.toString(), tempOPatch.toString(), javaHome);
    }

    /**
     * Runs OPatch from the given temporary homes with the given arguments and waits for it. The
     * new run gets -restart, so that it does not start OOP again.
     */
    public static void invokeOPatch(String tempOracleHome, String tempOpatchHome,
                                    String tempJavaHome, List<String> args) throws IOException {
        List<String> cp = new ArrayList<String>();
        File[] jars = new File(tempOpatchHome, "jlib").listFiles();
        if (jars != null) {
            Arrays.sort(jars);
            for (File f : jars) {
                cp.add(f.getPath());
            }
        }
        cp.addAll(externalLibs);
        List<String> cmd = new ArrayList<String>();
        cmd.add(tempJavaHome + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(String.join(File.pathSeparator, cp));
        if (OPatchEnv.getOracleHome() != null) {
            cmd.add("-DOPatch.ORACLE_HOME=" + OPatchEnv.getOracleHome());
        }
        cmd.add("oracle.opatch.OPatch");
        cmd.addAll(args);
        cmd.add("-restart");
        OLogger.printlnOnLog("Restarting OPatch: " + cmd);
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(new File(tempOracleHome)).inheritIO();
        pb.environment().putAll(OUIReplacer.getEnvOverrides());
        try {
            int rc = pb.start().waitFor();
            if (rc != 0) {
                throw new IOException("OPatch restarted from \"" + tempOpatchHome + "\" ended with status " + rc);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the restarted OPatch", e);
        }
    }

    /**
     * The command-line arguments this OPatch run was started with: the original command without
     * its leading program name.
     */
    public static String[] getArgs() {
        String[] words = OPatchEnv.getOriginalCommand().trim().split("\\s+");
        if (words.length <= 1) {
            return new String[0];
        }
        return Arrays.copyOfRange(words, 1, words.length);
    }

    /**
     * Passes the current java.class.path on to the OOP JVMs.
     */
    public static void updateClassPath() {
        classPath = System.getProperty("java.class.path", "");
    }

    /**
     * Loads the given jar, and its native library, into the OOP JVMs: the jar joins their class
     * path.
     */
    public static void loadExternalLibs(String libPath) {
        if (libPath != null && libPath.length() > 0) {
            externalLibs.add(libPath);
        }
    }
}
