package oracle.opatch;

/**
 * Gives the one shared OPatchStateManager.
 */
public class OPatchStateManagerFactory {

    private static OPatchStateManager stateManager = null;

    /**
     * Lazily builds one shared state manager; synchronized so concurrent first calls share it.
     */
    public synchronized static OPatchStateManager getInstance() {
        if (stateManager == null) {
            stateManager = new OPatchStateManager();
        }
        return stateManager;
    }
}
