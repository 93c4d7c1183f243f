/*
 * Coordinates recording on the phone with two device slots, indexed 0 and 1, through one shared
 * instance. init wires a RecordService, a phone-state callback, control and battery listeners on
 * SwissDeviceManager, a screen receiver and a repeating storage check. After that, device button
 * events, call events and low storage all lead either to switchRecording or to broadcasts for the
 * UI. Per-slot state such as connection, names, battery, the low-battery latch and the last sync
 * time is kept in two-element arrays. The flags upgrading, busy and privacyShowing decide whether
 * button presses are acted on. init must run before any callback fires, because those paths use
 * context and service.
 */
package com.solvifen.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.torbelio.cameraview.internal.CountDownLayout;
import com.torbelio.record.RecordManager;
import com.solvifen.peldetia.receiver.PhoneStateMonitor;
import com.solvifen.peldetia.views.AudioWave;
import com.solvifen.common.callback.StateListener;
import com.solvifen.audiosink.AudioSink;
import com.solvifen.util.DeviceUtil;
import com.solvifen.util.LogUtils;
import com.solvifen.util.TaskExecutor;
import com.solvifen.util.TimeUtils;
import com.solvifen.recording.RecordingController;
import com.solvifen.service.RecordService;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.core.listener.BatteryCallback;
import com.solvifen.swiss.listener.ControlListener;
import com.solvifen.swiss.listener.RecordParams;
import com.solvifen.swiss.core.util.Logger;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceManager implements PhoneStateMonitor.PhoneCallCallback, RecordParams {

    private static final String TAG = "m";
    private RecordService service;
    private Vibrator vibrator;
    private AudioSink currentFile;
    private boolean recording = false;
    private boolean privacyShowing = false;
    private Context context;
    private StateListener listener;
    /**
     * Refreshed from SwissDeviceManager for both slots on each accepted connection event; its
     * length of two bounds the pos checks in the getters.
     */
    private boolean[] connected = new boolean[2];
    /**
     * Starts at 100, so a slot that has not reported yet reads as full, the same value getBattery
     * returns for an out-of-range index.
     */
    private int[] batteries = new int[]{100, 100};
    private boolean upgrading = false;
    private boolean busy = false;
    /**
     * Latches per slot so the vibration and low-battery broadcast fire once per drop to 20 or
     * below; it is reset only when that slot disconnects.
     */
    private boolean[] batteryLow = new boolean[2];

    /**
     * Only index 0 is read or written; 0 means no sync has run yet, since elapsedRealtime counts
     * from boot.
     */
    private final long[] lastSyncTimes = new long[]{0L, 0L};
    /**
     * A no-argument Handler binds to the looper of the thread that first builds the singleton, so
     * every posted task runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * The holder class is initialised only on first access, and JVM class initialisation makes
     * that creation thread-safe.
     */
    public static DeviceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        static final DeviceManager INSTANCE = new DeviceManager();
    }

    private DeviceManager() {}

    /**
     * Static and written by the timer thread on every tick, so readers see the result of the
     * latest storage check.
     */
    public static boolean lowSpace;
    private String deviceName = "";
    private String[] deviceNames = new String[]{"", ""};

    public boolean isConnected(int pos) {
        if (pos >= connected.length) {
            return false;
        }
        return connected[pos];
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isPrivacyShowing() {
        return privacyShowing;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * When isAppInForeground returns true, an active recorder flag is only cleared. Otherwise a
     * service recording in START state is stopped, because switchRecording takes its stop branch
     * for any state other than STOP.
     */
    @Override
    public void onRinging() {
        boolean front = DeviceUtil.isAppInForeground(context);
        if (front) {
            LogUtils.info(TAG, "后台");
            if (RecordingController.getInstance().isRecording() || AbsRecorderManager.recording) {
                AbsRecorderManager.recording = false;
            } else {
                if (RecordService.State.START == RecordService.state) {
                    switchRecording();
                }
            }
        }
    }

    /**
     * Same handling as onRinging, applied when a call is answered or placed.
     */
    @Override
    public void onOffhook() {
        boolean front = DeviceUtil.isAppInForeground(context);
        if (front) {
            LogUtils.info(TAG, "后台");
            if (RecordingController.getInstance().isRecording() || AbsRecorderManager.recording) {
                AbsRecorderManager.recording = false;
            } else {
                if (RecordService.State.START == RecordService.state) {
                    switchRecording();
                }
            }
        }
    }

    /**
     * Nothing resumes after a call ends, so a recording stopped for the call stays stopped.
     */
    @Override
    public void onIdle() {
    }


    /**
     * Toggles service recording and does nothing before init has set service. currentFile is
     * cleared before start, so getCurrentFile returns null until the file callback set in init
     * reports the new file.
     */
    public void switchRecording() {
        if (service == null) return;
        if (RecordService.State.STOP == RecordService.state) {
            currentFile = null;
            recording = true;
            service.start();
        } else {
            service.stop(true);
            recording = false;
        }
    }

    /**
     * Keeps syncs at least 300000 ms apart. For example, if the last sync ran 120000 ms ago, the
     * task is delayed 180000 ms; if none has run or 300000 ms have passed, it starts after 500 ms.
     */
    public void startNtpSync() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastSyncTimes[0];
        if (lastSyncTimes[0] == 0L || elapsed >= 300000L) {
            handler.postDelayed(ntpSyncTask, 500L);
        } else {
            handler.postDelayed(ntpSyncTask, 300000L - elapsed);
        }
    }

    /**
     * Stamps the time before syncing, so startNtpSync measures from this run, then re-posts itself
     * every 300000 ms until stopNtpSync removes it.
     */
    private final Runnable ntpSyncTask = new Runnable() {
        @Override
        public void run() {
            Log.d("TAG", "------>ntp sync start...");
            lastSyncTimes[0] = SystemClock.elapsedRealtime();
            reattachListener(0, DeviceManager.this);
            reattachListener(1, DeviceManager.this);
            handler.postDelayed(this, 300000L);
        }
    };

    public void stopNtpSync() {
        handler.removeCallbacks(ntpSyncTask);
    }

    /**
     * Every broadcast sent here carries the current combined deviceName, not a per-slot name.
     */
    private void sendDeviceBroadcast(String action) {
        Intent mIntent = new Intent(action);
        mIntent.putExtra("device_name", deviceName);
        context.sendBroadcast(mIntent);
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    /**
     * Makes the low-space broadcast go out once per low period; it is cleared when free space
     * recovers.
     */
    boolean spaceNotified = false;

    private void startSpaceMonitor() {
        spaceNotified = false;
        // Runs on the Timer's own thread, first after 2 s and then every 20 s.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                long freeSize = new File(RecordManager.getStoragePath()).getUsableSpace();
                Logger.debug(TAG, "run: getUsableSpace === " + freeSize / 1024 / 1024 + " MB");
                // Loopback mode needs 300 MB free and other modes need 100 MB, and a running
                // service recording also needs 100 MB. For example, 200 MB free is low in loopback
                // mode but fine otherwise.
                if ((RecordingController.getInstance().isLoopback() && freeSize < 300 * 1024 * 1024) || (!RecordingController.getInstance().isLoopback() && freeSize < 100 * 1024 * 1024) || (RecordService.State.START == RecordService.state && freeSize < 100 * 1024 * 1024)) {
                    lowSpace = true;
                } else {
                    lowSpace = false;
                    spaceNotified = false;
                }

                if (lowSpace) {
                    if (RecordingController.getInstance().isRecording() || AbsRecorderManager.recording) {
                    }
                    // Posted to the handler so the toggle runs on the handler's thread rather than
                    // the Timer thread. It repeats on each low tick but acts only while the
                    // service is in START.
                    handler.post(() -> {
                        if (RecordService.State.START == RecordService.state) {
                            switchRecording();
                        }
                    });
                    if (!spaceNotified) {
                        spaceNotified = true;
                        context.sendBroadcast(new Intent("ACTION_USABLE_SPACE_PELDETIA"));
                    }
                }
            }
        }, 2000, 20 * 1000);
    }


    /**
     * Order matters: context is stored first because registerScreenReceiver and service.init use
     * it, and the file callback is set before service.init.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        vibrator = (Vibrator) this.context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        registerScreenReceiver();
        DeviceListener listener = new DeviceListener();
        BatteryListener batteryListener = new BatteryListener();
        service = new RecordService();
        service.setFileCallback(file -> {
            currentFile = file;
            LogUtils.info(TAG, "currentFileName = " + currentFile.getFileName());
        });
        PhoneStateMonitor.getInstance().setSecondaryCallback(this);
        service.init(this.context);
        SwissDeviceManager.getInstance().addControlListener(listener);
        SwissDeviceManager.getInstance().addBatteryCallback(batteryListener);
        startSpaceMonitor();
    }

    /**
     * A home press arrives as ACTION_CLOSE_SYSTEM_DIALOGS with the reason extra set to homekey.
     * Screen-off sends the same broadcast, and screen-on and user-present are ignored.
     */
    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    String reason = intent.getStringExtra("reason");
                    if ("homekey".equals(reason)) {
                        sendDeviceBroadcast("action_press_home_peldetia");
                    }
                    break;
                case Intent.ACTION_SCREEN_ON:
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    LogUtils.error(TAG, "锁屏");
                    sendDeviceBroadcast("action_press_home_peldetia");
                    break;
                case Intent.ACTION_USER_PRESENT:
                    break;
            }
        }
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        ScreenReceiver mReceiver = new ScreenReceiver();
        // Registered on the application context, so it stays registered for as long as that
        // context does.
        context.registerReceiver(mReceiver, filter);
    }

    public RecordService getService() {
        return service;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceNameAt(int pos) {
        if (pos >= deviceNames.length) {
            return "";
        }
        return deviceNames[pos];
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setPrivacyShowing(boolean privacyShowing) {
        this.privacyShowing = privacyShowing;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public AudioSink getCurrentFile() {
        return currentFile;
    }

    public int getBattery(int pos) {
        if (pos >= batteries.length) {
            return 100;
        }
        return batteries[pos];
    }

    public void setUpgrading(boolean upgrading) {
        this.upgrading = upgrading;
    }

    public void setService(RecordService service) {
        this.service = service;
    }

    private class DeviceListener implements ControlListener {
        @Override
        public void onNameFlagValue(String name, boolean isConnected, int pos) {
            // Both slots hold a SmartMikeSilver: disconnect the second one
            if (pos == 1 && isConnected) {
                if (SwissDeviceManager.getInstance().getDevice(0) != null && SwissDeviceManager.getInstance().getDevice(0).getName().equals("SmartMikeSilver") && SwissDeviceManager.getInstance().getDevice(1) != null && SwissDeviceManager.getInstance().getDevice(1).getName().equals("SmartMikeSilver")) {
                    SwissDeviceManager.getInstance().disconnect(pos);
                    return;
                }
            }

            // An event for a slot that was not connected and still is not is ignored, so no
            // broadcast or stop follows.
            if (!connected[pos] && !isConnected) {
                return;
            }
            // Both slots are re-read from the manager instead of trusting the event's arguments,
            // so a missed event is corrected here.
            for (int i = 0; i < connected.length; i++) {
                connected[i] = SwissDeviceManager.getInstance().isConnected(i);
                deviceNames[i] = SwissDeviceManager.getInstance().getDeviceName(i);
            }
            if (!isConnected) {
                batteryLow[pos] = false;
            }
            // The combined name is the shared name if both slots match. Otherwise the model name
            // checked on the next line wins if either slot has it, and slot 0's name is used in
            // any other case.
            if (SwissDeviceManager.getInstance().getDevice(0).getName().equals(SwissDeviceManager.getInstance().getDevice(1).getName())) {
                deviceName = SwissDeviceManager.getInstance().getDevice(0).getName();
            } else {
                if ((SwissDeviceManager.getInstance().getDevice(0).getName().equals("SmartMike+") || SwissDeviceManager.getInstance().getDevice(1).getName().equals("SmartMike+"))) {
                    deviceName = "SmartMike+";
                } else {
                    deviceName = SwissDeviceManager.getInstance().getDevice(0).getName();
                }
            }
            Intent mIntent = new Intent("action_modify_device_peldetia");
            mIntent.putExtra("device_name", deviceName);
            mIntent.putExtra("connect_state", isConnected);
            mIntent.putExtra("key_connect_pos", pos);
            context.sendBroadcast(mIntent);
            // An empty combined name or any disconnect stops a running service recording and
            // clears the recording flag.
            if (TextUtils.isEmpty(deviceName) || !isConnected) {
                if (RecordService.State.START == RecordService.state) {
                    recording = false;
                    service.stop(true);
                }
            }
        }

        /**
         * Updates only the name cache; no broadcast is sent until the next connection event.
         */
        @Override
        public void onNameValue(String value, int pos) {
            deviceNames[pos] = value;
        }

        /**
         * Status and level changes are both handled as a press of the device's record key.
         */
        @Override
        public void onStatusChanged(int status) {
            handleRecordKey();
        }

        @Override
        public void onLevelChanged(int value) {
            handleRecordKey();
        }

        /**
         * Tells the listener the device is ready unless an upgrade, busy state or privacy screen
         * is active.
         */
        @Override
        public void onCodeChanged(int value) {
            if (upgrading || busy || privacyShowing) {
                return;
            }
            if (listener != null) {
                listener.onReady();
            }
        }
    }

    private class BatteryListener implements BatteryCallback {
        @Override
        public void onBatteryUpdate(int value, int pos) {
            // Each reading is stored before the threshold check. For example, reading 18 for the
            // first time vibrates once with the pattern of 500 ms delay then 2000 ms on (-1 means
            // no repeat) and sends the low-battery intent; a later 15 sends the modify intent
            // because the latch is set.
            batteries[pos] = value;
            LogUtils.info(TAG, "deviceBattery[" + pos + "] = " + batteries[pos]);
            Logger.info(TAG, "deviceBattery[" + pos + "] = " + batteries[pos]);
            Intent batteryIntent;
            if (batteries[pos] <= 20 && !batteryLow[pos]) {
                Logger.info(TAG, "设备电池电量不足20%，电量低");
                batteryLow[pos] = true;
                long[] pattern = {500, 2000};
                vibrator.vibrate(pattern, -1);
                batteryIntent = new Intent("action_battery_low");
            } else {
                batteryIntent = new Intent("action_battery_modify_peldetia");
            }
            batteryIntent.putExtra("key_device_battery", value);
            batteryIntent.putExtra("key_connect_pos", pos);
            context.sendBroadcast(batteryIntent);
        }
    }

    /**
     * Checks run in order: active call, no device name, upgrade or busy, privacy screen, then a
     * 1100 ms throttle. Any of them returns before recording state changes.
     */
    private void handleRecordKey() {

        Logger.debug(TAG, "触发点击一键录音按钮");
        if (PhoneStateMonitor.inCall) {
            Logger.debug(TAG, "触发点击一键录音按钮  但是正在打电话");
            return;
        }
        if (TextUtils.isEmpty(deviceName)) {
            Logger.debug(TAG, "触发点击一键录音按钮  但是无设备连接");
            return;
        }

        if (upgrading || busy) {
            Logger.debug(TAG, "触发点击一键录音按钮  但是设备正在升级");
            return;
        }
        if (privacyShowing) {
            Logger.debug(TAG, "触发点击一键录音按钮  但是正在展示隐私协议");
            return;
        }
        if (TimeUtils.isThrottled(1100L)) {
            return;
        }
        boolean front = DeviceUtil.isAppInForeground(context);
        // In this branch an active recorder flag is stopped through RecordingController and the
        // countdown and wave animation flags are cleared. Otherwise a broadcast is sent and the
        // service recording is toggled.
        if (front) {
            Logger.info(TAG, "触发点击一键录音按钮 后台");
            LogUtils.error(TAG, "onRecord: " + AbsRecorderManager.recording);
            if (AbsRecorderManager.recording) {
                AbsRecorderManager.recording = false;
                CountDownLayout.isCounting = false;
                AudioWave.isAnimating = false;
                RecordingController.getInstance().stopRecording();
            } else {
                sendDeviceBroadcast("action_command_bulet_background");
                switchRecording();
            }
        } else {
            Logger.info(TAG, "触发点击一键录音按钮 前端");
            if (RecordService.State.START == RecordService.state) {
                // While the service is in START, the broadcast is delayed 500 ms on TaskExecutor;
                // in any other state it is sent at once.
                TaskExecutor.getInstance().schedule(() -> sendDeviceBroadcast("action_command_bulet_peldetia"), 500L);
            } else {
                sendDeviceBroadcast("action_command_bulet_peldetia");
            }
        }


    }

    /**
     * Acts only on a connected slot, syncing its time before passing the record parameters to the
     * manager.
     */
    public void reattachListener(int channel, RecordParams params) {
        if (connected[channel]) {
            SwissDeviceManager.getInstance().syncTime(channel);
            SwissDeviceManager.getInstance().setRecordParams(params);
        }
    }

    /**
     * Required by RecordParams and left empty, as is onDeviceStop, so device start and stop
     * reports cause no action here.
     */
    @Override
    public void onDeviceStart(int channel) {

    }

    @Override
    public void onDeviceStop(int channel) {

    }
}
