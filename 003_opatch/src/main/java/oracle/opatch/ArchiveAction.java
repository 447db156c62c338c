package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Puts object files into an archive library of the home, &lt;home&gt;/&lt;path&gt;/&lt;name&gt;.
 * Written in actions.xml as {@code <archive path="lib" name="libserver.a" object="kcb.o"/>}; the
 * object comes from files/&lt;path&gt;/&lt;name&gt;/&lt;object&gt; of the patch. Actions on the same
 * archive are clubbed into one so the archive is updated once.
 */
public class ArchiveAction extends PatchAction {

    private final String path;
    private final String name;
    private final List<String> objects = new ArrayList<String>();
    private long sizeDiff = 0L;

    public ArchiveAction(PatchComponent owningComponent, String rawActionEntry, String path,
            String name, String object) {
        super(owningComponent, rawActionEntry);
        this.path = path == null ? "" : path;
        this.name = name == null ? "" : name;
        if (object != null && !object.isEmpty()) {
            objects.add(object);
        }
    }

    /** The archive relative to the home: path, separator, name. */
    public String getRelativeArchivePath() {
        return path.isEmpty() ? name : path + File.separator + name;
    }

    /** The objects the action puts into the archive. */
    public List<String> getObjects() {
        return objects;
    }

    /** Takes over the objects of another action on the same archive (each object once). */
    public void club(ArchiveAction other) {
        if (other == null || other == this) {
            return;
        }
        for (String object : other.objects) {
            if (!objects.contains(object)) {
                objects.add(object);
            }
        }
    }

    /**
     * True when the archive in the home holds the patch's objects. On a mismatch the size
     * difference found is kept for getSizeDiff().
     */
    public boolean verify(String oracleHomePath, String patchLoc) {
        // The archive is a zip holding one entry per object, as apply writes it.
        try (ZipFile archive = new ZipFile(Paths.get(oracleHomePath, getRelativeArchivePath()).toFile())) {
            for (String object : objects) {
                byte[] expected = Files.readAllBytes(Paths.get(patchLoc, "files",
                        getRelativeArchivePath(), object));
                ZipEntry entry = archive.getEntry(object);
                if (entry == null) {
                    return false;
                }
                byte[] actual;
                try (InputStream in = archive.getInputStream(entry)) {
                    actual = in.readAllBytes();
                }
                if (!Arrays.equals(actual, expected)) {
                    sizeDiff = actual.length - expected.length;
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Size difference found by the last failed verify (4 is a known platform quirk). */
    public long getSizeDiff() {
        return sizeDiff;
    }

    public void setSizeDiff(long sizeDiff) {
        this.sizeDiff = sizeDiff;
    }
}
