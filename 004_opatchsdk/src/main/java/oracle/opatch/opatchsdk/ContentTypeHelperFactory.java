/*
 * Lazily builds one shared ContentTypeHelperImpl on the first call; synchronization keeps
 * concurrent first callers from creating two instances.
 */
package oracle.opatch.opatchsdk;

public abstract class ContentTypeHelperFactory {
  private static ContentTypeHelper contentTypeHelper = null;

  public synchronized static ContentTypeHelper getInstance() {
    if (contentTypeHelper == null) {
      contentTypeHelper = new ContentTypeHelperImpl();
    }
    return contentTypeHelper;
  }  


}
