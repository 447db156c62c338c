package oracle.opatch.ipm;

import oracle.opatch.OPatchEnv;

/**
 * Holds the inventory services of the current Oracle home for the session.
 */
public enum IPM {
    INSTANCE;

    private IPMServices services = null;

    /**
     * The current read services of the session's home. When none is registered (none opened
     * yet, or destroyed), new services over OPatchEnv's home, loaded on first use.
     */
    public synchronized IIPMReadServices getReadServices() {
        if (services == null) {
            services = new IPMServices(OPatchEnv.getOracleHome(), false);
        }
        return services;
    }

    /**
     * The current read-write services of the session's home; like getReadServices, new ones
     * over OPatchEnv's home when none is registered.
     */
    public synchronized IIPMRWServices getRWServices() {
        if (services == null) {
            services = new IPMServices(OPatchEnv.getOracleHome(), true);
        }
        return services;
    }

    synchronized IPMServices registered() {
        return services;
    }

    synchronized void register(IPMServices s) {
        services = s;
    }

    synchronized void unregister(IPMServices s) {
        if (services == s) {
            services = null;
        }
    }
}
