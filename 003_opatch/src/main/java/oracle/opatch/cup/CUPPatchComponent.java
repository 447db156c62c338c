/*
 * Pairs a patch with one of its components and saves a copy of the home files that the component's
 * actions touch. backupForRestore takes the home and the patch storage folder from OPatchEnv,
 * copies each existing file into a mirror tree, and logs that folder.
 */
package oracle.opatch.cup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.opatch.MergedPatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.Rules;
import oracle.opatch.opatchlogger.OLogger;

/**
 * One CUP (upgrade) component of a patch.
 */
public class CUPPatchComponent {

    private final PatchObject patch;
    private final PatchComponent component;

    public CUPPatchComponent(PatchObject patch, PatchComponent component) {
        this.patch = patch;
        this.component = component;
    }

    /**
     * Saves the home files the component's actions change, as they are now, under
     * &lt;home&gt;/.patch_storage/&lt;id&gt;_&lt;uid&gt;/cup_backup/&lt;component&gt;/&lt;path&gt;.
     */
    public void backupForRestore() {
        String oh = OPatchEnv.getOracleHome();
        // With no home, or when Rules.SystemWrite_continue() is false, nothing is copied or
        // logged.
        if (oh == null || !Rules.SystemWrite_continue()) {
            return;
        }
        Path dir = Paths.get(OPatchEnv.getPatchStorageDirectoryPath(oh, patch.getCookedPatchID()),
            "cup_backup", component.getName());
        try {
            for (PatchAction pa : patch.getPatchActionsForComponent(component)) {
                String rel = MergedPatchObject.getTouchedFile(pa);
                // Actions with no touched file are skipped, as are paths that are missing or are
                // not regular files.
                Path f = rel == null ? null : Paths.get(oh, rel);
                if (f != null && Files.isRegularFile(f)) {
                    Path dst = dir.resolve(rel);
                    // Parents are created for each file because rel may hold subfolders: lib/x.so
                    // lands in cup_backup/<component>/lib/x.so.
                    Files.createDirectories(dst.getParent());
                    Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (IOException e) {
            // An I/O error ends the loop, keeping the files copied so far, and is rethrown
            // unchecked with its cause.
            throw new RuntimeException("Backup of CUP component " + component.getName()
                + " of patch " + patch.getPatchID() + " failed: " + e.getMessage(), e);
        }
        OLogger.printlnOnLog("Backed up CUP component " + component.getName() + " of patch "
            + patch.getPatchID() + " under \"" + dir + "\".");
    }
}
