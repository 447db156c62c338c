/*
 * Builds a map of plugin names to version strings for the requested keys; getPluginVersions fills
 * the shared TreeMap through per-key helpers and returns that same map, so entries persist across
 * calls.
 */
package com.oracle.glcm.patch.auto.db.product;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DBVersionInfo {

    Map<String, String> versionMap = new TreeMap<String, String>();

    public enum VersionKey {
        OPATCHAUTODB
    };

    public Map<String, String> getPluginVersions(final List<VersionKey> versionKeyList) {
        for (final VersionKey versionKey : versionKeyList) {
            switch (versionKey) {
                case OPATCHAUTODB:
                    putOpatchAutoDBVersion();
                    break;
                default:
                    break;
            }
        }
        // Duplicate keys overwrite the same entry; an empty list returns the map unchanged.
        return versionMap;
    }

    private void putOpatchAutoDBVersion() {
        versionMap.put("OpatchautoDB", "12.2.0.1.47");
    }

}
