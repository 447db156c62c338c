package oracle.opatch;

import oracle.opatch.ipm.IIPMReadServices;

/**
 * Static helpers around patch objects and the home they go into.
 */
public class PatchObjectUtil {

    /**
     * The platform ID (ARU ID) of the home: its inventory property ARU_ID, or 0 when the
     * inventory gives none.
     */
    public static int getARU_ID(String oracleHomePath, IIPMReadServices readServices) {
        String aruID = readServices.getAdditionalOracleHomeProperty("ARU_ID");
        return aruID == null ? 0 : Integer.parseInt(aruID.trim());
    }

    /** The patch patchID as installed in the home. */
    public static PatchObject loadPatch(String oracleHomePath, String patchID) {
        return PatchObject.getInstance(oracleHomePath, patchID);
    }
}
