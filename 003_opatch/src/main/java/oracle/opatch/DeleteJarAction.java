package oracle.opatch;

/**
 * Removes one class (entry) from a jar of the home, &lt;home&gt;/&lt;path&gt;/&lt;name&gt;. Written in
 * actions.xml as {@code <delete_jar path="jlib" name="x.jar" class="oracle/x/Old.class"/>}.
 */
public class DeleteJarAction extends PatchAction {

    private final String jarPath;
    private final String jarName;
    private final String className;
    private boolean duplicate = false;

    public DeleteJarAction(PatchComponent owningComponent, String rawActionEntry, String jarPath,
            String jarName, String className) {
        super(owningComponent, rawActionEntry);
        this.jarPath = jarPath == null ? "" : jarPath;
        this.jarName = jarName == null ? "" : jarName;
        this.className = className == null ? "" : className;
    }

    /** Directory of the jar, relative to the home. */
    public String getJarPath() {
        return jarPath;
    }

    public String getJarName() {
        return jarName;
    }

    /** The entry the action removes, as written in the class attribute. */
    public String getClassName() {
        return className;
    }

    /** True when an equal action of the same patch is already handled. */
    public boolean isDuplicate() {
        return duplicate;
    }
}
