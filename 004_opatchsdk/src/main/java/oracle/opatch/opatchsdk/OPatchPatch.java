package oracle.opatch.opatchsdk;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.CompositePatchObject;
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
        try {
            this.po = PatchObject.getInstance(patchLocation);
        } catch (RuntimeException e) {
            throw new OPatchException(e.getMessage(), e);
        }
        this.patchLocation = patchLocation;
    }

    /**
     * A patch installed in a home (no patch location).
     */
    OPatchPatch(PatchObject po) {
        this.po = po;
    }

    /**
     * Every patch found at patchLocation, with symbols resolved. A composite gives its
     * constituents; a one-off gives one element.
     */
    public static OPatchPatch[] getPatches(String patchLocation) throws OPatchException {
        return readPatches(patchLocation);
    }

    /**
     * The top-level patches at patchLocation, without resolving symbols. A one-off gives one
     * element; a composite gives an element whose isComposite() is true.
     */
    public static OPatchPatch[] getPatchesNoSymbolResolve(String patchLocation) throws OPatchException {
        return readPatches(patchLocation);
    }

    /**
     * The patch at patchLocation itself, or else each subdirectory holding a patch, by name (the
     * constituents of a composite, or the patches of a directory; none for an empty directory).
     * The patch files have no symbols, so both getPatches forms read the same.
     */
    private static OPatchPatch[] readPatches(String patchLocation) throws OPatchException {
        Path dir = Paths.get(patchLocation);
        List<OPatchPatch> patches = new ArrayList<OPatchPatch>();
        if (Files.isRegularFile(dir.resolve(PatchObject.INVENTORY_XML))) {
            patches.add(new OPatchPatch(patchLocation));
        } else {
            List<Path> subDirs = new ArrayList<Path>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                for (Path sub : stream) {
                    if (Files.isRegularFile(sub.resolve(PatchObject.INVENTORY_XML))) {
                        subDirs.add(sub);
                    }
                }
            } catch (IOException e) {
                throw new OPatchException("Cannot read the patch location \"" + patchLocation
                        + "\": " + e, e);
            }
            subDirs.sort(null);
            for (Path sub : subDirs) {
                patches.add(new OPatchPatch(sub.toString()));
            }
        }
        return patches.toArray(new OPatchPatch[0]);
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
        return po.getPatchID();
    }

    /**
     * True for a constituent of a composite patch (it has a composite.xml).
     */
    public boolean isComposite() {
        return po.getIsComposite();
    }

    /**
     * The ids of the constituents of a composite patch; empty for a one-off.
     */
    public List<String> getSubPatchIds() {
        if (!isComposite()) {
            return new ArrayList<String>();
        }
        return Arrays.asList(CompositePatchObject.getConstituentList(
                Paths.get(po.getPatchLocation()).resolve(PatchObject.COMPOSITE_XML).toString()));
    }
}
