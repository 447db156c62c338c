package oracle.opatch.patchlevel;

import java.math.BigInteger;

/**
 * A dotted patch level such as 12.2.0.1.0. Levels compare part by part, numerically where both
 * parts are numbers; missing trailing parts count as 0, so 12.2 and 12.2.0 are the SAME.
 */
public class PatchLevel {

    private final String level;
    private final String[] parts;

    public PatchLevel(String level) {
        this.level = level.trim();
        this.parts = this.level.split("\\.");
    }

    /** The relation of this level to other: HIGHER when this one is newer. */
    public PatchLevelRelation compare(PatchLevel other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            String a = (i < parts.length) ? parts[i] : "0";
            String b = (i < other.parts.length) ? other.parts[i] : "0";
            int c;
            if (isNumber(a) && isNumber(b)) {
                c = new BigInteger(a).compareTo(new BigInteger(b));
            } else {
                c = a.compareTo(b);
            }
            if (c != 0) {
                return (c > 0) ? PatchLevelRelation.HIGHER : PatchLevelRelation.LOWER;
            }
        }
        return PatchLevelRelation.SAME;
    }

    private static boolean isNumber(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return level;
    }
}
