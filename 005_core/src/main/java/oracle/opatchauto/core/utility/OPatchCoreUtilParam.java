/*
 * Holds what one core utility operation reads from the command line: the patch-location list, read
 * by the patchmetadata query, and the Oracle home, read by the patchlevel query.
 */
package oracle.opatchauto.core.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a core utility operation, taken from the command line.
 */
public class OPatchCoreUtilParam
{
    private String oracleHome;
    /**
     * Starts as an empty list, but setPatchLocation can store null, so readers check for both.
     */
    private List<String> patchLocation = new ArrayList<String>();

    public String getOracleHome()
    {
        return oracleHome;
    }

    public void setOracleHome(String oracleHome)
    {
        this.oracleHome = oracleHome;
    }

    public List<String> getPatchLocation()
    {
        return patchLocation;
    }

    public void setPatchLocation(List<String> patchLocation)
    {
        this.patchLocation = patchLocation;
    }
}
