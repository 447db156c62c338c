package oracle.opatch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Regenerates the library files of a home after patches changed the objects they are built
 * from. A library is an "ar" archive of the home, as the archive actions write it; regenerating
 * it rebuilds its symbol index with the system's ar ("ar s"). Each library is first saved in the
 * library backup folder (OPatchEnv.getRLibBackupDir()) when one is set.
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
     * Rebuilds the libraries touched by the archive actions of the patches.
     */
    public void regenerate() throws Exception {
        Set<String> libs = new LinkedHashSet<String>();
        for (PatchObject po : patchObjects) {
            for (PatchComponent pc : po.getIncludedPatchComponents()) {
                for (PatchAction pa : po.getPatchActionsForComponent(pc)) {
                    if (pa instanceof ArchiveAction) {
                        libs.add(((ArchiveAction) pa).getRelativeArchivePath());
                    }
                }
            }
        }
        String backupDir = OPatchEnv.getRLibBackupDir();
        for (String lib : libs) {
            Path file = Paths.get(oracleHomePath, lib);
            if (!Files.isRegularFile(file)) {
                continue;
            }
            if (backupDir != null && backupDir.length() > 0) {
                Path saved = Paths.get(backupDir, lib);
                Files.createDirectories(saved.getParent());
                Files.copy(file, saved, StandardCopyOption.REPLACE_EXISTING);
            }
            OLogger.printlnOnLog("Regenerating library \"" + file + "\"");
            ArchiveAction.ar(null, "s", file.toString());
        }
    }
}
