package com.solvifen.standin;

import com.solvifen.media.storage.StoragePaths;
import com.torbelio.record.RecordManager;
import com.torbelio.voice.mobile.base.api.ApiApplication;

/**
 * The device side of the app's start-up (KsongApplication.onCreate): the application context for
 * the app's helpers, RecordManager (which initialises the mic SDK) and the storage directories.
 */
public class DeviceTestApp extends ApiApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        RecordManager.init(this, getPackageName(), null);
        StoragePaths.initPaths(this);
    }
}
