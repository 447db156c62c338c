package oracle.opatch.opatchprereq;

/**
 * Which case the no-operation patch check looks for: all, some or none of the given patches
 * having nothing to apply to the home.
 */
public enum CheckNoOpPatchesOption {
    IF_ALL_NO_OPS,
    IF_SOME_NO_OPS,
    IF_NONE_NO_OPS
}
