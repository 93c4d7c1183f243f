package com.torbelio.wifi.ws.serv;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.torbelio.wifi.ws.Constants;
import com.torbelio.wifi.ws.receiver.WSReceiver;

import java.io.File;
import java.io.IOException;

/**
 * The Wi-Fi transfer web service (action org.join.service.WS). Started by the application so it
 * stays alive; a screen binds it with the web root and the dirs it may serve (extras rootDir and
 * dirs), which starts the HTTP server on Constants.Config.PORT. Unbinding stops the server. Its
 * events go out as WSReceiver broadcasts inside this app.
 */
public class WebService extends Service {

    public static final String EXTRA_ROOT_DIR = "rootDir";
    public static final String EXTRA_DIRS = "dirs";

    /** The server could not listen on the port (taken, or no permission). */
    public static final int ERROR_START = 1;

    private final IBinder binder = new LocalBinder();
    private WebServer server;

    public class LocalBinder extends Binder {
        public WebService getService() {
            return WebService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        startServer(intent);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        startServer(intent);
    }

    /** True asks the system to call onRebind (and so restart the server) on the next bind. */
    @Override
    public boolean onUnbind(Intent intent) {
        stopServer();
        return true;
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    public boolean isRunning() {
        return server != null && server.isAlive();
    }

    private synchronized void startServer(Intent intent) {
        if (isRunning()) {
            return;
        }
        server = new WebServer(this, Constants.Config.HOST, Constants.Config.PORT,
                new File(intent.getStringExtra(EXTRA_ROOT_DIR)), intent.getStringArrayExtra(EXTRA_DIRS));
        try {
            server.start();
            sendBroadcast(new Intent(WSReceiver.ACTION_SERV_STARTED).setPackage(getPackageName()));
        } catch (IOException e) {
            server = null;
            sendBroadcast(new Intent(WSReceiver.ACTION_SERV_ERROR).setPackage(getPackageName())
                    .putExtra(WSReceiver.EXTRA_CODE, ERROR_START));
        }
    }

    private synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
            sendBroadcast(new Intent(WSReceiver.ACTION_SERV_STOPPED).setPackage(getPackageName()));
        }
    }

    void notifyUpdate(long current, long total, int speed) {
        sendBroadcast(new Intent(WSReceiver.ACTION_UPDATE).setPackage(getPackageName())
                .putExtra(WSReceiver.EXTRA_CURRENT, current)
                .putExtra(WSReceiver.EXTRA_TOTAL, total)
                .putExtra(WSReceiver.EXTRA_SPEED, speed));
    }

    void notifyUploaded(File file) {
        sendBroadcast(new Intent(WSReceiver.ACTION_UPLOADED).setPackage(getPackageName())
                .putExtra(WSReceiver.EXTRA_PATH, file.getPath()));
    }

    void notifyDeleted(File file, String repCode) {
        sendBroadcast(new Intent(WSReceiver.ACTION_DELETED).setPackage(getPackageName())
                .putExtra(WSReceiver.EXTRA_PATH, file.getPath())
                .putExtra(WSReceiver.EXTRA_REP_CODE, repCode));
    }
}
