/*
 * Checks that EventTracker.sendEvent goes to the platform chosen by init. It reads back the events
 * held by FirebaseAnalytics.getLoggedEvents and getLoggedParams and by d_2. Each test calls init
 * first, because the platform is whatever the latest init set.
 */
package com.torbelio.library.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import b.g.a.d_2;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    @Test
    public void eventWithValueReachesFirebase() {
        Context context = RuntimeEnvironment.getApplication();
        EventTracker.init(context, EventTracker.Platform.PLATFORM_FIREBASE);

        EventTracker.sendEvent(context, "event_ota_upgrade_window", "upgrade");

        List<String> events = FirebaseAnalytics.getInstance(context).getLoggedEvents();
        List<Bundle> params = FirebaseAnalytics.getInstance(context).getLoggedParams();
        // Only the newest entries are read, because entries from earlier calls may still be in the
        // lists.
        assertEquals("event_ota_upgrade_window", events.get(events.size() - 1));
        // With Firebase, the value travels as the "value" string in the event's Bundle.
        assertEquals("upgrade", params.get(params.size() - 1).getString("value"));
    }

    @Test
    public void onUmengAValueGoesAsLabelAndNoValueAsBareEvent() {
        Context context = RuntimeEnvironment.getApplication();
        EventTracker.init(context, EventTracker.Platform.PLATFORM_UMENG);

        EventTracker.sendEvent(context, "event_app_upgrade_window", "cancel");
        EventTracker.sendEvent(context, "event_record_model_tws", null);

        List<String> events = d_2.getEvents();
        List<Map<String, ?>> attributes = d_2.getAttributes();
        // The events and attributes lists line up by index, so n - 2 and n - 1 are the two events
        // sent here.
        int n = events.size();
        assertEquals("event_app_upgrade_window", events.get(n - 2));
        // On PLATFORM_UMENG the value becomes the "label" attribute.
        assertEquals("cancel", attributes.get(n - 2).get("label"));
        assertEquals("event_record_model_tws", events.get(n - 1));
        // A null value gives a null attribute entry, not an empty map.
        assertEquals(null, attributes.get(n - 1));
    }
}
