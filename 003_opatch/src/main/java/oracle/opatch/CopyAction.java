package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Objects;

import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.patchlevel.FileVersion;
import oracle.opatch.patchlevel.PatchLevel;

/**
 * Copies one file from the patch payload (files/&lt;path&gt;/&lt;name&gt;) to
 * &lt;home&gt;/&lt;path&gt;/&lt;name&gt;. Written in actions.xml as
 * {@code <copy path="lib" name="libx.so" version="19.3.0.1" snowball="true"/>}.
 */
public class CopyAction extends OrderedPatchAction {

    // File-version maps for the FA two-phase flow, set once per session before the copies run.
    private static HashMap hashMapEnv = new HashMap();
    private static HashMap hashMap = new HashMap();
    private static HashMap iHashMap = new HashMap();

    private final String path;
    private final String copyName;
    private final String fileVersion;
    private final boolean snowBall;
    private final String patchSubType;
    // Set by the CUP file-version check: null = not decided, else whether apply copies the file.
    private Boolean copyFlagBasedOnFileVersion = null;

    public CopyAction(PatchComponent owningComponent, String rawActionEntry, String path,
            String copyName, String fileVersion, boolean snowBall, String patchSubType) {
        super(owningComponent, rawActionEntry);
        this.path = path == null ? "" : path;
        this.copyName = copyName == null ? "" : copyName;
        this.fileVersion = fileVersion == null ? "" : fileVersion;
        this.snowBall = snowBall;
        this.patchSubType = patchSubType == null ? "" : patchSubType;
    }

    /** Directory of the file, relative to the home ("" for the home itself). */
    public String getPath() {
        return path;
    }

    /** Name of the file in that directory. */
    public String getCopyName() {
        return copyName;
    }

    /** The file relative to the home: path, separator, name (just the name when path is ""). */
    public String getFilename() {
        return path.isEmpty() ? copyName : path + File.separator + copyName;
    }

    /** Version of the copied file; "" when the action gives none. */
    public String getFileVersion() {
        return fileVersion;
    }

    public boolean isHasFileVersion() {
        return !fileVersion.isEmpty();
    }

    public boolean isSnowBallCopyAction() {
        return snowBall;
    }

    /**
     * The file version as a patch level plus the patch subtype ("update"/"upgrade"); its getPl()
     * is null when the action has no version.
     */
    public FileVersion getFileVersionObject() {
        return new FileVersion(isHasFileVersion() ? new PatchLevel(fileVersion) : null, patchSubType);
    }

    /** Whether apply copies this file, as decided by the CUP file-version check. */
    public void setCopyFlagBasedOnFileVersion(boolean copyFlag) {
        this.copyFlagBasedOnFileVersion = Boolean.valueOf(copyFlag);
    }

    /** The CUP file-version decision for apply (ApplySession); null when not decided. */
    Boolean getCopyFlagBasedOnFileVersion() {
        return copyFlagBasedOnFileVersion;
    }

    /** True when &lt;home&gt;/&lt;path&gt;/&lt;name&gt; has the content of the patch's copy. */
    public boolean verify(String oracleHomePath, String patchLoc) {
        Path inHome = Paths.get(oracleHomePath, getFilename());
        Path inPatch = Paths.get(patchLoc, "files", getFilename());
        try {
            return Files.isRegularFile(inHome) && Files.mismatch(inHome, inPatch) == -1L;
        } catch (IOException e) {
            return false;
        }
    }

    /** File versions recorded in the environment's prereq result (FA two-phase). */
    public static void setHashMapEnv(HashMap map) {
        hashMapEnv = map;
    }

    /** File versions of the home (FA two-phase). */
    public static void setHashMap(HashMap map) {
        hashMap = map;
    }

    /** File versions of the incoming patches (FA two-phase). */
    public static void setIHashMap(HashMap map) {
        iHashMap = map;
    }

    /** Same owning component (name and version) and same file. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CopyAction)) {
            return false;
        }
        CopyAction other = (CopyAction) o;
        return Objects.equals(getOwningComponentDesc(), other.getOwningComponentDesc())
                && path.equals(other.path) && copyName.equals(other.copyName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOwningComponentDesc(), path, copyName);
    }
}
