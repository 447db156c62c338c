package oracle.opatch.opatchsdk;

import java.util.List;

import oracle.opatch.PatchObject;

/**
 * SDK view of one patch: a patch read from a location, or a patch installed in a home.
 */
public class OPatchPatch {

    private PatchObject po;

    private String patchLocation;

    /**
     * Reads the single patch at patchLocation.
     *
     * @throws OPatchException if the location cannot be read as one patch
     */
    public OPatchPatch(String patchLocation) throws OPatchException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Every patch found at patchLocation, with symbols resolved. A composite gives its
     * constituents; a one-off gives one element.
     */
    public static OPatchPatch[] getPatches(String patchLocation) throws OPatchException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The top-level patches at patchLocation, without resolving symbols. A one-off gives one
     * element; a composite gives an element whose isComposite() is true.
     */
    public static OPatchPatch[] getPatchesNoSymbolResolve(String patchLocation) throws OPatchException {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The underlying patch model.
     */
    public PatchObject getPo() {
        return po;
    }

    /**
     * The location the patch was read from; null for a patch read from a home.
     */
    public String getPatchLocation() {
        return patchLocation;
    }

    public String getPatchId() {
        throw new UnsupportedOperationException("SKEL");
    }

    public boolean isComposite() {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * The ids of the constituents of a composite patch; empty for a one-off.
     */
    public List<String> getSubPatchIds() {
        throw new UnsupportedOperationException("SKEL");
    }
}
