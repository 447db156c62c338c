package oracle.opatch;

import java.io.IOException;
import java.util.List;

/**
 * Out-of-place (OOP) patching support: launches OPatch from temporary homes and keeps the class
 * path and libraries of the OOP JVMs in step with this one.
 */
public class OPatchOOPHelper {

    private OPatchOOPHelper() {
    }

    /**
     * Prepares the temporary homes and asks for a restart from them by throwing
     * OPatchRestartException.
     */
    public static void launchOOP() throws IOException, OPatchRestartException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Runs OPatch from the given temporary homes with the given arguments and waits for it.
     */
    public static void invokeOPatch(String tempOracleHome, String tempOpatchHome,
                                    String tempJavaHome, List<String> args) throws IOException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The command-line arguments this OPatch run was started with.
     */
    public static String[] getArgs() {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Passes the current java.class.path on to the OOP JVMs.
     */
    public static void updateClassPath() {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Loads the given jar, and its native library, into the OOP JVMs.
     */
    public static void loadExternalLibs(String libPath) {
        throw new UnsupportedOperationException("SKEL");
    }
}
