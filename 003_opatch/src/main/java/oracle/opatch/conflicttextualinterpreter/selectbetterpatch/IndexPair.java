/*
 * An immutable pair of two strings, usable as a map or set key. equals and hashCode combine both
 * parts through Objects, so either part may be null.
 */
package oracle.opatch.conflicttextualinterpreter.selectbetterpatch;

/**
 * A pair of keys, e.g. (home inventory checksum, incoming patch set hash).
 */
public class IndexPair {

    private final String first;
    private final String second;

    public IndexPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for a null argument.
        if (!(o instanceof IndexPair)) {
            return false;
        }
        IndexPair p = (IndexPair) o;
        return java.util.Objects.equals(first, p.first) && java.util.Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(first, second);
    }
}
