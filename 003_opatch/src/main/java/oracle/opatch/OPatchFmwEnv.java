package oracle.opatch;

/**
 * Settings for Fusion Middleware homes, all static.
 */
public class OPatchFmwEnv {

    private OPatchFmwEnv() {
    }

    /** The middleware home holding the Oracle home (see OPatchEnv.getMiddlewareHome()). */
    public static String getMwHome() {
        return OPatchEnv.getMiddlewareHome();
    }

    /** The auto option (option "auto"). */
    public static boolean isAuto() {
        String auto = OPatchEnv.getOption("auto");
        return auto != null && !auto.equalsIgnoreCase("false");
    }
}
