package oracle.opatch;

import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IPMServices;

/**
 * Utility session (napply, nrollback, ...): gives read-write access to a home's inventory.
 */
public class UtilSession {

    /**
     * Locks the home for writing, loads its inventory and returns read-write services over it,
     * registered as IPM's current services.
     */
    public static IIPMRWServices getRWServices(String oracleHomePath) throws Throwable {
        return IPMServices.openReadWrite(oracleHomePath);
    }
}
