package com.solvifen.swiss.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionUtilsTest {

    /** Firmware gates (codec path at 0.4.26, OTA result at 0.4.32) need numeric part-wise order. */
    @Test
    public void comparesDottedVersionsPartByPartAsNumbers() {
        assertEquals(0, VersionUtils.compare("0.4.26", "0.4.26"));
        assertTrue(VersionUtils.compare("0.4.31", "0.4.26") > 0);
        assertTrue(VersionUtils.compare("0.4.9", "0.4.26") < 0);
        assertTrue(VersionUtils.compare("1.0", "0.9.9") > 0);
        assertEquals(0, VersionUtils.compare("0.4", "0.4.0"));
        // DeviceInfo's firmware version is "0" until the device reports one.
        assertTrue(VersionUtils.compare("0", "0.4.26") < 0);
    }
}
