package oracle.opatch;

/**
 * An action (a plugin action) that can check after apply that the home holds its result.
 */
public interface Verifiable {

    /** True when the home holds what the action put there from the patch at patchLoc. */
    boolean verify(String oracleHomePath, String patchLoc);
}
