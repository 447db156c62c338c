package oracle.opatch.conflicttextualinterpreter;

/**
 * Kinds of relation between two patches. A relation reads "from is KIND of to": SUPERSET means
 * from fixes every bug of to, SUBSET means to fixes every bug of from.
 */
public final class NPatchRelationDefinition {

    public enum RelationDefinition {
        SUPERSET,
        SUBSET,
        BUG_CONFLICT,
        FILE_CONFLICT
    }

    private NPatchRelationDefinition() {
    }
}
