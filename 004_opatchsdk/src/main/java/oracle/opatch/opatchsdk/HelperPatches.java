package oracle.opatch.opatchsdk;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OPatchUtilHelper;

/**
 * The patches the SDK helpers decide from, found as GIOnlinePatchHelperImpl finds them: the
 * patches of a patch directory for apply, and for rollback the installed patches an applied
 * patch id stands for (its constituents when the home keeps a composite file for it).
 */
final class HelperPatches {

    private HelperPatches() {
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The patches in patchDirectory; none for an empty or unreadable directory. */
    static PatchObject[] forApply(String patchDirectory) throws OPatchException {
        if (isEmpty(patchDirectory) || !Files.isReadable(Paths.get(patchDirectory))) {
            return new PatchObject[0];
        }
        OPatchPatch[] patches = OPatchPatch.getPatches(patchDirectory);
        PatchObject[] result = new PatchObject[patches.length];
        for (int i = 0; i < patches.length; i++) {
            result[i] = patches[i].getPo();
        }
        return result;
    }

    /**
     * The installed patches to roll back for patchID; none when an argument is empty, the home
     * is unreadable or its patch storage has no folder &lt;patchID&gt;_*.
     */
    static PatchObject[] forRollback(String oracleHome, String patchID, String session) throws Exception {
        if (isEmpty(oracleHome) || isEmpty(patchID) || !Files.isReadable(Paths.get(oracleHome))) {
            return new PatchObject[0];
        }
        Path storage = Paths.get(oracleHome, OPatchEnv.getPatchStorageName());
        boolean applied = false;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(storage)) {
            for (Path p : ds) {
                if (p.getFileName().toString().startsWith(patchID + "_")) {
                    applied = true;
                    break;
                }
            }
        }
        if (!applied) {
            OLogger.log(OLogger.FINE, "There is no patchID " + patchID + " under patchStorageDir " + storage);
            return new PatchObject[0];
        }
        String compositeFile = CompositePatchObject.getCompositeFilePathFromOH(oracleHome, patchID);
        String[] ids = Files.exists(Paths.get(compositeFile))
                ? CompositePatchObject.getConstituentList(compositeFile) : new String[] {patchID};
        return OPatchUtilHelper.getPatchesToRollback(oracleHome, ids, session);
    }
}
