package oracle.opatch;

/**
 * An action that only runs when it applies to the home it is patching.
 */
public interface Applicable {

    /** True when the action applies to the home, for the patch at patchLoc. */
    boolean applicable(String oracleHomePath, String patchLoc);
}
