/*
 * Lazily builds one OJVMHelperImpl on first request; synchronization makes every caller share that
 * instance.
 */
package oracle.opatch.opatchsdk;

public class OJVMHelperFactory {
    private static OJVMHelper ojvmHelper = null;

    public synchronized static OJVMHelper getInstance() {
        if (ojvmHelper == null) {
            ojvmHelper = new OJVMHelperImpl();
        }
        return ojvmHelper;
    }
}
