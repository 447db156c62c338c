package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Copies an inventory directory tree, e.g. <OH>/inventory to a backup location.
 */
public class CopyInventory {

    public CopyInventory() {
    }

    /** Copies src and everything below it but its locks folder to dest, replacing files that exist there. */
    public void copyDir(File src, File dest) throws IOException {
        Path from = src.toPath();
        Path to = dest.toPath();
        for (Path p : FileTree.list(from)) {
            Path target = to.resolve(from.relativize(p).toString());
            // the home's lock stays out: reading its file would drop the lock this process holds
            if (from.relativize(p).startsWith("locks")) {
                continue;
            }
            if (Files.isDirectory(p)) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}
