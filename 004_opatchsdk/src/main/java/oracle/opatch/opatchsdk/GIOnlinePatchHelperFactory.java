/*
 * Lazily creates one shared GIOnlinePatchHelperImpl on the first call; synchronized so concurrent
 * first callers receive the same instance.
 */
package oracle.opatch.opatchsdk;

public class GIOnlinePatchHelperFactory {
	  private static GIOnlinePatchHelper gionlinepatchHelper = null;

	  public synchronized static GIOnlinePatchHelper getInstance() {
		    if (gionlinepatchHelper == null) {
			   gionlinepatchHelper = new GIOnlinePatchHelperImpl();
		    }
	       return gionlinepatchHelper;
	}
}
