package oracle.opatch.ipm;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * An open session on a home's inventory. A read-write session holds the home's lock until it is
 * ended: an exclusive lock on &lt;OH&gt;/inventory/locks/writer.lock (removed when the session
 * ends), which the system drops when the process ends.
 */
public class OUIInventorySession {

    private final String oracleHomePath;
    private FileChannel lockChannel = null;
    private FileLock lock = null;

    public OUIInventorySession(String oracleHomePath) {
        this.oracleHomePath = oracleHomePath;
    }

    /** Takes the home's write lock; IOException when the home has no inventory or another session holds it. */
    void lockForWriting() throws IOException {
        Path inventory = Paths.get(oracleHomePath, "inventory");
        if (!Files.isDirectory(inventory)) {
            throw new IOException("The Oracle home \"" + oracleHomePath + "\" has no inventory: \""
                    + inventory + "\" does not exist.");
        }
        Path lockFile = inventory.resolve("locks" + File.separator + "writer.lock");
        Files.createDirectories(lockFile.getParent());
        FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock l = null;
        try {
            l = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            l = null;
        }
        if (l == null) {
            channel.close();
            throw new IOException("The inventory of the Oracle home \"" + oracleHomePath
                    + "\" is locked by another session (" + lockFile + ").");
        }
        lockChannel = channel;
        lock = l;
    }

    /** Drops the write lock, if this session holds it, and removes the lock file. */
    void end() {
        if (lock == null) {
            return;
        }
        Path lockFile = Paths.get(oracleHomePath, "inventory", "locks", "writer.lock");
        try {
            lock.release();
            lockChannel.close();
            Files.deleteIfExists(lockFile);
            Files.deleteIfExists(lockFile.getParent());
        } catch (IOException e) {
            // the lock goes with the channel; a file left behind (or a locks folder still in use) does no harm
        }
        lock = null;
        lockChannel = null;
    }
}
