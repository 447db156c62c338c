package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.conflicttextualinterpreter.NPatchRelationDefinition.RelationDefinition;

/**
 * One directed relation "from is KIND of to", with the shared bugs or files behind it. A generic
 * relation comes from declared superset ids rather than from comparing bugs.
 */
public class NPatchRelation {

    private final IPatch from;
    private final IPatch to;
    private final RelationDefinition definition;
    private final List<String> details;
    private final boolean generic;
    private final boolean skipConflictCheck;

    public NPatchRelation(IPatch from, IPatch to, RelationDefinition definition, List<String> details,
                          boolean generic, boolean skipConflictCheck) {
        this.from = from;
        this.to = to;
        this.definition = definition;
        this.details = (details == null) ? new ArrayList<String>() : new ArrayList<String>(details);
        this.generic = generic;
        this.skipConflictCheck = skipConflictCheck;
    }

    public IPatch from() {
        return from;
    }

    public IPatch to() {
        return to;
    }

    public RelationDefinition getDefinition() {
        return definition;
    }

    /** Shared bugs or files; mutable. */
    public List<String> getDetails() {
        return details;
    }

    public boolean isGeneric() {
        return generic;
    }

    public boolean isSkipConflictCheck() {
        return skipConflictCheck;
    }

    public boolean isConflict() {
        return definition == RelationDefinition.BUG_CONFLICT || definition == RelationDefinition.FILE_CONFLICT;
    }
}
