/*
 * Hands out one shared TwoStageRPHelperImpl, built on the first getInstance call.
 */
package oracle.opatch.opatchsdk;

public class TwoStageRPHelperFactory {
    private static TwoStageRPHelper twoStageRPHelper = null;

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public synchronized static TwoStageRPHelper getInstance() {
        if (twoStageRPHelper == null) {
            twoStageRPHelper = new TwoStageRPHelperImpl();
        }
        return twoStageRPHelper;
    }
}
