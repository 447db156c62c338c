/*
 * Timer for one tag; start() and end() are synchronized so threads sharing the tracker see one
 * start time.
 */
package oracle.opatch.util.perfmonitor;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Times one phase: start() notes the time, end() logs the elapsed time.
 */
public class MethodTrackerObj {

    private final TrackerTags tag;
    private long startMillis = -1;

    public MethodTrackerObj(TrackerTags tag) {
        this.tag = tag;
    }

    public synchronized void start() {
        startMillis = System.currentTimeMillis();
    }

    public synchronized void end() {
        // -1 means not started, so end() without start(), or a second end(), logs nothing.
        if (startMillis < 0) {
            return;
        }
        long elapsed = System.currentTimeMillis() - startMillis;
        startMillis = -1;
        OLogger.justlog(OLogger.INFO, "[" + tag + "] took " + elapsed + " ms");
    }
}
