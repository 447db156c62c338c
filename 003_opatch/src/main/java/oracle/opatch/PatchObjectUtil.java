package oracle.opatch;

import oracle.opatch.ipm.IIPMReadServices;

/**
 * Static helpers around patch objects and the home they go into.
 */
public class PatchObjectUtil {

    /** The platform ID (ARU ID) of the home, from its inventory. */
    public static int getARU_ID(String oracleHomePath, IIPMReadServices readServices) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** The patch patchID as installed in the home. */
    public static PatchObject loadPatch(String oracleHomePath, String patchID) {
        return PatchObject.getInstance(oracleHomePath, patchID);
    }
}
