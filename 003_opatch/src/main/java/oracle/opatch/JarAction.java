package oracle.opatch;

import java.util.Objects;

/**
 * Replaces one class (entry) in a jar of the home, &lt;home&gt;/&lt;path&gt;/&lt;name&gt;. Written in
 * actions.xml as {@code <jar path="jlib" name="x.jar" class="oracle/x/Y.class"/>}. An optional
 * child_path names a jar nested inside that jar (e.g. WEB-INF/lib/inner.jar), which makes the
 * action multi-level. The entry comes from files/&lt;path&gt;/&lt;name&gt;/[&lt;child_path&gt;/]&lt;class&gt;
 * of the patch.
 */
public class JarAction extends PatchAction {

    private final String jarPath;
    private final String jarName;
    private final String className;
    private final String nestedJarPath;
    private boolean duplicate = false;

    public JarAction(PatchComponent owningComponent, String rawActionEntry, String jarPath,
            String jarName, String className, String nestedJarPath) {
        super(owningComponent, rawActionEntry);
        this.jarPath = jarPath == null ? "" : jarPath;
        this.jarName = jarName == null ? "" : jarName;
        this.className = className == null ? "" : className;
        this.nestedJarPath = nestedJarPath == null ? "" : nestedJarPath;
    }

    /** Directory of the jar, relative to the home. */
    public String getJarPath() {
        return jarPath;
    }

    public String getJarName() {
        return jarName;
    }

    /** The entry the action replaces, as written in the class attribute. */
    public String getClassName() {
        return className;
    }

    /** Path of the entry from the jar's root: [child_path/]class. */
    public String getChildPath() {
        return nestedJarPath.isEmpty() ? className : nestedJarPath + "/" + className;
    }

    /** True when the entry sits in a jar nested inside the jar. */
    public boolean isMultiLevel() {
        return !nestedJarPath.isEmpty();
    }

    /** True when an equal action of the same patch was already clubbed. */
    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    /** Same jar and same entry. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        JarAction other = (JarAction) o;
        return jarPath.equals(other.jarPath) && jarName.equals(other.jarName)
                && getChildPath().equals(other.getChildPath());
    }

    @Override
    public int hashCode() {
        return Objects.hash(jarPath, jarName, getChildPath());
    }
}
