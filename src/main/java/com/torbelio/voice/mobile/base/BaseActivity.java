/*
 * Base screen that connects every screen to the two-channel microphone device. On create it
 * installs listeners on the shared device manager that write headset and mic state per channel
 * into static arrays and forward events to one optional static listener, then replays serials
 * already known. Serials go through snCheck, which either opens the auth screen under request 1354
 * when the stored getMcc value is empty, or checks the serial's area and stores the outcome.
 * onActivityResult for 1354 rechecks both channels or disconnects them. Resume and pause lift and
 * set suspension on both channels, and onDeviceModify reconfigures recording 500 ms after a
 * change.
 */
package com.torbelio.voice.mobile.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.solvifen.media.audio.player.AudioPlayerManager;
import app.stats.agent.Analytics;

import com.torbelio.library.utils.AppNetUtil;
import com.torbelio.library.utils.AuthUtil;
import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.library.utils.StatusBarUtils;
import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.net.BaseCallback;
import com.torbelio.voice.mobile.ui.ActDeviceAuth;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.torbelio.voice.mobile.widget.TitleBar;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.torbelio.voice.recording.PermissionUtil;
import com.torbelio.voice.recording.PreferenceUtils;
import com.solvifen.ABSActivity;
import com.solvifen.util.DateUtils;
import com.solvifen.util.DeviceUtil;
import com.solvifen.util.LogUtils;
import com.solvifen.util.TaskExecutor;
import com.solvifen.device.AudioFocusHelper;
import com.solvifen.recording.RecordingController;
import com.solvifen.service.SWRecordService;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.listener.FlagListener;

public abstract class BaseActivity extends ABSActivity {
    /**
     * Per-channel headset state for channels 0 and 1, shared by every screen; set by the jack
     * listener's onEnabledChanged and cleared in onDeviceModify when a channel is no longer
     * connected.
     */
    public static boolean[] hasHeadset = new boolean[2];
    /**
     * Per-channel last value from onMuteChanged; that handler reads the old value before
     * overwriting it, and onDeviceModify passes both entries to RecordingController.
     */
    public static boolean[] isMicActive = new boolean[2];
    /**
     * Last value from the devocal listener for whichever channel reported last; the channel itself
     * is ignored.
     */
    public static boolean isDevocalOpen;
    /**
     * Single forward target for jack events from every screen; the setter replaces it and null
     * stops forwarding.
     */
    private static FlagListener onJackStatusListener;
    /**
     * Created on the first showKsongDialog call and reused afterwards, since it is static across
     * screens.
     */
    static CommonDialog ksongDialog;
    private static final String AUTO_RECORD_TAG = "com.torbelio.voice.mobile.ui.RecordActivity";
    public String TAG = "BaseActivity";
    public BaseActivity mActivity;
    public View contentView;
    private View titleView;
    private TitleBar titleBar;
    protected AudioFocusHelper audioFocusManager;
    /**
     * Set by snCheck when it opens the auth screen and cleared when result 1354 arrives, so
     * serials arriving while that screen is pending don't open it again.
     */
    boolean intentToAuth = false;

    public static void setOnJackStatusListener(
            FlagListener onJackStatusListener1) {
        onJackStatusListener = onJackStatusListener1;
    }

    void disconnect(int channel) {
        SwissDeviceManager.getInstance().disconnect(channel);
    }

    /**
     * Builds the TitleBar on the first call from the first child of the content view and returns
     * the same one afterwards; needs onCreate to have set mActivity and the layout to be in place.
     */
    public TitleBar getTitleBar() {
        if (titleView == null) {
            titleView = getTitleView();
            titleBar = new TitleBar(mActivity, titleView);
        }

        return titleBar;
    }

    @Override
    public void initData() {
    }

    /**
     * The first child of android.R.id.content is the root of the layout given to setContentView;
     * contentView is looked up once and cached.
     */
    protected View getTitleView() {
        if (contentView == null)
            contentView = findViewById(android.R.id.content);
        return ((ViewGroup) contentView).getChildAt(0);
    }

    @Override
    public boolean isRecordAudio(String tag) {
        return AUTO_RECORD_TAG.equals(tag);
    }

    @Override
    public void jumpToRecordActivity(boolean isFromDevice) {
        // Pauses the shared player first so playback does not carry into the recording screen;
        // isFromDevice travels as the auto_record extra.
        AudioPlayerManager.getInstance().pause();

        Intent intent = new Intent(mActivity, RecordActivity.class);
        intent.putExtra("auto_record", isFromDevice);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1354 is the request code both auth launches in this class use.
        if (requestCode == 1354) {
            // Cleared before the snCheck calls below, so they can open the auth screen again if
            // the stored getMcc value is still empty.
            intentToAuth = false;

            if (resultCode == Activity.RESULT_OK) {
                // Refreshes the country code on the executor thread, then rechecks each channel
                // whose device name passes isValidSerial.
                TaskExecutor.getInstance().execute(() -> AuthUtil.ensureCountryCode(mActivity));

                if (SWRecordService.isValidSerial(SwissDeviceManager.getInstance().getDeviceName(0)))
                    snCheck(SwissDeviceManager.getInstance().getDeviceName(0), 0);
                if (SWRecordService.isValidSerial(SwissDeviceManager.getInstance().getDeviceName(1)))
                    snCheck(SwissDeviceManager.getInstance().getDeviceName(1), 1);
            } else {
                // Any result other than RESULT_OK drops both channels, but only when some channel
                // is connected.
                if (SwissDeviceManager.getInstance().isConnected()) {
                    disconnect(0);
                    disconnect(1);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate directly: everything below and every later callback uses
        // mActivity.
        mActivity = (BaseActivity) mAbsActivity;
        StatusBarUtils.setTranslucentStatus(this);
        StatusBarUtils.setStatusBarDarkMode(this, true);
        TAG = mActivity.getLocalClassName();
        // Each created screen installs these listeners on the shared manager; the state they write
        // is static, so it outlives the screen.
        SwissDeviceManager.getInstance().setDevocalListener((isEnabled, channel) -> isDevocalOpen = isEnabled);

        SwissDeviceManager.getInstance().setJackListener(new FlagListener() {

            @Override
            public void onEnabledChanged(boolean isUse, int channel) {
                // channel indexes two-entry arrays, so only 0 and 1 are accepted; any other value
                // throws ArrayIndexOutOfBoundsException.
                hasHeadset[channel] = isUse;
                if (onJackStatusListener != null)
                    onJackStatusListener.onEnabledChanged(isUse, channel);
            }

            @Override
            public void onMuteChanged(boolean isConnectted, int channel) {
                // Uses the previous value before the assignment below replaces it. Traced:
                // previous true gives status !isConnectted; previous false and now true gives
                // false; previous false and now false leaves status unchanged. So becoming
                // connected always sets false, and active to inactive sets true.
                if (isMicActive[channel])
                    ParamterUtils.setMikeStatus(!isConnectted, channel);
                else if (isConnectted)
                    ParamterUtils.setMikeStatus(false, channel);

                isMicActive[channel] = isConnectted;
                ParamterUtils.setHeadsetOpen(isConnectted, channel);
                if (onJackStatusListener != null)
                    onJackStatusListener.onMuteChanged(isConnectted, channel);
            }
        });

        if (audioFocusManager == null) {
            audioFocusManager = new AudioFocusHelper();
        }

        AuthUtil.checkSerial(mActivity, new BaseCallback());
        // A mic that linked before this screen's receiver existed told its serial to no screen.
        for (int channel = 0; channel < 2; channel++) {
            // Replays with isOri true, so each non-empty serial goes through snCheck.
            String serial = SwissDeviceManager.getInstance().getSn(channel);
            if (!TextUtils.isEmpty(serial))
                onDeviceGet(serial, true, channel);
        }
    }

    @Override
    public void onDeviceGet(String serial, boolean isOri, int channel) {
        super.onDeviceGet(serial, isOri, channel);
        // While this flag is stored, the extra auth is deleted, the auth screen opens in reauth
        // mode under request 1354, and snCheck is skipped for this serial.
        if (PreferenceUtils.getDefaultBoolean("key_check_serial_error", false)) {
            AuthUtil.deleteExtraAuth(mActivity);
            LogUtils.error(TAG, "onDeviceGet: " + mActivity);
            Intent intent = new Intent(mActivity, ActDeviceAuth.class);
            intent.putExtra("key_basic", "reauth");
            startActivityForResult(intent, 1354);
            return;
        }

        // Only original serials are area-checked here.
        if (isOri) {
            snCheck(serial, channel);
        }
    }

    @Override
    public void onDeviceModify(String serial, boolean isOri, int channel) {
        LogUtils.info(TAG, "onDeviceModify deviceName = " + serial);

        // On a non-original change, each channel that is no longer connected gets its headset and
        // mic state reset, so stale values don't reach RecordingController below.
        if (!isOri) {
            if (!SwissDeviceManager.getInstance().isChannelConnected(0)) {
                isMicActive[0] = false;
                hasHeadset[0] = false;
            }
            if (!SwissDeviceManager.getInstance().isChannelConnected(1)) {
                isMicActive[1] = false;
                hasHeadset[1] = false;
            }
        }

        // When a connected device changes while the app is in the background, where onPause left
        // both channels suspended, the suspension is lifted again.
        if (SwissDeviceManager.getInstance().isConnected() && !DeviceUtil.isAppInForeground(mActivity)) {
            SwissDeviceManager.getInstance().setSuspended(false, 0);
            SwissDeviceManager.getInstance().setSuspended(false, 1);
        }

        // Record-mode parameters are set only for an original, non-empty serial, on the reporting
        // channel.
        if (isOri && !TextUtils.isEmpty(serial)) {
            ParamterUtils.setRecordModeParamter(channel);
        }

        // new Handler() binds to the calling thread's looper; the flags are read when the task
        // runs after 500 ms, not when it is posted, so changes in between are included.
        new Handler().postDelayed(
                () -> {
                    RecordingController.getInstance().configure(
                            serial,
                            ParamterUtils.isMikeOpen(0),
                            ParamterUtils.isMikeOpen(1),
                            ParamterUtils.isHeadsetOpen(0),
                            ParamterUtils.isHeadsetOpen(1),
                            ParamterUtils.isPhoneOpen(),
                            isMicActive[0],
                            isMicActive[1],
                            !isOri);
                },
                500L);
    }

    @Override
    public void onDeviceNotMatch() {
        super.onDeviceNotMatch();
        CommonDialog.showBottomDialog(mActivity, getString(R.string.str_device_not_match), false, null, null, false);
    }

    @Override
    public void onLackStorage() {
    }

    @Override
    public void onLowBattery(String power) {
        // Only the top screen shows the warning, so stacked screens don't each pop one; the power
        // text is the dialog message.
        if (DeviceUtil.isTopActivity(mActivity))
            CommonDialog.showBottomDialog(mActivity, power, false, view -> {
            }, null, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
        // Every screen suspends both channels when paused; since the next screen's onResume runs
        // after this onPause, moving between screens leaves them unsuspended and leaving the app
        // leaves them suspended.
        SwissDeviceManager.getInstance().setSuspended(true, 0);
        SwissDeviceManager.getInstance().setSuspended(true, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.error("onRequestPermissionsResult");
        // Acts on 1356 only when all required permissions are granted; the country code lookup and
        // save run on the executor.
        if (requestCode == 1356 && PermissionUtil.hasPermissions(mActivity, PermissionUtil.REQUIRED_PERMISSIONS))
            TaskExecutor.getInstance().execute(() -> AuthUtil.updateLocalAuth(
                    mActivity,
                    "countryCode",
                    new String[]{AppNetUtil.getCountryCode(mActivity)}));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.onResume(this);
        SwissDeviceManager.getInstance().setSuspended(false, 0);
        SwissDeviceManager.getInstance().setSuspended(false, 1);
    }

    void showKsongDialog() {

        // One static dialog serves all screens; later calls just show it again.
        if (ksongDialog == null) {
            ksongDialog = CommonDialog.showBottomDialog(mActivity, getString(R.string.str_area_not_match), false, null, null, false);
        }
        ksongDialog.show();
    }

    /**
     * Outcomes traced: empty serial does nothing; empty getMcc opens the auth screen once; an area
     * match stores "0" for the serial; a mismatch with no network stores nothing; a mismatch
     * online fetches the serial's info and stores "0" or "1" in the callback.
     */
    void snCheck(String deviceSerial, int channel) {
        if (TextUtils.isEmpty(deviceSerial)) return;

        if (TextUtils.isEmpty(AuthUtil.loadLocalAuth(mActivity).getMcc())) {
            LogUtils.error(TAG, "snCheck: intentToAuth === " + intentToAuth);
            if (!intentToAuth) {
                intentToAuth = true;

                LogUtils.error(TAG, "snCheck: " + mActivity);
                startActivityForResult(new Intent(mActivity, ActDeviceAuth.class), 1354);
            }
        } else {
            // Runs on the executor, so the area check below uses whatever is stored at this
            // moment.
            TaskExecutor.getInstance().execute(() -> AuthUtil.ensureCountryCode(mActivity));

            if (!AuthUtil.isSnMatchArea(mActivity, deviceSerial)) {
                if (AppNetUtil.isNetworkAvailable(mActivity)) {
                    AuthUtil.fetchSnInfo(deviceSerial, new BaseCallback() {
                        @Override
                        public void onSuccess(Object obj, int iMethod) {
                            super.onSuccess(obj, iMethod);

                            // A non-zero method id, a missing response or an empty desc all store
                            // "1"; a non-empty desc is saved under "sn" first, then isSnMatchArea
                            // is asked again and decides between "1" and "0".
                            if (iMethod == 0 && AuthUtil.snResponseBean != null && AuthUtil.snResponseBean.getResultBean() != null) {
                                if (TextUtils.isEmpty(AuthUtil.snResponseBean.getResultBean().getDesc()))
                                    AuthUtil.updateLocalAuth(mActivity, deviceSerial, "1");
                                else {
                                    AuthUtil.updateLocalAuth(mActivity, "sn", deviceSerial, AuthUtil.snResponseBean.getResultBean().getDesc());

                                    if (!AuthUtil.isSnMatchArea(mActivity, deviceSerial))
                                        AuthUtil.updateLocalAuth(mActivity, deviceSerial, "1");
                                    else
                                        AuthUtil.updateLocalAuth(mActivity, deviceSerial, "0");
                                }
                            } else
                                AuthUtil.updateLocalAuth(mActivity, deviceSerial, "1");
                        }

                        @Override
                        public void onError(Object obj, int iMethod, String errorInfo) {
                            super.onError(obj, iMethod, errorInfo);
                            // A fetch error stores "1", the same as a non-matching serial.
                            AuthUtil.updateLocalAuth(mActivity, deviceSerial, "1");
                        }
                    });
                }
            } else
                AuthUtil.updateLocalAuth(mActivity, deviceSerial, "0");
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // When DateUtils.isThrottledC(500L) returns true the launch is dropped with no result
        // callback; this covers both 1354 auth launches.
        if (DateUtils.isThrottledC(500L)) {
            return;
        }
        super.startActivityForResult(intent, requestCode);
    }


}
