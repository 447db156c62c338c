package oracle.opatch;

/**
 * Raised by the out-of-place launch when OPatch must be run again from temporary copies of the
 * Oracle home, the OPatch home and the Java home. It carries those three locations.
 */
public class OPatchRestartException extends Exception {

    private final String tempOracleHome;
    private final String tempOpatchHome;
    private final String tempJavaHome;

    public OPatchRestartException(String tempOracleHome, String tempOpatchHome, String tempJavaHome) {
        super("OPatch restarts from \"" + tempOpatchHome + "\"");
        this.tempOracleHome = tempOracleHome;
        this.tempOpatchHome = tempOpatchHome;
        this.tempJavaHome = tempJavaHome;
    }

    public String getTempOracleHome() {
        return tempOracleHome;
    }

    public String getTempOpatchHome() {
        return tempOpatchHome;
    }

    public String getTempJavaHome() {
        return tempJavaHome;
    }
}
