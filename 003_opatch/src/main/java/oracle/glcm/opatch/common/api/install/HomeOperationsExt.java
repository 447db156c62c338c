package oracle.glcm.opatch.common.api.install;

import oracle.opatch.OPatchEnv;

/**
 * Operations on an Oracle home as a whole, as the inventory services expose them.
 */
public class HomeOperationsExt {

    /** Version facts of the home. */
    public static class VersionInfo {

        private final boolean nextGen;

        public VersionInfo(boolean nextGen) {
            this.nextGen = nextGen;
        }

        public boolean isNextGen() {
            return nextGen;
        }
    }

    /** The home's version facts: whether it is a NextGen home (OPatchEnv.isNextGenHome()). */
    public VersionInfo getVersionInfo() {
        return new VersionInfo(OPatchEnv.isNextGenHome());
    }
}
