package oracle.opatch.ops;

import oracle.opatch.OPatchEnv;

/**
 * Entry point to the OPatch platform services; the only service used is the feature support
 * query.
 */
public enum OPS {
    INSTANCE;

    /** Tells whether a feature is supported in this run. */
    public interface SupportServices {
        boolean isSupport(Feature feature);
    }

    /*
     * A feature is on when the option "enable_<feature>" (e.g. enable_cas) is given and not
     * "false"; off otherwise.
     */
    private static final SupportServices SUPPORT_SERVICES = new SupportServices() {
        public boolean isSupport(Feature feature) {
            if (feature == null) {
                return false;
            }
            String v = OPatchEnv.getOption("enable_" + feature.name().toLowerCase());
            return v != null && !v.equalsIgnoreCase("false");
        }
    };

    public SupportServices getSupportServices() {
        return SUPPORT_SERVICES;
    }
}
