package com.solvifen.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUtilsTest {

    /** DeviceManager's record key: presses inside the window do not extend it. */
    @Test
    public void droppedCallsKeepTheLastAcceptedTime() throws Exception {
        assertFalse(TimeUtils.isThrottled(400));
        Thread.sleep(250);
        assertTrue(TimeUtils.isThrottled(400));
        Thread.sleep(250);
        assertFalse(TimeUtils.isThrottled(400));
    }
}
