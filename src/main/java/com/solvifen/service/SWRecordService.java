/*
 * Runs as a started Android service that cannot be bound. From Android O on, onCreate creates a
 * notification channel of importance NONE and moves the service to the foreground with an ongoing
 * notification. startMyself relaunches the service half a second later and is called from
 * onLowMemory. stopMyself removes the notification and stops the service and is called from
 * onTaskRemoved. A static check on device serial numbers uses none of the service's state.
 */
package com.solvifen.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.solvifen.swiss.core.util.Logger;
import com.torbelio.mike.R;

public class SWRecordService extends Service {

    private static final String TAG = "SWRecordService";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null lets clients start the service but never bind to it.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundNotification() {
        String channelId = "com.torbelio.mike";
        NotificationChannel chan = new NotificationChannel(channelId, " ", NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        chan.setShowBadge(false);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        // A foreground notification needs a small icon, or startForeground is refused.
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.icon_mike_100)
                .setContentTitle((CharSequence) "App is running in background")
                .setPriority(1)
                .setCategory("service")
                .build();
        // On Android O and later a service launched with startForegroundService must call
        // startForeground within the system's time limit, which onCreate does through this method;
        // 2 is the notification id.
        startForeground(2, notification);
    }

    public void startMyself() {
        Logger.log(TAG,"SWRecordService startMyself");
        // The no-argument Handler uses the main looper the service runs on. On O and later the
        // relaunch goes through startForegroundService, which onCreate answers with
        // startForeground.
        new Handler().postDelayed(() -> {
            Intent localIntent = new Intent(SWRecordService.this, SWRecordService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(localIntent);
            } else {
                startService(localIntent);
            }
        }, 500);
    }

    public void stopMyself() {
        Logger.log(TAG,"SWRecordService stopMyself");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true also removes the foreground notification before the service stops itself.
            stopForeground(true);
            stopSelf();
        } else {
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG,"SWRecordService onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG,"SWRecordService onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.log(TAG,"SWRecordService onLowMemory");
        startMyself();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG,"onStartCommand");
        // Asks the system to recreate the service after it is killed, without promising another
        // onStartCommand call.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.log(TAG,"SWRecordService onTaskRemoved");
        stopMyself();
    }

    /**
     * Null, empty or shorter than six characters fails; otherwise the fifth and sixth characters
     * must be neither 00 nor CF in any letter case. For example ABCD12 passes, while abcdcf9 fails
     * because its pair is cf.
     */
    public static boolean isValidSerial(String serial) {
        return !TextUtils.isEmpty(serial) && serial.length() >= 6 &&
                !serial.substring(4, 6).equalsIgnoreCase("00") &&
                !serial.substring(4, 6).equalsIgnoreCase("CF");
    }

    /**
     * Whether a connected mic (by the name it reports) takes the serial-number check.
     */
    public static boolean isSupportedDevice(String deviceName) {
        return isValidSerial(deviceName);
    }
}
