package oracle.opatch;

import java.io.File;

import oracle.opatch.ipm.IIPMReadServices;

/**
 * Support for the configuration manager (OCM) that OPatch may install and configure in a home or
 * in a Middleware Home.
 */
public class SCM {

    private SCM() {
    }

    /**
     * Installs and configures OCM in the home when needed.
     */
    public static void processOCM(String oracleHomePath) throws OCMException, Exception {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Installs and configures OCM at the Middleware Home level, and in the home when it needs
     * its own configuration.
     */
    public static void processMiddlewareOCM(String mwHome, String oracleHomePath,
                                            IIPMReadServices readServices)
        throws OCMException, Exception {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Deletes the OCM response file. True when the file is gone afterwards.
     */
    public static boolean deleteResponseFile(String respFilePath) {
        File f = new File(respFilePath);
        return f.delete() || !f.exists();
    }

    /**
     * True for an E-Business Suite home.
     */
    public static boolean isEBSHome(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * True when OCM is installed under the given location.
     */
    public static boolean isInstalled(String location) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * True when OCM under the given location is configured.
     */
    public static boolean isConfigured(String location) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * True when the running OPatch ships OCM for this home.
     */
    public static boolean isOCMBundledOPatch(String runningDir, String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Path of the utility that creates an OCM response file.
     */
    public static String getRespUtilityPath(String runningDir) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * True when the home in a Middleware Home still needs its own OCM configuration.
     */
    public static boolean needToConfigureOHInMiddleware(IIPMReadServices readServices) {
        throw new UnsupportedOperationException("SKEL");
    }
}
