package oracle.opatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Regenerates the library files of a home after patches changed the objects they are built
 * from. A library is an archive of the home (a zip holding one entry per object, as the archive
 * actions write it); regenerating it rewrites it with its objects in name order and a fresh
 * index. Each library is first saved in the library backup folder (OPatchEnv.getRLibBackupDir())
 * when one is set.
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
            rewrite(file);
        }
    }

    private static void rewrite(Path lib) throws IOException {
        Path tmp = Files.createTempFile(lib.getParent(), ".rlib", ".tmp");
        try (ZipFile in = new ZipFile(lib.toFile());
             OutputStream os = Files.newOutputStream(tmp);
             ZipOutputStream out = new ZipOutputStream(os)) {
            List<String> names = new ArrayList<String>();
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
                names.add(e.nextElement().getName());
            }
            Collections.sort(names);
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                try (InputStream is = in.getInputStream(in.getEntry(name))) {
                    is.transferTo(out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            Files.deleteIfExists(tmp);
            throw new IOException("Unable to regenerate the library \"" + lib + "\": " + e.getMessage(), e);
        }
        Files.move(tmp, lib, StandardCopyOption.REPLACE_EXISTING);
    }
}
