/*
 * Immutable record of a translation patch's link to its base patch, with its translation ID,
 * language, apply date and PSE number; toString renders all six fields on one line.
 */
package oracle.opatch;

import java.util.Date;

/**
 * Relation between a translation patch and its base patch ("n/a" when the base is not installed).
 */
public class BaseTransReln {

    private final String basePatchID;
    private final String transPatchID;
    private final String transID;
    private final String language;
    private final Date appliedDate;
    private final String pseNumber;

    /**
     * Takes all six values as given, with no null checks or defaults.
     */
    public BaseTransReln(String basePatchID, String transPatchID, String transID,
                         String language, Date appliedDate, String pseNumber) {
        this.basePatchID = basePatchID;
        this.transPatchID = transPatchID;
        this.transID = transID;
        this.language = language;
        this.appliedDate = appliedDate;
        this.pseNumber = pseNumber;
    }

    public Date getAppliedDate() {
        return appliedDate;
    }

    public String getPSENumber() {
        return pseNumber;
    }

    /**
     * Null fields print as the text null, and appliedDate uses Date.toString.
     */
    public String toString() {
        return "base=" + basePatchID + ", translation=" + transPatchID + " (" + transID
            + "), language=" + language + ", applied=" + appliedDate + ", PSE=" + pseNumber;
    }
}
