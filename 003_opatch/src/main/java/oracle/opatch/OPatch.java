package oracle.opatch;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OUSession;

/**
 * The OPatch program: "opatch &lt;command&gt; [&lt;patch dir&gt;] [-option [value]]...".
 * The options go into OPatchEnv (name without '-'); the util commands (napply, nrollback) are
 * handed to OUSession.
 */
public class OPatch {

    // Options followed by a value; every other option is a bare flag.
    private static final Set<String> VALUE_OPTIONS = new HashSet<String>(Arrays.asList(
        "oh", "id", "idfile", "invptrloc", "connectstring", "patching_flow",
        "composite_active_id", "mw_home", "bea_home", "local_node",
        "ocmrf", "script", "init", "pre", "post", "profile_mask"));

    private OPatch() {
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Usage: opatch napply <patch base dir> -oh <home> [options]");
            System.out.println("       opatch nrollback -id <id>[,<id>...] -oh <home> [options]");
            exit(1);
        }
        String command = args[0];
        String patchBaseDir = null;
        StringBuilder original = new StringBuilder("opatch");
        for (String a : args) {
            original.append(' ').append(a);
        }
        // The home is set before anything logs: the log file goes under it.
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("-") && a.length() > 1) {
                String name = a.substring(1).toLowerCase();
                String value = "";
                if (VALUE_OPTIONS.contains(name)) {
                    if (i + 1 >= args.length) {
                        System.out.println("OPatch failed: option " + a + " needs a value.");
                        exit(1);
                    }
                    value = args[++i];
                }
                OPatchEnv.setOption(name, value);
            } else if (patchBaseDir == null) {
                patchBaseDir = a;
            } else {
                System.out.println("OPatch failed: unexpected argument \"" + a + "\".");
                exit(1);
            }
        }
        OPatchEnv.setOption("original_command", original.toString());
        String oh = OPatchEnv.getOracleHome();
        if (oh != null) {
            oh = new File(oh).getAbsoluteFile().toPath().normalize().toString();
            OPatchEnv.setOption("oh", oh);
            // The cluster library loading of every apply reads the home from this property.
            if (System.getProperty("OPatch.ORACLE_HOME", "").isEmpty()) {
                System.setProperty("OPatch.ORACLE_HOME", oh);
            }
        }

        int status = 0;
        try {
            if (oh == null) {
                throw new RuntimeException("No Oracle home given: use -oh <home>.");
            }
            OUSession.process(command, oh, patchBaseDir);
            OLogger.println("\nOPatch succeeded.");
        } catch (Throwable t) {
            OLogger.printStackTrace(t);
            String msg = t.getMessage() == null ? t.toString() : t.getMessage();
            OLogger.println("\nOPatch failed: " + msg);
            status = OPatchStateManagerFactory.getInstance().getErrorCode();
            if (status == 0) {
                status = 1;
            }
        }
        exit(status);
    }

    /** Ends the JVM with the given status. */
    public static void exit(int status) {
        System.exit(status);
    }
}
