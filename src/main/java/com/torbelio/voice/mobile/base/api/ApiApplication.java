/*
 * Stores the running application and a handler on the main looper in static fields during
 * onCreate, so static getters can reach them from anywhere; both getters return null until
 * onCreate has run.
 */
package com.torbelio.voice.mobile.base.api;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Base application: keeps the application context and a main-looper handler for ApiUtils.
 */
public abstract class ApiApplication extends Application {

    private static Context application;
    private static Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static Context getApplication() {
        return application;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }
}
