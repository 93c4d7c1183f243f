package com.torbelio.wifi.ws.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.wifi.ws.serv.WebService;

/**
 * A screen that runs the Wi-Fi web service while bound to it: binding starts the server on the
 * given root and dirs, unbinding (or leaving the screen) stops it.
 */
public abstract class WebServActivity extends BaseActivity {

    /** Set while bound; null before the connection is made and after unbinding. */
    protected WebService webService;

    private boolean isBound = false;

    private final ServiceConnection servConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            webService = ((WebService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            webService = null;
        }
    };

    /**
     * rootDir is the web root the URL paths start from; only allowedDirs below it are served. While
     * bound, a further call changes nothing (the running server, and its uploads, go on).
     */
    protected void doBindService(String rootDir, String[] allowedDirs) {
        if (isBound) {
            return;
        }
        Intent intent = new Intent(this, WebService.class);
        intent.putExtra(WebService.EXTRA_ROOT_DIR, rootDir);
        intent.putExtra(WebService.EXTRA_DIRS, allowedDirs);
        isBound = bindService(intent, servConnection, Context.BIND_AUTO_CREATE);
    }

    protected void doUnbindService() {
        if (isBound) {
            unbindService(servConnection);
            isBound = false;
            webService = null;
        }
    }

    @Override
    protected void onDestroy() {
        doUnbindService();
        super.onDestroy();
    }
}
