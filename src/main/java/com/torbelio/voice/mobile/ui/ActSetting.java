/*
 * Settings screen for one or two connected devices and for app recording options. onCreate builds
 * the views in initView, wires click handlers and reads intent data in initData, then creates the
 * firmware update dialog. onClick handles each row: most rows save a value through ParamterUtils
 * or PreferenceUtils and update their label or switch to match. Firmware rows call
 * FirmwareUtil.checkUpdate for device index 0 or 1 and open the shared upgradeProgress dialog.
 * onDeviceModify and onResume bring labels, badges and switches back in line with the connected
 * devices and stored values.
 */
package com.torbelio.voice.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbelio.cameraview.engine.CameraController;
import com.torbelio.library.ui.views.SwitchButton;
import com.torbelio.library.utils.AppNetUtil;
import com.torbelio.library.utils.AppStoreUtil;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.mike.R;
import com.torbelio.record.RecordManager;
import com.torbelio.voice.KsongApplication;
import com.torbelio.voice.config.AppConfig;
import com.torbelio.voice.recording.PreferenceUtils;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.base.net.BaseCallback;
import com.torbelio.voice.mobile.base.net.FirmwareUtil;
import com.torbelio.voice.mobile.entry.FirmwareInfoBean;
import com.torbelio.voice.mobile.widget.TitleBar;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.torbelio.voice.mobile.widget.dialogs.FirmwareUpdateDialog;
import com.torbelio.voice.mobile.widget.dialogs.SelectDialog;
import com.torbelio.voice.wifi.WIFIAccomActivity;
import com.solvifen.AppConstants;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.util.DateUtils;
import com.solvifen.util.DeviceUtil;
import com.solvifen.util.PrefsUtil;
import com.solvifen.util.ToastUtil;
import com.solvifen.device.DeviceManager;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.core.model.ButtonEvent;
import com.solvifen.swiss.core.model.LightStyle;
import com.solvifen.swiss.core.model.SwitchState;
import com.solvifen.swiss.core.util.VersionUtils;

import java.io.File;
import java.util.List;

/**
 * 设置
 */
public class ActSetting extends BaseActivity implements View.OnClickListener, FirmwareUpdateDialog.UpgradeCallback {
    /**
     * Intent extra key holding an int from CameraController.SupportLevel.getValue(); initData
     * reads it, with unKnown as the default, and it decides whether the PTZ switch may be turned
     * on.
     */
    public static final String SUPPORT_FACE_DETECTION_EXTRA = "SupportFaceDetection";
    private SwitchButton gridSwitch, preRecordSwitch, hearAidSwitch, serviceSwitch, geekModeSwitch,
            exMicSwitch,//外接mic
            alPodSwitch;
    private TextView firmwareVersionText, secondFirmwareVersionText,
            deviceSnText, lightStateText, micIntelligenceText, audioTypeText,
            mikeDoubleClickText, codeRateText, recordResolutionText, storageText,
            firmwareUpdateText, secondFirmwareUpdateText,
            secondDeviceSnText;
    private ImageView firmwareVersionMore, secondFirmwareVersionMore;
    private com.torbelio.voice.mobile.widget.dialogs.CommonDialog dialog;
    private View hearAidLayout,
            checkVersionLoading,
            deviceInfoSecond;
    /**
     * Starts as unKnown and is replaced in initData from the intent extra; only the value support
     * lets the ll_al_pod row switch PTZ on.
     */
    private CameraController.SupportLevel faceDetectionSupport = CameraController.SupportLevel.unKnown;
    /**
     * Created at the end of onCreate, after initView and initData, and shared by both firmware
     * rows; setFirmwareIndex picks which device it acts on each time it is shown.
     */
    private FirmwareUpdateDialog upgradeProgress;

    /**
     * One flag per device position 0 and 1, set to true by onUpgradeFinished. While a flag is set,
     * that device's check row shows a toast instead of checking again; onDeviceModify clears the
     * flag when that device disconnects.
     */
    private boolean[] upgrading = new boolean[2];

    /**
     * Starts update checks for positions 0 and 1 and fills in the current version labels. Each
     * callback reads the result stored in FirmwareUtil.firmwareBeans at its index and shows the
     * "update" badge only when the server version is newer than the connected device's. For
     * example, server "1.3.0" against device "1.2.0" compares > 0, so the badge shows; a missing
     * result or a missing device hides it.
     */
    private void refreshFirmwareVersions() {
        FirmwareUtil.checkUpdate(mActivity, 0, new BaseCallback() {
            @Override
            public void onSuccess(Object o, int position) {
                super.onSuccess(o, position);
                if (FirmwareUtil.firmwareBeans[0] != null) {
                    if (SwissDeviceManager.getInstance().getDevice(0) != null &&
                            VersionUtils.compare(FirmwareUtil.firmwareBeans[0].getResult()
                                    .getFirmwareVersion(), SwissDeviceManager.getInstance().getDevice(0).getVersion()) > 0) {
                        firmwareUpdateText.setVisibility(View.VISIBLE);
                    } else {
                        firmwareUpdateText.setVisibility(View.GONE);
                    }
                } else {
                    firmwareUpdateText.setVisibility(View.GONE);
                }
            }
        });

        FirmwareUtil.checkUpdate(mActivity, 1, new BaseCallback() {
            @Override
            public void onSuccess(Object o, int position) {
                if (FirmwareUtil.firmwareBeans[1] != null) {
                    if (SwissDeviceManager.getInstance().getDevice(1) != null &&
                            VersionUtils.compare(FirmwareUtil.firmwareBeans[1].getResult()
                                    .getFirmwareVersion(), SwissDeviceManager.getInstance().getDevice(1).getVersion()) > 0) {
                        secondFirmwareUpdateText.setVisibility(View.VISIBLE);
                    } else {
                        secondFirmwareUpdateText.setVisibility(View.GONE);
                    }
                } else {
                    secondFirmwareUpdateText.setVisibility(View.GONE);
                }
            }
        });

        // A version of "0" is treated as unknown, so the label is left blank instead of showing
        // "v0"; a missing device also blanks it.
        if (SwissDeviceManager.getInstance().getDevice(0) != null &&
                !SwissDeviceManager.getInstance().getDevice(0).getVersion().equals("0")) {
            firmwareVersionText.setText("v" + SwissDeviceManager.getInstance().getDevice(0).getVersion());
        } else {
            firmwareVersionText.setText("");
        }

        if(SwissDeviceManager.getInstance().getDevice(1) != null &&
                !SwissDeviceManager.getInstance().getDevice(1).getVersion().equals("0")) {
            secondFirmwareVersionText.setText("v" + SwissDeviceManager.getInstance().getDevice(1).getVersion());
        } else {
            secondFirmwareVersionText.setText("");
        }
    }

    /**
     * Runs after initView, because lightStateText, hearAidLayout and alPodSwitch are only found
     * there; calling it first would hit null fields.
     */
    @Override
    public void initData() {
        int lightState = ParamterUtils.getLightState();

        // The stored light state is used directly as an index into lightStateRes, so it must stay
        // within that array's bounds.
        lightStateText.setText(ParamterUtils.lightStateRes[lightState]);

        findViewById(R.id.ll_check_fw_version).setOnClickListener(this);
        findViewById(R.id.ll_check_fw_version_second).setOnClickListener(this);
        findViewById(R.id.ll_light_state).setOnClickListener(this);
        findViewById(R.id.ll_device_sn).setOnClickListener(this);
        findViewById(R.id.ll_second_device_sn).setOnClickListener(this);
        findViewById(R.id.ll_wifi).setOnClickListener(this);
        findViewById(R.id.ll_mic_intelligence).setOnClickListener(this);
        findViewById(R.id.ll_score).setOnClickListener(this);
        findViewById(R.id.ll_agreement).setOnClickListener(this);
        findViewById(R.id.ll_grid).setOnClickListener(this);
        findViewById(R.id.ll_resolution).setOnClickListener(this);
        findViewById(R.id.ll_service).setOnClickListener(this);
        findViewById(R.id.ll_code_rate).setOnClickListener(this);
        findViewById(R.id.ll_pre_record).setOnClickListener(this);
        // This listener may be replaced in onResume, which removes it when
        // ParamterUtils.enabledHearAid() is false.
        hearAidLayout.setOnClickListener(this);
        findViewById(R.id.ll_audio_type).setOnClickListener(this);
        findViewById(R.id.ll_storage).setOnClickListener(this);
        findViewById(R.id.geek_mode).setOnClickListener(this);
        findViewById(R.id.ex_microphone).setOnClickListener(this);
        findViewById(R.id.str_mike_click).setOnClickListener(this);
        findViewById(R.id.pl_mike_double_click).setOnClickListener(this);
        findViewById(R.id.str_mike_quick_start).setOnClickListener(this);
        findViewById(R.id.use_feedback).setOnClickListener(this);
        findViewById(R.id.ntp_sync).setOnClickListener(this);
        refreshFirmwareVersions();
        findViewById(R.id.ll_al_pod).setOnClickListener(this);
        // Reads the support level passed in by the caller; if the extra is absent, the default
        // value maps back to unKnown.
        faceDetectionSupport = CameraController.SupportLevel.fromValue(getIntent()
                .getIntExtra(SUPPORT_FACE_DETECTION_EXTRA, CameraController.SupportLevel.unKnown.getValue()));
        // The PTZ switch is set from the stored state each time initData runs; the ll_al_pod row
        // changes it later.
        alPodSwitch.setChecked(ParamterUtils.getPtzState() == SwitchState.OPEN);
    }

    /**
     * Looks up every view this activity uses and shows stored values. Labels for audio type,
     * pre-record and hearing aid are left to onResume, and recordResolutionText only gets text
     * after a resolution is picked.
     */
    @Override
    public void initView() {
        TitleBar titleBar = getTitleBar();
        titleBar.reset();
        titleBar.setTitle(R.string.str_setting);

        checkVersionLoading = ApiUtils.findViewInActivity(mActivity, R.id.check_version_loading);
        // The touch listener returns false, so the loading overlay's touch events are not consumed
        // here.
        checkVersionLoading.setOnTouchListener((v, event) -> false);
        deviceInfoSecond = ApiUtils.findViewInActivity(mActivity, R.id.device_info_second);
        firmwareVersionText = ApiUtils.findViewInActivity(mActivity, R.id.tv_firmware_version);
        secondFirmwareVersionText = ApiUtils.findViewInActivity(mActivity, R.id.tv_second_firmware_version);
        deviceSnText = ApiUtils.findViewInActivity(mActivity, R.id.tv_device_sn);
        secondDeviceSnText = ApiUtils.findViewInActivity(mActivity, R.id.tv_device_sn_second);
        lightStateText = ApiUtils.findViewInActivity(mActivity, R.id.tv_light_state);
        micIntelligenceText = ApiUtils.findViewInActivity(mActivity, R.id.tv_mic_intelligence);
        codeRateText = ApiUtils.findViewInActivity(mActivity, R.id.tv_code_rate);
        TextView qagreementText = ApiUtils.findViewInActivity(mActivity, R.id.tv_app_vision);
        firmwareVersionMore = ApiUtils.findViewInActivity(mActivity, R.id.firmware_version_more);
        secondFirmwareVersionMore = ApiUtils.findViewInActivity(mActivity, R.id.sencond_firmware_version_more);

        String appVersion = DeviceUtil.getVersionName(mActivity);
        qagreementText.setText(appVersion);
        deviceSnText.setText(DeviceManager.getInstance().getDeviceNameAt(0));
        secondDeviceSnText.setText(DeviceManager.getInstance().getDeviceNameAt(1));
        // The "more" arrow for each device shows only while DeviceManager reports a name at that
        // slot; onDeviceModify repeats the same check after connection changes.
        firmwareVersionMore.setVisibility(TextUtils.isEmpty(DeviceManager.getInstance().getDeviceNameAt(0))
                ? View.GONE : View.VISIBLE);
        secondFirmwareVersionMore.setVisibility(TextUtils.isEmpty(DeviceManager.getInstance().getDeviceNameAt(1))
                ? View.GONE : View.VISIBLE);
        boolean miketIntelligence = PrefsUtil.getBoolean("key_mic_intelligence_status");
        micIntelligenceText
                .setText(miketIntelligence ? R.string.str_status_open : R.string.str_status_close);
        codeRateText
                .setText(ParamterUtils.getBitrateRes());

        gridSwitch = ApiUtils.findViewInActivity(mActivity, R.id.swb_grid);
        gridSwitch.setChecked(PreferenceUtils.getDefaultBoolean("key_grid_open", false));
        // The grid switch writes its own preference whenever it changes, so the ll_grid row only
        // has to toggle the switch.
        gridSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceUtils.putDefaultBoolean("key_grid_open", isChecked));

        recordResolutionText = ApiUtils.findViewInActivity(mActivity, R.id.tv_record_resolution);
        geekModeSwitch = ApiUtils.findViewInActivity(mActivity, R.id.geek_switch_button);
        exMicSwitch = ApiUtils.findViewInActivity(mActivity, R.id.ex_mic_switch_button);
        geekModeSwitch.setChecked(PreferenceUtils.getDefaultBoolean("key_geek_mode", false));
        exMicSwitch.setChecked(PreferenceUtils.getDefaultBoolean("key_headset_open", false));
        mikeDoubleClickText = ApiUtils.findViewInActivity(mActivity, R.id.tx_mike_double_click);
        // Double-click action index, defaulting to SWITCH_BGM's value; the same index picks the
        // label from remoteControl and is the preselected item in the picker.
        int mikeDoubleClick = PreferenceUtils.getDefaultInt("key_str_mike_double_click", AppConfig.SwitchType.SWITCH_BGM.getValue());
        mikeDoubleClickText.setText(ParamterUtils.remoteControl[mikeDoubleClick]);
        TextView tvVersion = ApiUtils.findViewInActivity(mActivity, R.id.version_bottom);
        tvVersion.setText("VERSION " + DeviceUtil.getVersionName(mActivity));

        firmwareUpdateText = ApiUtils.findViewInActivity(mActivity, R.id.tv_firmware_version_update);
        secondFirmwareUpdateText = ApiUtils.findViewInActivity(mActivity, R.id.tv_second_firmware_version_update);

        // The second device's info block is visible only while position 1 is connected.
        deviceInfoSecond.setVisibility(SwissDeviceManager.getInstance().isConnected(1) ? View.VISIBLE : View.GONE);
        preRecordSwitch = ApiUtils.findViewInActivity(mActivity, R.id.swb_pre_record);
        hearAidSwitch = ApiUtils.findViewInActivity(mActivity, R.id.swb_hear_aid);
        hearAidLayout = ApiUtils.findViewInActivity(mActivity, R.id.ll_hear_aid);
        audioTypeText = ApiUtils.findViewInActivity(mActivity, R.id.tv_audio_type);
        storageText = ApiUtils.findViewInActivity(mActivity, R.id.tv_storage);
        // Shows the current recording path in its shortened form from formatStoragePath.
        storageText.setText(formatStoragePath(RecordManager.getStoragePath()));
        alPodSwitch = ApiUtils.findViewInActivity(mActivity, R.id.swb_al_pod);

        serviceSwitch = ApiUtils.findViewInActivity(mActivity, R.id.swb_service);
        serviceSwitch.setChecked(ParamterUtils.isServiceOpen());
    }

    /**
     * Shared click handler. Most cases return directly. Only the cases that break fall through to
     * the light flash at the end: the first-device firmware check, either after starting the check
     * or after the no-network toast, and the device SN row.
     */
    @Override
    public void onClick(View v) {
        boolean switcheState;
        switch (v.getId()) {
            case R.id.ll_check_fw_version:
                // Ignores taps that come within 800 ms of the last one, so a double tap does not
                // start two checks.
                if (DateUtils.isThrottled(800)) {
                    return;
                }

                // An upgrade has already finished for device 0 during this connection, so a toast
                // is shown instead of checking again.
                if (upgrading[0]) {
                    ToastUtil.showResourceShort(R.string.str_firmware_upgrade_finish_state);
                    return;
                }
                EventTracker.trackEvent(this, "event_ota_upgrade_manual_check");
                // With no device at position 0 this returns without a toast and without the
                // end-of-method light flash.
                if (!SwissDeviceManager.getInstance().isConnected(0) || SwissDeviceManager.getInstance().getDevice(0) == null) {
                    return;
                }
                if (!AppNetUtil.isNetworkAvailable(mActivity)) {
                    ToastUtil.showResourceShort(R.string.network_not_link);
                    break;
                }
                // The loading overlay stays up until one of the callbacks hides it through
                // runOnUiThread.
                checkVersionLoading.setVisibility(View.VISIBLE);
                FirmwareUtil.checkUpdate(mActivity, 0, new BaseCallback() {
                    @Override
                    public void onSuccess(Object o, int position) {
                        EventTracker.trackEvent(mAbsActivity, "event_ota_upgrade_success");
                        // If the upgrade dialog is already open, this returns before the line that
                        // hides the loading overlay.
                        if (upgradeProgress.isShowing()) {
                            return;
                        }

                        // Sets the dialog up for device 0 with upgrade type 101 and reports back
                        // through onUpgradeFinished, which sets upgrading[0].
                        upgradeProgress.setUpgradeType(101)
                                .setFirmwareIndex(0)
                                .setUpgradeCallback(ActSetting.this)
                                .checkAndShow(true);

                        runOnUiThread(() -> checkVersionLoading.setVisibility(View.GONE));
                    }

                    @Override
                    public void onError(Object o, int errCode, String msg) {
                        // The error callback shows a dialog using the str_versiong_lastest text
                        // filled with the device's current version.
                        CommonDialog.showCustomButtonDialogWithDismiss(mActivity, null,
                                String.format(getString(R.string.str_versiong_lastest),
                                        SwissDeviceManager.getInstance().getDevice(0).getVersion()),
                                getString(R.string.dialog_bt_confirm),
                                getResources().getColor(R.color.color_font_black_dark),
                                null, null);
                        runOnUiThread(() -> checkVersionLoading.setVisibility(View.GONE));
                    }
                });
                break;
            // Same flow as the first-device check, for position 1. Unlike that case it always
            // returns, and it calls setLightTwinkle with 1 itself instead of reaching the flash at
            // the end of onClick.
            case R.id.ll_check_fw_version_second:
                if (DateUtils.isThrottled(800)) {
                    return;
                }
                if (upgrading[1]) {
                    ToastUtil.showResourceShort(R.string.str_firmware_upgrade_finish_state);
                    return;
                }
                if(!SwissDeviceManager.getInstance().isConnected(1)){
                    return;
                }
                if (!AppNetUtil.isNetworkAvailable(mActivity)) {
                    ToastUtil.showResourceShort(R.string.network_not_link);
                    ParamterUtils.setLightTwinkle(LightStyle.TWINKLE_0,1);
                    return;
                }
                checkVersionLoading.setVisibility(View.VISIBLE);
                FirmwareUtil.checkUpdate(mActivity, 1, new BaseCallback() {
                    @Override
                    public void onSuccess(Object o, int position) {
                        if (upgradeProgress.isShowing()) {
                            return;
                        }
                        upgradeProgress.setUpgradeType(101)
                                .setFirmwareIndex(1)
                                .setUpgradeCallback(ActSetting.this)
                                .checkAndShow(true);
                        runOnUiThread(() -> checkVersionLoading.setVisibility(View.GONE));
                    }

                    @Override
                    public void onError(Object o, int errCode, String msg) {
                        CommonDialog.showCustomButtonDialogWithDismiss(mActivity, null,
                                String.format(getString(R.string.str_versiong_lastest),
                                        SwissDeviceManager.getInstance().getDevice(1).getVersion()),
                                getString(R.string.dialog_bt_confirm),
                                getResources().getColor(R.color.color_font_black_dark),
                                null, null);
                        runOnUiThread(() -> checkVersionLoading.setVisibility(View.GONE));
                    }
                });
                ParamterUtils.setLightTwinkle(LightStyle.TWINKLE_0,1);
                return;
            case R.id.ll_light_state:
                if (DateUtils.isThrottled(800)) {
                    return;
                }
                // Picker list 0 preselected at ParamterUtils.lightState; a choice updates the
                // label, saves the index and logs an event.
                SelectDialog.showSelectDialog(mActivity, getString(R.string.str_light), 0,
                        ParamterUtils.lightState,
                        (item_index, item_value) -> {
                            lightStateText.setText(item_value);
                            ParamterUtils.setLightState(item_index);
                            EventTracker.trackValue(mActivity, "event_device_record_light", item_value);
                        });
                return;
            //蓝牙设备号
            case R.id.ll_device_sn:
                break;
            case R.id.ll_second_device_sn:
                ParamterUtils.setLightTwinkle(LightStyle.TWINKLE_0,1);
                return;
            //连接wifi
            case R.id.ll_wifi:
                EventTracker.trackSettingsWifi(this);
                EventTracker.trackEvent(this, "event_wifi_transfer");
                startActivity(new Intent(mActivity, WIFIAccomActivity.class));
                return;
            //给个评价
            case R.id.ll_score:
                EventTracker.trackSettingsScore(this);
                AppStoreUtil.openAppMarket(mActivity, getPackageName());
                return;
            //声音条款
            case R.id.ll_agreement:
                EventTracker.trackAgreement(this);
                startActivity(new Intent(this, ActSettingAgreement.class));
                return;
            case R.id.ll_grid:
                // Only toggles the switch; its change listener in initView saves the grid
                // preference.
                gridSwitch.setChecked(!gridSwitch.isChecked());
                return;
            case R.id.ll_resolution:
                SelectDialog.showSelectDialog(mActivity, getString(R.string.record_video_resolution), 1,
                        ParamterUtils.getResolutionType(), (item_index, item_value) -> {
                            recordResolutionText.setText(item_value);
                            ParamterUtils.setResolution(item_index);
                        });
                return;
            case R.id.ll_service:
                // The new state is stored, and the recording service is then started or stopped to
                // match.
                boolean openStatus = !serviceSwitch.isChecked();
                serviceSwitch.setChecked(openStatus);
                ParamterUtils.setServiceOpen(openStatus);
                setServiceRunning(openStatus);
                return;
            case R.id.ll_code_rate:
                if (DateUtils.isThrottled(800)) {
                    return;
                }
                SelectDialog.showSelectDialog(mActivity, getString(R.string.str_code_rate), 10,
                        ParamterUtils.getAudioBitrate(), (item_index, item_value) -> {
                            codeRateText.setText(item_value);
                            ParamterUtils.setAudioBitrate(item_index);
                        });
                return;
            case R.id.ll_hear_aid:
                // Turning the hearing aid on first needs confirmation in a bottom dialog; turning
                // it off happens at once. Either way the switch is then set from the stored value,
                // not from the toggle.
                if (!hearAidSwitch.isChecked()) {
                    CommonDialog.showBottomDialog(mActivity, 
                            getString(R.string.str_hear_aid_mode_tip), false,
                            listenerView -> {
                                ParamterUtils.setHearAid(!hearAidSwitch.isChecked());
                                hearAidSwitch.setChecked(ParamterUtils.isHearAid());
                            }, null, false);
                } else {
                    ParamterUtils.setHearAid(!hearAidSwitch.isChecked());
                    hearAidSwitch.setChecked(ParamterUtils.isHearAid());
                }

                return;
            case R.id.ntp_sync:
                // Sends an NTP time sync to each device position that is connected, so with one
                // device only position 0 is synced.
                if(SwissDeviceManager.getInstance().isConnected(0)){
                    SwissDeviceManager.getInstance().syncNtp(0);
                }
                if(SwissDeviceManager.getInstance().isConnected(1)){
                    SwissDeviceManager.getInstance().syncNtp(1);
                }
                return;
            case R.id.ll_pre_record:
                // Stores the opposite of the switch's current state, then sets the switch from the
                // stored value so the two stay the same.
                ParamterUtils.setPreRecording(!preRecordSwitch.isChecked());
                preRecordSwitch.setChecked(ParamterUtils.isPreRecording());
                return;
            case R.id.ll_audio_type:
                if (DateUtils.isThrottled(800)) {
                    return;
                }
                SelectDialog.showSelectDialog(mActivity, getString(R.string.str_audio_type), 12,
                        ParamterUtils.getAudioFormat().getCode(), (item_index, item_value) -> {
                            audioTypeText.setText(item_value);
                            ParamterUtils.setAudioFormat(AppConstants.AudioFormat.fromCode(item_index));
                        });
                return;
            case R.id.ll_storage:
                if (DateUtils.isThrottled(800)) {
                    return;
                }
                SelectDialog.showSelectDialog(
                        mActivity,
                        getString(R.string.str_storage_path),
                        13,
                        ParamterUtils.getSelectedStorageLocationPosition(),
                        (i, s) -> {
                            // After saving the new location, StoragePaths.initPaths runs so paths
                            // built from it use the new choice.
                            storageText.setText(formatStoragePath(s));
                            ParamterUtils.setStorageLocation(i);
                            StoragePaths.initPaths(getApplicationContext());
                        });
                return;
            case R.id.geek_mode:
                // Saves the new geek mode value directly, because this switch has no change
                // listener of its own.
                switcheState = geekModeSwitch.isChecked();
                geekModeSwitch.setChecked(!switcheState);
                EventTracker.trackGeekModeSetting(this, !switcheState);
                PreferenceUtils.putDefaultBoolean("key_geek_mode", !switcheState);
                return;
            case R.id.pl_mike_double_click:
                if (DateUtils.isThrottled(800)) {
                    return;
                }
                int mikeDoubleClick = PreferenceUtils.getDefaultInt("key_str_mike_double_click",
                        AppConfig.SwitchType.SWITCH_BGM.getValue());
                SelectDialog.showSelectDialog(mActivity, getString(R.string.str_mike_double_click)
                        , 5, mikeDoubleClick, (item_index, item_value) -> {
                            mikeDoubleClickText.setText(item_value);
                            EventTracker.trackValue(mActivity, "event_device_double_presss", item_value);
                            PreferenceUtils.putDefaultInt("key_str_mike_double_click", item_index);
                            // Index 0 maps to PRESS_EVENT and any other index to PLAYPAUSE_EVENT.
                            // The event is sent to positions 0 and 1 whether or not a second
                            // device is connected.
                            SwissDeviceManager.getInstance().setKeyEvent((item_index == 0 ? ButtonEvent.PRESS_EVENT : ButtonEvent.PLAYPAUSE_EVENT),0);
                            SwissDeviceManager.getInstance().setKeyEvent((item_index == 0 ? ButtonEvent.PRESS_EVENT : ButtonEvent.PLAYPAUSE_EVENT),1);
                        });
                return;
            case R.id.ll_al_pod:
                // Turning PTZ off always works. Turning it on succeeds only when face detection
                // support is support; unSupport and unKnown each show their own notice and leave
                // the switch off.
                if (alPodSwitch.isChecked()) {
                    alPodSwitch.setChecked(false);
                    ParamterUtils.setPtzState(SwitchState.CLOSE);
                } else {
                    switch (faceDetectionSupport) {
                        case support:
                            ParamterUtils.setPtzState(SwitchState.OPEN);
                            alPodSwitch.setChecked(true);
                            break;
                        case unSupport:
                            CommonDialog.showBottomDialogWithCancel(mActivity,
                                    mActivity.getString(R.string.str_cameraman_facedetection_unsupport),
                                    true, false, null
                                    , null, false);
                            break;
                        case unKnown:
                            CommonDialog.showBottomDialogWithCancel(mActivity,
                                    mActivity.getString(R.string.str_cameraman_facedetection_unknown),
                                    true, false, null
                                    , null, false);
                            break;
                    }
                }
                return;
            default:
                return;
        }
        // Reached only through the break statements above; calls setLightTwinkle with TWINKLE_0
        // and 0.
        ParamterUtils.setLightTwinkle(LightStyle.TWINKLE_0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView has to run before initData, because initData uses views that initView looks up.
        setContentView(R.layout.act_setting);
        initView();
        initData();
        upgradeProgress = new FirmwareUpdateDialog(mActivity);
    }

    /**
     * Called when a device connects or disconnects. The view refresh is delayed by 500 ms, while
     * the firmware check starts at once. The dialog is told about the change, and the
     * finished-upgrade flag for that position is cleared on disconnect so the device can be
     * checked again after reconnecting.
     */
    @Override
    public void onDeviceModify(String address, boolean connect, int position) {
        super.onDeviceModify(address, connect, position);
        ApiUtils.getAppHandler().postDelayed(() -> {
            deviceInfoSecond.setVisibility(SwissDeviceManager.getInstance().isConnected(1) ? View.VISIBLE : View.GONE);
            deviceSnText.setText(DeviceManager.getInstance().getDeviceNameAt(0));
            firmwareVersionMore.setVisibility(TextUtils.isEmpty(DeviceManager.getInstance().getDeviceNameAt(0))
                    ? View.GONE : View.VISIBLE);
            secondDeviceSnText.setText(DeviceManager.getInstance().getDeviceNameAt(1));
            secondFirmwareVersionMore.setVisibility(TextUtils.isEmpty(DeviceManager.getInstance().getDeviceNameAt(1))
                    ? View.GONE : View.VISIBLE);
        }, 500);
        refreshFirmwareVersions();
        if (null != upgradeProgress) {
            upgradeProgress.onDeviceDisconnected(connect, position);
        }
        if(!connect &&
                upgrading[position]){
            upgrading[position] = false;
        }
    }

    @Override
    public void onBatteryValue(int power, int position) {

    }

    @Override
    public void onUpgradeFinished(int firmwareIndex) {
        // Marks this device index as upgraded, which blocks repeat checks until onDeviceModify
        // reports a disconnect.
        upgrading[firmwareIndex] = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != upgradeProgress) {
            // Leaving the screen cancels any upgrade running in the shared dialog.
            upgradeProgress.cancelUpgrade();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != audioTypeText) {
            audioTypeText.setText(ParamterUtils.getAudioFormatRes());
        }

        // The animation is set to 0 while the stored state is applied, so the switch does not
        // animate on return, then set back to 300.
        if (null != preRecordSwitch) {
            preRecordSwitch.setAnimationDuration(0);
            preRecordSwitch.setChecked(ParamterUtils.isPreRecording());
            preRecordSwitch.setAnimationDuration(300);
        }

        // When the hearing aid is not available, the row is dimmed to 0.4 alpha and its click
        // listener removed; otherwise it is clickable again at full alpha.
        if (ParamterUtils.enabledHearAid()) {
            hearAidLayout.setOnClickListener(this);
            hearAidLayout.setAlpha(1.0f);
        } else {
            hearAidLayout.setOnClickListener(null);
            hearAidLayout.setAlpha(0.4f);
        }

        if (null != hearAidSwitch) {
            hearAidSwitch.setAnimationDuration(0);
            hearAidSwitch.setChecked(ParamterUtils.isHearAid());
            hearAidSwitch.setAnimationDuration(300);
        }
    }

    private void setServiceRunning(boolean bOpen) {
        if (bOpen) {
            KsongApplication.startRecordService();
        } else {
            KsongApplication.stopRecordService();
        }
    }

    /**
     * Turns a full storage path into a shorter label. A path with "Android/data" becomes the
     * external label plus a separator plus everything from "Android/data" on. Otherwise, a path
     * containing "/storage/emulated/0" (19 characters) becomes the internal label plus everything
     * after the first 19 characters; for example, "/storage/emulated/0/Music" gives the internal
     * label followed by "/Music". Any other path, including null, is returned unchanged.
     */
    private String formatStoragePath(String storagePath) {
        String result = null;
        if (storagePath != null) {
            int index = storagePath.indexOf("Android/data");
            int externalIndex = storagePath.indexOf("/storage/emulated/0");
            if (index != -1) {
                result = getResources().getString(R.string.str_storage_external) + File.separator +
                        storagePath.substring(index);
            } else if (externalIndex != -1) {
                result = getResources().getString(R.string.str_storage_in) +
                        storagePath.substring(19);
            }
        }
        if (result == null) {
            result = storagePath;
        }
        return result;
    }

    /**
     * Looks at the stored firmware info list for an entry with this device's SN that has a
     * non-empty updated version newer than the device's current version. It returns false on the
     * first such match and true if none is found.
     */
    private boolean isFirmwareUpToDate(int position) {
        String sn = SwissDeviceManager.getInstance().getSn(position);
        FirmwareInfoBean firmwareInfoBean = FirmwareUtil.loadFirmwareInfo(mActivity);
        List<FirmwareInfoBean.FirmwareBean> firmwareBeanList = firmwareInfoBean.getFirmwareBeanList();
        for (FirmwareInfoBean.FirmwareBean bean : firmwareBeanList) {
            if (sn.equals(bean.getSn())
                    && !TextUtils.isEmpty(bean.getUpdatedVersion())
                    && VersionUtils.compare(bean.getUpdatedVersion(), SwissDeviceManager.getInstance().getDevice(position).getVersion()) > 0) {
                return false;
            }
        }
        return true;
    }
}
