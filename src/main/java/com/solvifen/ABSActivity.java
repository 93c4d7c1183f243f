/*
 * A base activity that turns app broadcasts about the device, battery, storage and recording into
 * callbacks that subclasses implement or override. onCreate registers one non-exported receiver
 * for nine actions, and onDestroy unregisters it, so the receiver lives only as long as the
 * activity. The deviceName field is first read from DeviceManager, then overwritten by command and
 * device-change broadcasts. On each resume, the activity asks SwissDeviceManager to connect when
 * no device name is known but a headset is connected. It also schedules a jump to the recording
 * screen when RecordService is started and DeviceManager still flags a recording.
 */
package com.solvifen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.torbelio.record.R;
import com.solvifen.AppConstants.ActionNames;
import com.solvifen.AppConstants.IntentKeys;
import com.solvifen.util.BluetoothUtils;
import com.solvifen.util.DeviceUtil;
import com.solvifen.util.LogUtils;
import com.solvifen.util.TaskExecutor;
import com.solvifen.device.DeviceManager;
import com.solvifen.service.RecordService;
import com.solvifen.swiss.core.SwissDeviceManager;

public abstract class ABSActivity extends FragmentActivity {

    /**
     * Log tag; onCreate replaces this default with the subclass's local class name, so log lines
     * name the concrete screen.
     */
    private String TAG = "ABSActivity";

    public abstract void initView();

    public abstract void initData();

    private CommandReceiver commandBroadCast;

    /**
     * Read from DeviceManager in onCreate, then replaced by the KEY_DEVICE_NAME extra of
     * ACTION_COMMAND_BULET and ACTION_MODIFY_DEVICE broadcasts, which gives null when that extra
     * is absent.
     */
    public String deviceName = "";

    /**
     * Points at this activity so the inner receiver can run the top-activity check and onResume
     * can read the component class name.
     */
    public ABSActivity mAbsActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAbsActivity = this;
        TAG = getLocalClassName();
        deviceName = DeviceManager.getInstance().getDeviceName();
        commandBroadCast = new CommandReceiver();
        // Only actions added to this filter reach CommandReceiver; a branch in onReceive whose
        // action is left out here would never run.
        IntentFilter filter = new IntentFilter();

        filter.addAction(ActionNames.ACTION_COMMAND_BULET);
        filter.addAction(ActionNames.ACTION_COMMAND_BULET_BACKGROUND);
        filter.addAction(ActionNames.ACTION_MODIFY_DEVICE);
        filter.addAction(ActionNames.ACTION_DEVICE_AREA_NOT_MATCHED);
        filter.addAction(ActionNames.ACTION_DEVICE_SN_GET);
        filter.addAction(ActionNames.ACTION_PRESS_HOME);
        filter.addAction(ActionNames.ACTION_BATTERY_MODIFY);
        filter.addAction(ActionNames.ACTION_BATTERY_LOW);
        filter.addAction(ActionNames.ACTION_USABLE_SPACE);
        // RECEIVER_NOT_EXPORTED means broadcasts sent by other apps are not delivered to this
        // receiver.
        registerReceiver(commandBroadCast, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver is released together with the
        // activity.
        if (commandBroadCast != null) {
            unregisterReceiver(commandBroadCast);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onBackCode();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key presses are consumed and routed to onBackCode; returning true stops the default
        // key handling from also acting on them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackCode();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both back paths end here; a subclass that overrides this changes what back does on its
     * screen.
     */
    public void onBackCode() {
        ABSActivity.this.finish();
    }

    /**
     * Reached from the receiver only while this activity is on top, so only the visible screen
     * opens the recording screen, with auto-record on.
     */
    public void onBlueRecord() {
        LogUtils.error(TAG, "onBlueRecord");
        jumpToRecordActivity(true);
    }

    public void onHomeBack() {
        LogUtils.error(TAG, "onHomeBack");
    }

    public void onBackgroundRecord() {

    }

    /**
     * autoRecord is true when a command broadcast triggers the jump and false when onResume
     * restores a recording already in progress.
     */
    public abstract void jumpToRecordActivity(boolean autoRecord);

    /**
     * Receives the full class name from getComponentName; returning true tells onResume that this
     * screen already is the recording screen, so no jump is scheduled.
     */
    public abstract boolean isRecordAudio(String className);


    /**
     * batteryInfo comes from the KEY_CONNECT_POS extra and is 0 when that extra is absent.
     */
    public abstract void onDeviceModify(String deviceName, boolean connectState, int batteryInfo);

    public abstract void onLowBattery(String message);

    /**
     * battery is 100 and connect is 0 when the sender leaves out the extras.
     */
    public abstract void onBatteryValue(int battery, int connect);

    public abstract void onLackStorage();

    /**
     * Does nothing by default; the receiver passes the KEY_AUTH_ENABLE extra (false if absent) as
     * the second argument and KEY_CONNECT_POS (0 if absent) as the third.
     */
    public void onDeviceGet(String deviceCode, boolean connectState, int batteryInfo) {

    }

    public void onDeviceNotMatch() {

    }

    /**
     * Matches the action through an if-else chain; each branch reads its extras with defaults and
     * calls one or two hooks, and any other action is ignored.
     */
    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionNames.ACTION_COMMAND_BULET.equals(action)) {
                deviceName = intent.getStringExtra(IntentKeys.KEY_DEVICE_NAME);
                if (DeviceUtil.isTopActivity(mAbsActivity)) {
                    onBlueRecord();
                }
            } else if (ActionNames.ACTION_COMMAND_BULET_BACKGROUND.equals(action)) {
                onBackgroundRecord();
            } else if (ActionNames.ACTION_MODIFY_DEVICE.equals(action)) {
                deviceName = intent.getStringExtra(IntentKeys.KEY_DEVICE_NAME);
                boolean connectState = intent.getBooleanExtra(IntentKeys.KEY_CONNECT_STATE, false);
                int batteryInfo = intent.getIntExtra(IntentKeys.KEY_CONNECT_POS, 0);
                onDeviceModify(deviceName, connectState, batteryInfo);
            } else if (ActionNames.ACTION_PRESS_HOME.equals(action)) {
                onHomeBack();
            } else if (ActionNames.ACTION_BATTERY_LOW.equals(action)) {
                // A low-battery broadcast first shows the localized tip through onLowBattery, then
                // reports the level exactly as ACTION_BATTERY_MODIFY does.
                int battery = intent.getIntExtra(IntentKeys.KEY_DEVICE_BATTERY, 100);
                int connect = intent.getIntExtra(IntentKeys.KEY_CONNECT_POS, 0);
                onLowBattery(getString(R.string.str_tip_battary));
                onBatteryValue(battery, connect);
            } else if (ActionNames.ACTION_BATTERY_MODIFY.equals(action)) {
                int battery = intent.getIntExtra(IntentKeys.KEY_DEVICE_BATTERY, 100);
                int connect = intent.getIntExtra(IntentKeys.KEY_CONNECT_POS, 0);
                onBatteryValue(battery, connect);
            } else if (ActionNames.ACTION_USABLE_SPACE.equals(action)) {
                onLackStorage();
            } else if (ActionNames.ACTION_DEVICE_AREA_NOT_MATCHED.equals(action)) {
                onDeviceNotMatch();
            } else if (ActionNames.ACTION_DEVICE_SN_GET.equals(action)) {
                String deviceCode = intent.getStringExtra(IntentKeys.KEY_DEVICE_SN);
                int batteryInfo = intent.getIntExtra(IntentKeys.KEY_CONNECT_POS, 0);
                boolean authEnable = intent.getBooleanExtra(IntentKeys.KEY_AUTH_ENABLE, false);
                onDeviceGet(deviceCode, authEnable, batteryInfo);
            }
        }
    }

    @Override
    protected void onResume() {
        // Runs two independent checks on every resume: it reconnects when no device is known, then
        // it restores the recording screen.
        super.onResume();
        LogUtils.info(TAG, "onResume");
        // A connection is only requested when DeviceManager reports an empty name and a Bluetooth
        // headset is connected.
        if ("".equals(DeviceManager.getInstance().getDeviceName())) {
            if (BluetoothUtils.isHeadsetConnected()) {
                SwissDeviceManager.getInstance().connect();
            }
        }
        //检查录音服务是否已开始
        if (RecordService.State.START == RecordService.state) {
            // Without the pending flag, the current screen stays as it is. The flag is cleared
            // before the screen check, so at most one jump follows each flagged recording. The 200
            // ms delay puts the jump after this resume completes.
            if (!DeviceManager.getInstance().isRecording()) {
                return;
            }
            // 清除录音标志位
            DeviceManager.getInstance().setRecording(false);
            //判断是不是录音界面
            if (isRecordAudio(mAbsActivity.getComponentName().getClassName())) {
                // Returning here keeps the recording screen from opening another copy of itself.
                return;
            }
            //跳转录音界面
             TaskExecutor.getInstance().schedule(() ->
                    jumpToRecordActivity(false), 200L);
        }
    }
}
