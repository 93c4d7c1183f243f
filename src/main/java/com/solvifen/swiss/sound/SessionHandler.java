/*
 * Reports foreground or background to the control for one device id. It listens to the
 * application's activity lifecycle but reacts only to the activity it was built with. init must
 * run before start, which registers the callbacks and marks the device foreground. The callbacks
 * then report background on stop and foreground on start, and unregister themselves on destroy.
 */
package com.solvifen.swiss.sound;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solvifen.swiss.listener.SessionListener;

/**
 * Ties a device to an activity: while the activity is in front the device is told the app runs in
 * the foreground, and in the background once it stops.
 */
public class SessionHandler {
    private final Activity activity;
    private final int deviceId;
    private final DeviceControl control;
    private final SessionListener listener;
    private Application.ActivityLifecycleCallbacks callbacks;

    public SessionHandler(Activity activity, int deviceId, DeviceControl control, SessionListener listener) {
        this.activity = activity;
        this.deviceId = deviceId;
        this.control = control;
        this.listener = listener;
    }

    public void init() {
        callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
                // Callbacks fire for every activity in the application, so an identity check
                // filters out all but the tracked one.
                if (a == activity) {
                    control.setBackground(false, deviceId);
                }
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity) {
                    control.setBackground(true, deviceId);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
    }

    public void start() {
        // Without a prior init, callbacks is null and start does nothing, not even the foreground
        // report.
        if (activity == null || callbacks == null) {
            return;
        }
        activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
        // Registering does not replay lifecycle events already past, so the foreground state is
        // sent here directly.
        control.setBackground(false, deviceId);
    }
}
