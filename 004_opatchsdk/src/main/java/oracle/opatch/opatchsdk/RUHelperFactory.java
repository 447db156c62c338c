/*
 * Hands out one shared RUHelperImpl, built on the first getInstance call and reused after that.
 */
package oracle.opatch.opatchsdk;

public class RUHelperFactory {
    private static RUHelper ruHelper = null;

    public synchronized static RUHelper getInstance() {
        if (ruHelper == null) {
            ruHelper = new RUHelperImpl();
        }
        return ruHelper;
    }
}
