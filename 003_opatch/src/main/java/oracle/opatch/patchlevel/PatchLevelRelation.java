package oracle.opatch.patchlevel;

/**
 * How one patch level compares with another.
 */
public enum PatchLevelRelation {
    LOWER,
    SAME,
    HIGHER
}
