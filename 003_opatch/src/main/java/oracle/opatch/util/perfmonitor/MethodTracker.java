/*
 * Keeps one MethodTrackerObj per TrackerTags value in a static EnumMap, created on first request.
 */
package oracle.opatch.util.perfmonitor;

import java.util.EnumMap;
import java.util.Map;

/**
 * Hands out one timer per phase tag.
 */
public class MethodTracker {

    private static final Map<TrackerTags, MethodTrackerObj> trackers =
        new EnumMap<TrackerTags, MethodTrackerObj>(TrackerTags.class);

    private MethodTracker() {
    }

    /**
     * Synchronized so concurrent first calls for one tag share a single timer.
     */
    public static synchronized MethodTrackerObj getTracker(TrackerTags tag) {
        MethodTrackerObj obj = trackers.get(tag);
        if (obj == null) {
            obj = new MethodTrackerObj(tag);
            trackers.put(tag, obj);
        }
        return obj;
    }
}
