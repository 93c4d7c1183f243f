package com.solvifen.audiotest;

import com.solvifen.media.storage.StoragePaths;
import com.torbelio.voice.mobile.base.api.ApiApplication;
import com.torbelio.record.RecordManager;

/**
 * The app's base application (as KsongApplication) with the storage part of its start-up:
 * RecordManager gets the context, then StoragePaths builds and creates the app directories.
 */
public class AudioTestApp extends ApiApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        RecordManager.init(this, getPackageName(), null);
        StoragePaths.initPaths(this);
    }
}
