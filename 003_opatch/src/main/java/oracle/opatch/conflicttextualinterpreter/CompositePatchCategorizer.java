package oracle.opatch.conflicttextualinterpreter;

/**
 * Relations between composite patches (top-level PSUs), which the bug step skips.
 */
public final class CompositePatchCategorizer {

    private CompositePatchCategorizer() {
    }

    /**
     * Records in conflictMap the relation between the top-level PSUs psus[0] and psus[1]
     * (superset/subset or conflict).
     */
    public static void buildPSURelation(IPatch[] psus, ConflictMap conflictMap) {
        throw new UnsupportedOperationException("SKEL");
    }
}
