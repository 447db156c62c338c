package oracle.opatch.napplyhelper;

/**
 * Prints the napply conflict analysis held in NApplyData.
 */
public class ConflictReporter {

    /** Prints the conflict summary for a failed check. */
    public static void processFailUI(NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Prints the failure message (which patches conflict and what to do). */
    public static void processFailMessage(NApplyData data) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Prints the summary of a passed check: patches that can go, be merged, rolled back, etc. */
    public static void processSucceedUI(NApplyData data, boolean checkAgain) {
        throw new UnsupportedOperationException("SKEL");
    }
}
