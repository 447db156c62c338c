package oracle.opatch;

/**
 * Makes the cluster helpers of a home (they may use the cluster libraries loaded at run time).
 */
public class OPatchExternalFactory {

    public static Rac getRac(String oracleHomePath) {
        return new Rac(oracleHomePath);
    }

    public static RacSrvm getRacSrvm(String oracleHomePath) {
        return new RacSrvm(oracleHomePath);
    }
}
