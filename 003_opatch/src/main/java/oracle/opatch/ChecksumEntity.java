package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * One file whose checksum the patch records, from inventory.xml
 * ({@code <checksums><file path="bin/oracle" checksum="-1" app_dir=""/></checksums>}). The path is
 * relative to the home; checksum "-1" means "compute it after apply".
 */
public class ChecksumEntity {

    private final String path;
    private String checksum;
    private final String appDir;

    public ChecksumEntity(String path, String checksum, String appDir) {
        this.path = path == null ? "" : path;
        this.checksum = (checksum == null || checksum.isEmpty()) ? "-1" : checksum;
        this.appDir = appDir == null ? "" : appDir;
    }

    /** The file in the home: &lt;home&gt;/&lt;path&gt;. */
    public String getComputeFilePath(String oracleHomePath, PatchObject po) {
        return oracleHomePath + File.separator + path;
    }

    /** The stored checksum; "-1" when not computed yet. */
    public String getChecksum() {
        return checksum;
    }

    /** Computes the checksum of the file in the home and stores it. */
    public void setChecksum(String oracleHomePath, PatchObject po) throws IOException {
        Path f = Paths.get(getComputeFilePath(oracleHomePath, po)).toAbsolutePath().normalize();
        checksum = LsInventorySession.getCheckSum(f);
    }

    /** Application directory the file belongs to; "" for none. */
    public String getAppDir() {
        return appDir;
    }

    @Override
    public String toString() {
        return "file: " + path + ", checksum: " + checksum
                + (appDir.isEmpty() ? "" : ", app_dir: " + appDir);
    }
}
