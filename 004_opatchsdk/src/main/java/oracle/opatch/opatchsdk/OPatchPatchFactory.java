package oracle.opatch.opatchsdk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.opatch.PatchInventory;
import oracle.opatch.opatchsdk.patchrepresentation.InvalidPatchPackageException;
import oracle.opatch.opatchsdk.patchrepresentation.PatchType;
import oracle.opatch.opatchsdk.patchrepresentation.PatchVariant;
import oracle.opatch.patchsdk.PatchPackageException;

import org.w3c.dom.Element;

/**
 * Reads a patch package location into a PatchVariant.
 */
public class OPatchPatchFactory {

    private OPatchPatchFactory() {}

    /**
     * A directory with a bundle.xml is a system patch, an engineered-system one when the root
     * element of bundle.xml has engineered="true". Otherwise it is a composite when it holds a
     * constituent of a composite, or a one-off when it holds exactly one patch.
     *
     * @throws InvalidPatchPackageException if the location is not a patch package
     * @throws PatchPackageException if the package cannot be read as a good patch
     */
    public static PatchVariant getPatchInstance(String patchLocation)
            throws PatchPackageException, InvalidPatchPackageException {
        Path dir = Paths.get(patchLocation);
        if (!Files.isDirectory(dir)) {
            throw new InvalidPatchPackageException("\"" + patchLocation + "\" is not a directory.");
        }
        Path bundle = dir.resolve("bundle.xml");
        if (Files.exists(bundle)) {
            try {
                Element root = PatchInventory.readXml(bundle);
                return new PatchVariant(Boolean.parseBoolean(root.getAttribute("engineered").trim())
                        ? PatchType.ENGSYSTEM : PatchType.SYSTEM);
            } catch (RuntimeException e) {
                throw new PatchPackageException(e.getMessage(), e);
            }
        }
        OPatchPatch[] patches;
        try {
            patches = OPatchPatch.getPatchesNoSymbolResolve(patchLocation);
        } catch (OPatchException e) {
            throw new PatchPackageException(e.getMessage(), e);
        }
        for (OPatchPatch patch : patches) {
            if (patch.isComposite()) {
                return new PatchVariant(PatchType.COMPOSITE);
            }
        }
        if (patches.length == 1) {
            return new PatchVariant(PatchType.ONEOFF);
        }
        throw new InvalidPatchPackageException("\"" + patchLocation + "\" holds "
                + patches.length + " patches, not one patch package.");
    }
}
