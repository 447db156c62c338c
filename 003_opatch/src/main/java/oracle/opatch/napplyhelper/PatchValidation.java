package oracle.opatch.napplyhelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.opatch.ArchiveAction;
import oracle.opatch.CopyAction;
import oracle.opatch.JarAction;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchValidationException;
import oracle.opatch.opatchutil.OPatchUtilHelper;

/**
 * napply step: validates the metadata and layout of each incoming patch.
 */
public class PatchValidation {

    private final NApplyData data;

    public PatchValidation(NApplyData data) {
        this.data = data;
    }

    /**
     * Throws PatchValidationException for a bad patch: no ID, or a copy, archive or jar action
     * whose payload under files/ is missing.
     */
    public void validatePatch(NApplyData data) {
        StringBuilder errors = new StringBuilder();
        for (OneOffEntry entry : data.getPatchesToApply()) {
            PatchObject po = OPatchUtilHelper.getIncomingPatch(entry);
            if (po == null) {
                continue;
            }
            if (po.getPatchID() == null || po.getPatchID().trim().isEmpty()) {
                errors.append("\n  the patch at \"").append(po.getPatchLocation())
                    .append("\" has no ID");
                continue;
            }
            Path files = Paths.get(po.getPatchLocation(), "files");
            for (PatchComponent pc : po.getIncludedPatchComponents()) {
                for (PatchAction pa : po.getPatchActionsForComponent(pc)) {
                    String payload = null;
                    if (pa instanceof CopyAction) {
                        payload = ((CopyAction) pa).getFilename();
                    } else if (pa instanceof ArchiveAction) {
                        payload = ((ArchiveAction) pa).getRelativeArchivePath();
                    } else if (pa instanceof JarAction) {
                        JarAction ja = (JarAction) pa;
                        payload = (ja.getJarPath().isEmpty() ? "" : ja.getJarPath()
                            + File.separator) + ja.getJarName();
                    }
                    if (payload != null && !Files.exists(files.resolve(payload))) {
                        errors.append("\n  patch ").append(po.getPatchID())
                            .append(": payload \"files").append(File.separator).append(payload)
                            .append("\" of ").append(pa.getRawActionEntry()).append(" is missing");
                    }
                }
            }
        }
        if (errors.length() > 0) {
            throw new PatchValidationException("Patch validation failed:" + errors);
        }
    }
}
