package oracle.opatch.opatchprereq;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.FailedPrereqException;

/**
 * Prerequisite session for the SDK report flow: each check runs, prints its outcome and returns
 * its result(s) for the session report.
 */
public class PQSession {

    private PQSession() {
    }

    /**
     * Active files check for each patch, printed and returned one result per patch.
     */
    public static ArrayList<PrereqResult>
        checkActiveFilesAndExecutablesAndPrint(String oracleHomePath, List patchObjects)
        throws FailedPrereqException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Applicable check for each patch, printed and returned one result per patch.
     */
    public static ArrayList<PrereqResult> checkApplicableAndPrint(String oracleHomePath,
                                                                  List patchObjects)
        throws FailedPrereqException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Central inventory location check, printed.
     */
    public static PrereqResult checkCentralInventoryLocationAndPrint() {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Conflicts among the patches and against the home, with details, printed.
     */
    public static PrereqResult checkConflictAgainstOHWithDetailAndPrint(String oracleHomePath,
                                                                        List patchObjects)
        throws FailedPrereqException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Conflicts among the given patches, printed.
     */
    public static PrereqResult checkConflictAmongPatchesAndPrint(String oracleHomePath,
                                                                 List patchObjects)
        throws FailedPrereqException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Identical patches already in the home, printed.
     */
    public static PrereqResult checkForIdenticalPatchInOracleHomeAndPrint(String oracleHomePath,
                                                                          List patchObjects)
        throws FailedPrereqException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Input values check, printed.
     */
    public static PrereqResult checkForInputValuesAndPrint(String oracleHomePath,
                                                           List patchObjects)
        throws FailedPrereqException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * No-operation patch check for the given case, printed.
     */
    public static PrereqResult checkForNooppatchesAndPrint(String oracleHomePath,
                                                           CheckNoOpPatchesOption option,
                                                           List patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Fusion Apps compatibility check, printed.
     */
    public static PrereqResult checkFusionAppsCompatibleAndPrint(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Required delete actions check, printed.
     */
    public static PrereqResult checkIfRequiredDeleteActionExistAndPrint(String oracleHomePath,
                                                                        List patchObjects) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Minimum OPatch version check for the session patches, printed.
     */
    public static PrereqResult checkMinimumOpatchVersionAndPrint(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Platform check for each session patch, printed; one result per patch.
     */
    public static ArrayList<PrereqResult>
        checkPatchApplicableOnCurrentPlatformAndPrint(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Apply dependents check for each session patch, printed; one result per patch.
     */
    public static ArrayList<PrereqResult> checkPatchApplyDependentsAndPrint(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Patch ship home check for each patch, printed; one result per patch.
     */
    public static ArrayList<PrereqResult> checkPatchShipHomeAndPrint(List patchObjects)
        throws FailedPrereqException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Patching model check for the session patches, printed.
     */
    public static PrereqResult checkPatchingModelAndPrint(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Required libraries check, printed.
     */
    public static PrereqResult checkRequiredLibsAndPrint(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * System commands check for each session patch, printed; one result per patch.
     */
    public static ArrayList<PrereqResult>
        checkSystemCommandAvailableAndPrint(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * System space check for the session patches, printed.
     */
    public static PrereqResult checkSystemSpaceAndPrint(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }
}
