package oracle.opatch;

/**
 * Regenerates the library files of a home after patches changed the objects they are built
 * from.
 */
public class RegenerateLib {

    private PatchObject[] patchObjects;
    private String oracleHomePath;

    public RegenerateLib(PatchObject[] patchObjects, String oracleHomePath) {
        this.patchObjects = patchObjects;
        this.oracleHomePath = oracleHomePath;
    }

    public RegenerateLib(PatchObject patchObject, String oracleHomePath) {
        this(new PatchObject[] {patchObject}, oracleHomePath);
    }

    /**
     * Rebuilds the libraries touched by the patches.
     */
    public void regenerate() throws Exception {
        throw new UnsupportedOperationException("SKEL");
    }
}
