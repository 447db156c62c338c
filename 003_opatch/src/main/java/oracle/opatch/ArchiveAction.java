package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Puts object files into an archive library of the home, &lt;home&gt;/&lt;path&gt;/&lt;name&gt;.
 * Written in actions.xml as {@code <archive path="lib" name="libserver.a" object="kcb.o"/>}; the
 * object comes from files/&lt;path&gt;/&lt;name&gt;/&lt;object&gt; of the patch. Actions on the same
 * archive are clubbed into one so the archive is updated once. The archive is a Unix "ar"
 * library, read and written with the system's ar.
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
        Path archive = Paths.get(oracleHomePath, getRelativeArchivePath());
        Path dir = null;
        try {
            dir = Files.createTempDirectory("opatch_ar");
            List<String> members = members(archive);
            for (String object : objects) {
                byte[] expected = Files.readAllBytes(Paths.get(patchLoc, "files",
                        getRelativeArchivePath(), object));
                if (!members.contains(object)) {
                    return false;
                }
                byte[] actual = Files.readAllBytes(extract(archive, object, dir));
                if (!Arrays.equals(actual, expected)) {
                    sizeDiff = actual.length - expected.length;
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (dir != null) {
                try {
                    ApplySession.deleteTree(dir);
                } catch (IOException e) {
                    // a temporary folder left behind
                }
            }
        }
    }

    /**
     * Runs the system's "ar &lt;args&gt;" (found on the PATH given to child processes) in dir
     * (null: the current one) and returns its output; IOException when it fails.
     */
    static String ar(Path dir, String... args) throws IOException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = MergedPatchObject.findProgram("ar");
        System.arraycopy(args, 0, cmd, 1, args.length);
        SystemCall.ExecReturn r = SystemCall.runtimeExec(cmd, dir == null ? null : dir.toString());
        if (!r.isOK()) {
            throw new IOException("ar " + String.join(" ", args) + " failed (status "
                    + r.getExitCode() + "): " + r.getErrorMessage().trim());
        }
        return r.getNormalMessage();
    }

    /** The member names of the library, in order ("ar t"). */
    static List<String> members(Path archive) throws IOException {
        List<String> names = new ArrayList<String>();
        for (String line : ar(null, "t", archive.toString()).split("\n")) {
            if (!line.isEmpty()) {
                names.add(line);
            }
        }
        return names;
    }

    /** Extracts the member of the library into dir ("ar x"); returns the file written. */
    static Path extract(Path archive, String member, Path dir) throws IOException {
        Files.createDirectories(dir);
        ar(dir, "x", archive.toAbsolutePath().toString(), member);
        return dir.resolve(member);
    }

    /** Size difference found by the last failed verify (4 is a known platform quirk). */
    public long getSizeDiff() {
        return sizeDiff;
    }

    public void setSizeDiff(long sizeDiff) {
        this.sizeDiff = sizeDiff;
    }
}
