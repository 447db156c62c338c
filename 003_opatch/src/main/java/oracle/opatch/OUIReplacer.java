package oracle.opatch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Small system helpers: environment variables for the commands OPatch runs, file permissions,
 * and the write check used on some platforms.
 */
public class OUIReplacer {

    /* Variables set by OPatch; SystemCall passes them to every command it runs. */
    private static final Map<String, String> envOverrides = new HashMap<String, String>();

    private OUIReplacer() {
    }

    /** Sets an environment variable for the commands OPatch runs (the JVM's own is unchanged). */
    public static synchronized void setEnv(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            envOverrides.remove(name);
        } else {
            envOverrides.put(name, value);
        }
    }

    /** The value set by setEnv, else the process environment, else "". */
    public static synchronized String getEnv(String name) {
        if (name == null) {
            return "";
        }
        String v = envOverrides.get(name);
        if (v == null) {
            v = System.getenv(name);
        }
        return v == null ? "" : v;
    }

    /** A copy of the variables set by setEnv. */
    public static synchronized Map<String, String> getEnvOverrides() {
        return Collections.unmodifiableMap(new HashMap<String, String>(envOverrides));
    }

    /**
     * Sets the POSIX permissions of a file from an octal mode given as an int (e.g. 416 = 0640).
     * Returns false where POSIX permissions are not supported or the change fails.
     */
    public static boolean changePermission(String path, int mode) {
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] order = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
            PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_READ
        };
        for (int bit = 0; bit < order.length; bit++) {
            if ((mode & (1 << bit)) != 0) {
                perms.add(order[bit]);
            }
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), perms);
            return true;
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            return false;
        }
    }

    /**
     * Write check from the permission bits: the owner's write bit when the current user owns the
     * file, else the group or others write bit. False where POSIX attributes are not available.
     */
    public static boolean canWriteForHpPlatform(String path) {
        try {
            Path p = Paths.get(path);
            PosixFileAttributes attrs = Files.readAttributes(p, PosixFileAttributes.class);
            Set<PosixFilePermission> perms = attrs.permissions();
            String user = System.getProperty("user.name");
            if (user != null && user.equals(attrs.owner().getName())) {
                return perms.contains(PosixFilePermission.OWNER_WRITE);
            }
            return perms.contains(PosixFilePermission.GROUP_WRITE)
                || perms.contains(PosixFilePermission.OTHERS_WRITE);
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            return false;
        }
    }
}
