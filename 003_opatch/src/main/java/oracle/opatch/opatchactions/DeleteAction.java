package oracle.opatch.opatchactions;

import java.io.File;
import java.util.HashMap;

import oracle.opatch.PatchComponent;

/**
 * Deletes one file or directory of the home, &lt;home&gt;/&lt;path&gt;/&lt;name&gt;. Written in
 * actions.xml as {@code <delete path="lib" name="old.so" version="le19.3" dir="false"/>}; a
 * version starting with "le" means "any version up to and including".
 */
public class DeleteAction extends OrderedPatchAction {

    // Filename-to-version maps shared by all delete actions of a session. copyFileVer is the last
    // map published by the copy/delete version builders; the other two come from the FA two-phase
    // prereq result.
    private static HashMap copyFileVer = new HashMap();
    private static HashMap envDeleteActVer = new HashMap();
    private static HashMap iDeleteActVer = new HashMap();

    private final String path;
    private final String name;
    private final String fileVersion;
    private final boolean isDir;
    private final boolean snowBall;

    public DeleteAction(PatchComponent owningComponent, String rawActionEntry, String path,
            String name, String fileVersion, boolean isDir, boolean snowBall) {
        super(owningComponent, rawActionEntry);
        this.path = path == null ? "" : path;
        this.name = name == null ? "" : name;
        this.fileVersion = fileVersion == null ? "" : fileVersion;
        this.isDir = isDir;
        this.snowBall = snowBall;
    }

    /** The file relative to the home: path, separator, name (just the name when path is ""). */
    public String getFileName() {
        return path.isEmpty() ? name : path + File.separator + name;
    }

    /** Version the delete applies to ("" for any, "le&lt;v&gt;" for up to v). */
    public String getFileVersion() {
        return fileVersion;
    }

    public boolean isHasFileVersion() {
        return !fileVersion.isEmpty();
    }

    public boolean isSnowBallDeleteAction() {
        return snowBall;
    }

    /** True when the action deletes a directory and everything under it. */
    public boolean getIsDir() {
        return isDir;
    }

    /** Filename-to-version map of the copies in the home, for version-limited deletes. */
    public static void setCopyFileVer(HashMap map) {
        copyFileVer = map;
    }

    /** Delete-action versions recorded in the environment's prereq result (FA two-phase). */
    public static void setEnvDeleteActVer(HashMap map) {
        envDeleteActVer = map;
    }

    /** Delete-action versions of the incoming patches (FA two-phase). */
    public static void setiDeleteActVer(HashMap map) {
        iDeleteActVer = map;
    }
}
