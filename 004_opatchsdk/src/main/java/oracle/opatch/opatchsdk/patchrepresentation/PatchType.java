package oracle.opatch.opatchsdk.patchrepresentation;

/**
 * Kind of a patch package. ENGSYSTEM is an engineered-system bundle.
 */
public enum PatchType {
    ONEOFF,
    COMPOSITE,
    SYSTEM,
    ENGSYSTEM
}
