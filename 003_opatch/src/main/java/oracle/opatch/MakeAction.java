package oracle.opatch;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * Runs one make target of a make file of the home after the files are in place. Written in
 * actions.xml as {@code <make path="rdbms/lib" file="ins_rdbms.mk" target="ioracle"/>}.
 */
public class MakeAction extends PatchAction implements Applicable {

    private final String path;
    private final String makeFile;
    private final String makeTarget;

    public MakeAction(PatchComponent owningComponent, String rawActionEntry, String path,
            String makeFile, String makeTarget) {
        super(owningComponent, rawActionEntry);
        this.path = path == null ? "" : path;
        this.makeFile = makeFile == null ? "" : makeFile;
        this.makeTarget = makeTarget == null ? "" : makeTarget;
    }

    public String getMakeTarget() {
        return makeTarget;
    }

    /** True when the make target can run in this home (its make file is there). */
    @Override
    public boolean applicable(String oracleHomePath, String patchLoc) {
        return Files.isRegularFile(Paths.get(oracleHomePath, path, makeFile));
    }

    /** Same directory, make file and target: running it twice is a duplicate. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MakeAction)) {
            return false;
        }
        MakeAction other = (MakeAction) o;
        return path.equals(other.path) && makeFile.equals(other.makeFile)
                && makeTarget.equals(other.makeTarget);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, makeFile, makeTarget);
    }
}
