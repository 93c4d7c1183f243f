// Stand-in for Google Firebase Analytics (cloud service): logs each event and keeps it in memory
// instead of uploading it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private final List<String> events = new ArrayList<>();
    private final List<Bundle> params = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle bundle) {
        Log.i(TAG, "logEvent " + name + " " + bundle);
        events.add(name);
        params.add(bundle == null ? null : new Bundle(bundle));
    }

    /** Names of the events logged so far, oldest first. */
    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Parameters of the events logged so far (null where none were given), oldest first. */
    public synchronized List<Bundle> getLoggedParams() {
        return new ArrayList<>(params);
    }
}
