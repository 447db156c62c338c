package oracle.opatch.napplyhelper;

import java.util.HashSet;
import java.util.Set;

import oracle.opatch.OneOffEntry;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;

/**
 * napply step: checks whether the incoming patches are already installed in the home.
 */
public class CheckDuplicate {

    private final NApplyData data;

    public CheckDuplicate(NApplyData data) {
        this.data = data;
    }

    /** True when every patch in data.getPatchesToApply() is already installed (identical). */
    public boolean check(String oracleHomePath, NApplyData data) {
        OneOffEntry[] patches = data.getPatchesToApply();
        if (patches.length == 0) {
            return false;
        }
        Set<String> installed = installedTriplets();
        StringBuilder ids = new StringBuilder();
        for (OneOffEntry e : patches) {
            if (!installed.contains(e.getTripletID())) {
                return false;
            }
            ids.append(' ').append(e.getID());
        }
        OLogger.println("The patch(es)" + ids + " are already installed in the Oracle home \""
            + oracleHomePath + "\": they are not needed. Nothing to apply.");
        return true;
    }

    /** Triplet IDs of the patches installed in the home (IPM's current inventory). */
    static Set<String> installedTriplets() {
        Set<String> installed = new HashSet<String>();
        for (OneOffEntry e : IPM.INSTANCE.getReadServices().getInstalledPatches()) {
            installed.add(e.getTripletID());
        }
        return installed;
    }
}
