package oracle.opatch;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The paths of a file tree: the root first, each directory before what it holds, links to
 * directories listed but not followed.
 */
public final class FileTree {

    private FileTree() {
    }

    /** root and everything below it; NoSuchFileException when root does not exist. */
    public static List<Path> list(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new NoSuchFileException(root.toString());
        }
        List<Path> all = new ArrayList<Path>();
        add(root, all);
        return all;
    }

    private static void add(Path p, List<Path> all) throws IOException {
        all.add(p);
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(p)) {
                for (Path child : stream) {
                    add(child, all);
                }
            }
        }
    }
}
