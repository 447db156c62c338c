package oracle.opatch;

/**
 * The version of the installer (OUI) of the current Oracle home.
 */
public class OUIVersion {

    private OUIVersion() {
    }

    /** The dotted OUI version of the home, e.g. "12.2.0.1.4". */
    public static String getOUIVersion() {
        throw new UnsupportedOperationException("SKEL");
    }
}
