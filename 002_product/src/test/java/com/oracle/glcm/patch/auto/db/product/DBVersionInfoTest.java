/*
 * Checks that DBVersionInfo reports plugin versions only for the requested keys: none for an empty
 * list, and the OpatchautoDB version for OPATCHAUTODB.
 */
package com.oracle.glcm.patch.auto.db.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DBVersionInfoTest {
    @Test
    void reportsThePluginVersionOnlyWhenAsked() {
        DBVersionInfo info = new DBVersionInfo();
        assertTrue(info.getPluginVersions(Collections.emptyList()).isEmpty());
        Map<String, String> versions = info.getPluginVersions(List.of(DBVersionInfo.VersionKey.OPATCHAUTODB));
        // The expected map has exactly one entry, so no other plugin may be reported.
        assertEquals(Map.of("OpatchautoDB", "12.2.0.1.47"), versions);
    }
}
