/*
 * A background service that owns the floating teleprompter window and drives it through
 * broadcasts. onCreate may write a default script file, registers one receiver for nine actions
 * and, from Android O, enters the foreground with a notification. The window is built only by the
 * open/close toggle action, and every other action is ignored until it exists. Destroying the
 * service or low memory schedules a new start 500 ms later, while removing the app's task tears
 * down the window and receiver.
 */
package com.torbelio.tele;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.example.flac.SubtitleWriter;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.mike.R;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.swiss.core.util.Logger;

import java.io.File;

/**
 * 手机提词器APP后台执行的service
 * 管理TeleprompterWindow
 */
public class TeleprompterService extends Service {
    public static final String TAG = TeleprompterService.class.getSimpleName();
    public static final String SERVICE_NAME = "com.torbelio.tele.TeleprompterService";
    /**
     * Set to the service itself in onCreate; used for tracking calls, strings and the restart
     * intent.
     */
    private Context appContext;
    /**
     * LineEditingActivity sends ACTION_VIEW_REFRESH after each save.
     */
    public static final String ACTION_TELEPROMPTER_OPEN_CLOSE = "SmartMike_teleprompter_show_and_hide";
    public static final String ACTION_TELEPROMPTER_SHOW = "SmartMike_teleprompter_show";
    public static final String ACTION_TELEPROMPTER_HIDE = "SmartMike_teleprompter_hide";
    public static final String ACTION_TELEPROMPTER_ASH = "SmartMike_transparency_list_ash";
    public static final String ACTION_RECORDER_PLAY = "SmartMike_Record_play";
    public static final String ACTION_RECORDER_PAUSE = "SmartMike_Record_pause";
    public static final String ACTION_VIEW_REFRESH = "SmartMike_view_refresh";
    public static final String ACTION_SETTING_OR_LIST_HIDE = "SmartMike_teleprompter_set_or_list_hide";
    public static final String ACTION_CHANGE_HORIZONTAL_VERTICAL = "SmartMike_switch_h_and_v";
    /**
     * Created on the first open/close toggle and set back to null by shutdownSelf and onDestroy.
     */
    private TeleprompterWindow teleprompter;
    private ActionReceiver receiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may re-create the service after killing it, without a guarantee that
        // onStartCommand runs again.
        return START_STICKY_COMPATIBILITY;
    }

    //注册广播
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        // 提示器显示和隐藏切换
        filter.addAction(ACTION_TELEPROMPTER_OPEN_CLOSE);
        // 提词器显示
        filter.addAction(ACTION_TELEPROMPTER_SHOW);
        // 提词器收回
        filter.addAction(ACTION_TELEPROMPTER_HIDE);
        // 收回设置或稿件列表
        filter.addAction(ACTION_SETTING_OR_LIST_HIDE);
        // view刷新
        filter.addAction(ACTION_VIEW_REFRESH);
        // 弹窗背景透明
        filter.addAction(ACTION_TELEPROMPTER_ASH);
        // 录音播放
        filter.addAction(ACTION_RECORDER_PLAY);
        // 录音暂停
        filter.addAction(ACTION_RECORDER_PAUSE);
        // 切换横竖屏
        filter.addAction(ACTION_CHANGE_HORIZONTAL_VERTICAL);
        // Reused if it already exists, so one object handles all nine actions.
        if (receiver == null) {
            receiver = new ActionReceiver();
        }
        // Called only from onCreate, so the receiver is registered once per service instance.
        // From Android 14 (targetSdk 34) a runtime receiver must say whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The toggle is the only action that creates the window, so it must arrive before any
            // other action can take effect.
            if (intent.getAction().equals(ACTION_TELEPROMPTER_OPEN_CLOSE)) {
                if (teleprompter == null) {
                    teleprompter = new TeleprompterWindow(TeleprompterService.this);
                }
                if (teleprompter.isShowing()) {
                    teleprompter.hide(true);
                    //提示器收回
                    EventTracker.trackTeleIconClose(appContext);
                } else {
                    teleprompter.show();
                    //提示器弹出
                    EventTracker.trackTeleIconOpen(appContext);
                }
                return;
            }

            if (teleprompter == null) {
                return;
            }

            switch (intent.getAction()) {
                case ACTION_TELEPROMPTER_SHOW:
                    // Showing is requested only from the hidden state; otherwise this action does
                    // nothing.
                    if (teleprompter.isHidden()) {
                        teleprompter.show();
                    }
                    break;
                case ACTION_TELEPROMPTER_HIDE:
                    teleprompter.hide(false);
                    break;
                case ACTION_SETTING_OR_LIST_HIDE:
                    teleprompter.hideSettingsOrList();
                    break;
                case ACTION_VIEW_REFRESH:
                    teleprompter.refreshView();
                    break;
                //背景变灰
                case ACTION_TELEPROMPTER_ASH:
                    teleprompter.setAshBackground(true);
                    break;
                // Starting a recording greys the background and, if the window is open, calls
                // resetScroll before startAutoScroll.
                case ACTION_RECORDER_PLAY:
                    teleprompter.setAshBackground(true);
                    if (teleprompter.isShowing()) {
                        teleprompter.resetScroll();
                        teleprompter.startAutoScroll();
                        // 开始录音，启动内置提词器的情况下，自动滚动稿件
                        EventTracker.trackTeleVideoPlay(appContext);
                    }
                    break;
                case ACTION_RECORDER_PAUSE:
                    teleprompter.setAshBackground(false);
                    break;
                //切换横竖屏
                case ACTION_CHANGE_HORIZONTAL_VERTICAL:
                    teleprompter.switchOrientation();
                    break;
                default:
                    break;
            }
        }
    }

    // 提词器重新启动自己
    public void restartSelf() {
        Logger.log(TAG, "TeleprompterService startMyself");
        // The restart is posted 500 ms later on the calling thread's looper. On O and later, a
        // service started with startForegroundService must call startForeground soon after, which
        // onCreate does.
        new Handler().postDelayed(() -> {
            Intent intent2 = new Intent(appContext, TeleprompterService.class);
            //高版本用startForegroundService启动服务
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(intent2);
            } else {
                startService(intent2);
            }
        }, 500);
    }

    // 关闭手机提词器服务
    public void shutdownSelf() {
        Logger.log(TAG, "TeleprompterService stopMyself");
        // stopForeground(true) also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        // The receiver is unregistered here only when a window exists; otherwise it stays
        // registered until onDestroy, whose null checks keep it from being unregistered twice.
        // This method does not stop the service itself.
        if (teleprompter != null) {
            teleprompter.destroy();
            teleprompter = null;
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (teleprompter != null) {
            teleprompter.destroy();
            teleprompter = null;
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        // Each destroy schedules a fresh start, so the service comes back as long as the process
        // survives the 500 ms delay.
        restartSelf();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Sends the same start request while the service is still running.
        restartSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app from recent tasks closes the window and receiver without calling
        // stopSelf.
        shutdownSelf();
    }

    @Override
    public void onCreate() {
       super.onCreate();
        appContext = this;
        // appContext must already be set here, since createDefaultFile reads its strings through
        // it.
        if (TelePromptPrefs.isCreateFile()) {
            createDefaultFile();
        }
        registerActionReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    // Same channel as SWRecordService; notification id 3, beside its 2.
    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundNotification() {
        String channelId = "com.torbelio.mike";
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Importance NONE keeps the required foreground notification out of the notification
        // shade.
        manager.createNotificationChannel(new NotificationChannel(channelId, " ", NotificationManager.IMPORTANCE_NONE));
        startForeground(3, new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.icon_mike_100)
                .build());
    }

    // 创建默认的稿件文件并记录其路径
    public void createDefaultFile() {
        String stringPath = StoragePaths.linesDir + appContext.getString(R.string.default_name) + ".txt";
        String content = appContext.getString(R.string.default_lines);
        File newFile = new File(stringPath);
        // An existing file is left untouched and the stored path is not changed; only a new file
        // gets the default text and becomes the current script.
        if (!newFile.exists()) {
            MediaFileUtils.tryCreateEmptyFile(newFile);
            SubtitleWriter.writeText(stringPath, content);
            TelePromptPrefs.setPath(stringPath);
        }
    }
}
