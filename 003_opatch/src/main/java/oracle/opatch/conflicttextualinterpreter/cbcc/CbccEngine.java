package oracle.opatch.conflicttextualinterpreter.cbcc;

import java.util.Collection;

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
     * CbccException otherwise. The overlap is harmless when one patch fixes every bug of the
     * other: its copy of the file carries both fixes.
     */
    public void resolve(String file, CbccPatch p1, CbccPatch p2) throws CbccException {
        Collection<String> bugs1 = ((CbccPatchImpl) p1).getPatch().getBugs();
        Collection<String> bugs2 = ((CbccPatchImpl) p2).getPatch().getBugs();
        if (!bugs1.containsAll(bugs2) && !bugs2.containsAll(bugs1)) {
            throw new CbccException("file " + file + " of patch " + p1.getPatchId()
                    + " is also changed by patch " + p2.getPatchId() + ", and neither fixes every bug of the other");
        }
    }
}
