package oracle.opatch;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPMServices;

/**
 * Prerequisite-check session: gives read access to a home's inventory.
 */
public class PrereqSession {

    /**
     * Read services over the home's loaded inventory, registered as IPM's current read services.
     */
    public static IIPMReadServices getReadServices(String oracleHomePath) throws Throwable {
        return IPMServices.openRead(oracleHomePath);
    }
}
