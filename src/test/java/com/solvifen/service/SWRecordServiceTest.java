/*
 * Checks the recording service's foreground lifecycle and its serial-name filter under
 * Robolectric. The first test creates the service, reads its foreground state through the
 * ShadowService, and then removes the task. The second test calls the static isSupportedDevice on
 * sample names.
 */
package com.solvifen.service;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SWRecordServiceTest {

    @Test
    public void startsInTheForegroundAndStopsWhenTheTaskGoes() {
        ServiceController<SWRecordService> controller = Robolectric.buildService(SWRecordService.class).create();
        ShadowService shadow = shadowOf(controller.get());
        Notification notification = shadow.getLastForegroundNotification();
        assertNotNull(notification);
        // The service must post notification id 2 with the ongoing flag set before any task is
        // removed.
        assertEquals(2, shadow.getLastForegroundNotificationId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(shadow.isForegroundStopped());
        // Removing the task must both drop the foreground state and make the service stop itself.
        controller.get().onTaskRemoved(null);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void serialCheckSkipsUnsupportedNames() {
        assertTrue(SWRecordService.isSupportedDevice("SMK012AB"));
        // The accepted and rejected names differ only in the three characters after "SMK", and a
        // name of just "SMK" is rejected as well.
        assertFalse(SWRecordService.isSupportedDevice("SMK000AB"));
        assertFalse(SWRecordService.isSupportedDevice("SMKXcfAB"));
        assertFalse(SWRecordService.isSupportedDevice("SMK"));
    }
}
