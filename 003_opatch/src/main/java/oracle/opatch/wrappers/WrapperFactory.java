package oracle.opatch.wrappers;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Access to the file-system services OPatch uses (a single point to wrap them).
 */
public class WrapperFactory {

    /** Path services over java.nio.file. */
    public static class NioServiceWrapper {

        /** The path of the given parts, as Paths.get. */
        public Path getPath(String first, String... more) {
            return Paths.get(first, more);
        }
    }

    private static final NioServiceWrapper NIO_SERVICE_WRAPPER = new NioServiceWrapper();

    private WrapperFactory() {
    }

    public static NioServiceWrapper getNioServiceWrapper() {
        return NIO_SERVICE_WRAPPER;
    }
}
