package com.solvifen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.TimeZone;

public class DateUtilsTest {

    /** Player labels, file list durations, the record timer and the file list's creation time. */
    @Test
    public void formats() {
        assertEquals("00:00:30", DateUtils.formatElapsedTime(30_999));
        assertEquals("01:02:05", DateUtils.formatElapsedTime(3_725_000));
        assertEquals("00:00", DateUtils.formatElapsedTimeShort(0));
        assertEquals("59:59", DateUtils.formatElapsedTimeShort(3_599_000));
        assertEquals("01:00:00", DateUtils.formatElapsedTimeShort(3_600_000));

        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals("2024-01-31 23:59:58", DateUtils.formatDate(1_706_745_598_000L));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /**
     * A tap within the window is dropped without moving the window; each throttle has its own
     * window, so a dropped tap on one screen never blocks another.
     */
    @Test
    public void throttlesKeepTheirOwnLastAcceptedTime() throws Exception {
        assertFalse(DateUtils.isThrottledA(60_000));
        Thread.sleep(5); // as in MediaUtils, a call in the same millisecond is not throttled
        assertTrue(DateUtils.isThrottledA(60_000));
        assertFalse(DateUtils.isThrottledC(60_000));
        assertFalse(DateUtils.isThrottled(60_000));

        assertFalse(DateUtils.isFastClick(400));
        Thread.sleep(250);
        assertTrue(DateUtils.isFastClick(400));
        Thread.sleep(250);
        assertFalse(DateUtils.isFastClick(400));
    }
}
