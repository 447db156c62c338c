/*
 * Builds the comps.xml path under a home's inventory by joining strings with the platform
 * separator; the private constructor blocks instances.
 */
package oracle.opatch.ipm;

import java.io.File;

/**
 * Locations inside a home's inventory.
 */
public final class IPMUtil {

    private IPMUtil() {
    }

    /** <OH>/inventory/ContentsXML/comps.xml */
    public static String getCompsXMLLocation(String oracleHomePath) {
        return oracleHomePath + File.separator + "inventory" + File.separator + "ContentsXML"
                + File.separator + "comps.xml";
    }
}
