package oracle.opatch.util.perfmonitor;

/**
 * Names of the timed phases.
 */
public enum TrackerTags {
    PREREQ
}
