package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Support for the configuration manager (OCM) that OPatch may install and configure in a home or
 * in a Middleware Home. OCM lives in the folder ccr of a location: it is installed when
 * &lt;location&gt;/ccr/bin is there, and configured when &lt;location&gt;/ccr/config is there. An
 * OPatch that ships OCM has it in &lt;OPatch running dir&gt;/ocm (same layout), with the
 * response-file utility ocm/bin/ocmrsp.
 */
public class SCM {

    private SCM() {
    }

    /**
     * Installs and configures OCM in the home when needed: OPatch ships OCM and the home has none
     * yet, or it is installed but not configured and a response file (-ocmrf) is given.
     */
    public static void processOCM(String oracleHomePath) throws OCMException, Exception {
        setup(oracleHomePath, oracleHomePath);
    }

    /**
     * Installs and configures OCM at the Middleware Home level (&lt;mwHome&gt;/utils), and in the
     * home when it needs its own configuration.
     */
    public static void processMiddlewareOCM(String mwHome, String oracleHomePath,
                                            IIPMReadServices readServices)
        throws OCMException, Exception {
        setup(mwHome + File.separator + "utils", oracleHomePath);
        if (needToConfigureOHInMiddleware(readServices)) {
            setup(oracleHomePath, oracleHomePath);
        }
    }

    /**
     * Deletes the OCM response file. True when the file is gone afterwards.
     */
    public static boolean deleteResponseFile(String respFilePath) {
        File f = new File(respFilePath);
        return f.delete() || !f.exists();
    }

    /**
     * True for an E-Business Suite home (it holds appsutil).
     */
    public static boolean isEBSHome(String oracleHomePath) {
        return Files.isDirectory(Paths.get(oracleHomePath, "appsutil"));
    }

    /**
     * True when OCM is installed under the given location.
     */
    public static boolean isInstalled(String location) {
        return Files.isDirectory(Paths.get(location, "ccr", "bin"));
    }

    /**
     * True when OCM under the given location is configured.
     */
    public static boolean isConfigured(String location) {
        return Files.isDirectory(Paths.get(location, "ccr", "config"));
    }

    /**
     * True when the running OPatch ships OCM for this home. A null running dir ships nothing.
     */
    public static boolean isOCMBundledOPatch(String runningDir, String oracleHomePath) {
        return runningDir != null && Files.isDirectory(Paths.get(runningDir, "ocm", "bin"));
    }

    /**
     * Path of the utility that creates an OCM response file.
     */
    public static String getRespUtilityPath(String runningDir) {
        return runningDir + File.separator + "ocm" + File.separator + "bin" + File.separator + "ocmrsp";
    }

    /**
     * True when the home in a Middleware Home still needs its own OCM configuration: OCM is
     * installed in the current home but not configured.
     */
    public static boolean needToConfigureOHInMiddleware(IIPMReadServices readServices) {
        String oh = OPatchEnv.getOracleHome();
        return oh != null && isInstalled(oh) && !isConfigured(oh);
    }

    /* Installs the shipped OCM at location when missing, and configures it from -ocmrf. */
    private static void setup(String location, String oracleHomePath) throws OCMException {
        String runningDir = System.getProperty("OPatch.RUNNING_DIR");
        try {
            if (!isInstalled(location) && isOCMBundledOPatch(runningDir, oracleHomePath)) {
                OLogger.printlnOnLog("Installing OCM under \"" + location + "\"");
                ApplySession.copyTree(Paths.get(runningDir, "ocm"), Paths.get(location, "ccr"));
            }
            String respFile = OPatchEnv.getOption("ocmrf");
            if (isInstalled(location) && !isConfigured(location) && respFile != null && respFile.length() > 0) {
                OLogger.printlnOnLog("Configuring OCM under \"" + location + "\" from \"" + respFile + "\"");
                Path config = Files.createDirectories(Paths.get(location, "ccr", "config"));
                Files.copy(Paths.get(respFile), config.resolve("ocmRespFile"), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new OCMException("OCM setup under \"" + location + "\" failed: " + e.getMessage(), e);
        }
    }
}
