package oracle.opatch.conflicttextualinterpreter.cbcc;

/**
 * CBCC: decides whether a file shared by two patches is a real conflict.
 */
public final class CbccEngine {

    private static CbccEngine instance = null;

    private CbccEngine() {
    }

    public static synchronized CbccEngine getInstance() {
        if (instance == null) {
            instance = new CbccEngine();
        }
        return instance;
    }

    /**
     * Returns normally when the overlap of file between p1 and p2 is harmless; throws
     * CbccException otherwise.
     */
    public void resolve(String file, CbccPatch p1, CbccPatch p2) throws CbccException {
        throw new UnsupportedOperationException("SKEL");
    }
}
