package com.selrenix.valocloud.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Sync times and file versions are compared as whole seconds read from the server's timestamps;
 * version_modified_at must read back as the second it was written from.
 */
public class DTUtilTest {

    @Test
    public void readsServerTimestampsAsEpochSeconds() {
        assertEquals(1714472430L, DTUtil.getTimestamp("2024-04-30T10:20:30Z"));
        assertEquals(1714472430L, DTUtil.getTimestamp("2024-04-30T12:20:30.250+02:00"));
        assertEquals(1714472430000L, DTUtil.getTimestampMs("2024-04-30T10:20:30Z"));
    }

    @Test
    public void versionModifiedAtReadsBackAsTheSameSecond() {
        assertEquals("2024-04-30T10:20:30Z", DTUtil.getISODateString(1714472430L));
        assertEquals(1714472430L, DTUtil.getTimestamp(DTUtil.getISODateString(1714472430L)));
    }
}
