package oracle.opatch.cup;

/**
 * One CUP (upgrade) component of a patch.
 */
public class CUPPatchComponent {

    /** Saves what the component will change so the home can be restored. */
    public void backupForRestore() {
        throw new UnsupportedOperationException("SKEL");
    }
}
