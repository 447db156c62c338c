package oracle.opatch;

import oracle.opatch.ipm.HomeInventory;
import oracle.opatch.opatchlogger.OLogger;

/**
 * The version of the installer (OUI) of the current Oracle home.
 */
public class OUIVersion {

    private OUIVersion() {
    }

    /** The dotted OUI version of the home, e.g. "12.2.0.1.4". */
    public static String getOUIVersion() {
        try {
            return HomeInventory.read(OPatchEnv.getOracleHome()).getOUIVersion();
        } catch (RuntimeException e) {
            OLogger.log(OLogger.FINE, e.getMessage());
            return "";
        }
    }
}
