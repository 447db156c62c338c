package oracle.opatch;

import oracle.opatch.ipm.HomeInventory;
import oracle.opatch.opatchlogger.OLogger;

/**
 * The patching model of an Oracle home.
 */
public class PatchingModel {

    private PatchingModel() {
    }

    /**
     * The model code of the home, from its PATCHING_MODEL property: 1 for the overlay model
     * ("overlay"), 2 for the snowball model ("snowball"), 0 for the plain one-off model (any other
     * value, none, or no readable inventory).
     */
    public static int returnModelCode(String oracleHomePath) {
        String model = null;
        try {
            model = HomeInventory.read(oracleHomePath).getProperty("PATCHING_MODEL");
        } catch (RuntimeException e) {
            OLogger.log(OLogger.FINE, e.getMessage());
        }
        if ("snowball".equalsIgnoreCase(model)) {
            return 2;
        } else if ("overlay".equalsIgnoreCase(model)) {
            return 1;
        }
        return 0;
    }
}
