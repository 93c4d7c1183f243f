// Stand-in for the Umeng analytics agent (cloud service), kept under the mangled name the app calls:
// b(ctx, id) / b(ctx, id, map) / a(ctx, id, label) record one event each, a(b_2) sets the page mode.
// Events are logged and kept in memory instead of being uploaded.
package b.g.a;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class d_2 {
    private static final String TAG = "UmengAgent";
    private static final List<String> events = new ArrayList<>();
    private static final List<Map<String, ?>> attributes = new ArrayList<>();
    private static b_2 pageMode;

    public enum b_2 {
        LEGACY_MANUAL
    }

    public static void b(Context context, String eventId) {
        record(eventId, null);
    }

    public static void b(Context context, String eventId, Map<String, ?> map) {
        record(eventId, map == null ? null : new HashMap<>(map));
    }

    public static void a(Context context, String eventId, String label) {
        Map<String, String> map = new HashMap<>();
        map.put("label", label);
        record(eventId, map);
    }

    public static void a(b_2 mode) {
        pageMode = mode;
        Log.i(TAG, "page mode " + mode);
    }

    private static synchronized void record(String eventId, Map<String, ?> map) {
        Log.i(TAG, "event " + eventId + " " + map);
        events.add(eventId);
        attributes.add(map);
    }

    /** Ids of the events recorded so far, oldest first. */
    public static synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    /** Attributes of the events recorded so far (null where none were given), oldest first. */
    public static synchronized List<Map<String, ?>> getAttributes() {
        return new ArrayList<>(attributes);
    }

    public static b_2 getPageMode() {
        return pageMode;
    }
}
