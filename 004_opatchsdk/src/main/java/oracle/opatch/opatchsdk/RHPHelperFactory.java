/*
 * Hands out one shared RHPHelperImpl, built on the first getInstance call and reused after that.
 */
package oracle.opatch.opatchsdk;

public class RHPHelperFactory {
    private static RHPHelper rhpHelper = null;

    public synchronized static RHPHelper getInstance() {
        if (rhpHelper == null) {
            rhpHelper = new RHPHelperImpl();
        }
        return rhpHelper;
    }
}
