package oracle.opatch;

import java.io.File;

/**
 * The OPatch tool settings: where the helper commands of OPatch are. They are programs of the
 * current home: &lt;home&gt;/bin/patchgen and &lt;home&gt;/bin/ptlpatch.
 */
public class OPatchProperty {

    public OPatchProperty() {
    }

    /** The patchgen command; NoSuchMethodException when it is not defined. */
    public String getPatchgenCommand() throws NoSuchMethodException {
        return command("patchgen");
    }

    /** The ptlpatch command; NoSuchMethodException when it is not defined. */
    public String getPtlpatchCommand() throws NoSuchMethodException {
        return command("ptlpatch");
    }

    private static String command(String name) throws NoSuchMethodException {
        String oh = OPatchEnv.getOracleHome();
        File f = oh == null ? null : new File(oh + File.separator + "bin" + File.separator + name);
        if (f == null || !f.isFile()) {
            throw new NoSuchMethodException("The " + name + " command is not defined for the home \"" + oh + "\".");
        }
        return f.getPath();
    }
}
