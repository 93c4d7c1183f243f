/*
 * Keeps the recording, microphone and video settings of the app as static fields, each mirroring a
 * stored preference. Getters re-read the preference and overwrite the field, so the fields are
 * only as fresh as the last getter or setter call. Setters update the field, persist the value,
 * and usually push it to the connected wireless mic through SwissDeviceManager or to the
 * phone-side RecordingController. setRecordModeParamter reloads the whole set from storage and,
 * when a device is connected, sendParameters pushes it to one channel, where 0 is the first mic
 * and 1 the second. Several setters chain into others: setMikeStatus calls initMicStatus, which
 * calls setAgc, which may re-send the gain 100 ms later.
 */
package com.torbelio.library.utils;

import android.os.Build;
import android.widget.ImageView;

import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.mike.R;
import com.torbelio.record.RecordManager;
import com.torbelio.voice.config.RecordMode;
import com.torbelio.voice.recording.PreferenceUtils;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.solvifen.AppConstants.AudioFormat;
import com.solvifen.media.util.VideoSettings.VideoResolution;
import com.solvifen.util.DeviceUtil;
import com.solvifen.util.LogUtils;
import com.solvifen.util.PrefsUtil;
import com.solvifen.device.DeviceManager;
import com.solvifen.recording.RecordingController;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.core.model.ActiveMode;
import com.solvifen.swiss.sdk.type.BitrateMode;
import com.solvifen.swiss.core.model.ButtonEvent;
import com.solvifen.swiss.core.model.LightEffect;
import com.solvifen.swiss.core.model.LightStyle;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.core.model.RecordState;
import com.solvifen.swiss.core.model.SampleRate;
import com.solvifen.swiss.core.model.SwitchState;
import com.solvifen.swiss.core.util.VersionUtils;

public class ParamterUtils {

    public static final String TAG = "ParamterUtils";

    /**
     * Defaults on a 0..100 scale, except DEFAULT_ANS, which resetModeParameters turns into a level
     * through NoiseLevel.fromValue.
     */
    public static final int DEFAULT_BGM = 50;
    public static final int DEFAULT_MIX = 100;
    public static final int DEFAULT_GAIN = 50;
    public static final int DEFAULT_MONITOR = 90;
    public static final int DEFAULT_ANS = 1;

    /**
     * isMikeOpen falls back to DEFAULT_MIKE_OPEN. isHeadsetOpen and isPhoneOpen pass literal
     * defaults of true and false to their preference reads instead of these constants.
     */
    public static final boolean DEFAULT_MIKE_OPEN = true;
    public static final boolean DEFAULT_HEADSER_OPEN = false;
    public static final boolean DEFAULT_PHONE_OPEN = true;

    public static final int DEVICE_TYPE_SOLO = 1;           // Solo
    public static final int DEVICE_TYPE_PELDETIA = 2;          // peldetia
    public static final int DEVICE_TYPE_UMIC = 3;          // UMic

    /**
     * Only setRecordMode(RecordMode) writes this field, and that value is not persisted.
     */
    public static RecordMode mRecordMode = RecordMode.VLOG;

    /**
     * Index into lightStateRes, where 0 is twinkle, 1 breathing and 2 off, the same mapping that
     * setLightState uses. getLightState falls back to 1 when nothing is stored.
     */
    public static int lightState = 0;
    public static final int default_light = 0;
    /**
     * Holds a VideoResolution code. getResolutionType falls back to the 720P code.
     */
    public static int resolutionState = 0;

    /**
     * Channel 0 fields come first and "second" fields belong to channel 1. Each is refreshed from
     * storage by its getter.
     */
    public static boolean isMikeOpen = DEFAULT_MIKE_OPEN;
    public static boolean isSecondMikeOpen = DEFAULT_MIKE_OPEN;
    public static boolean isHeadsetOpen = DEFAULT_HEADSER_OPEN;
    public static boolean isSecondHeadsetOpen = DEFAULT_HEADSER_OPEN;
    public static boolean isPhoneOpen = DEFAULT_PHONE_OPEN;

    /**
     * setGain leaves gainValue and secondGainValue holding the scaled value (0..75 for inputs
     * 0..100), while setRecordModeParamter loads the raw stored 0..100 value into them. Which
     * scale they are on depends on the last call.
     */
    public static int monitorValue = DEFAULT_MONITOR;
    public static int secondMonitorValue = DEFAULT_MONITOR;
    public static int ansValue = DEFAULT_ANS;
    public static int gainValue = DEFAULT_GAIN;
    public static int extraGainValue = 0;
    public static int secondGainValue = DEFAULT_GAIN;
    public static int secondExtraGainValue = 0;
    public static int audioMix = DEFAULT_MIX;
    public static SwitchState musicMix = SwitchState.OPEN;
    public static SwitchState agcState = SwitchState.OPEN;
    public static SwitchState secondAgcState = SwitchState.OPEN;
    /**
     * Audio bitrate index: 1 is medium, 2 is low, and any other value selects high in
     * setAudioBitrate. It also indexes bitrateRes.
     */
    private static int audioBitrate = 0;
    private static VideoBitrate videoBitrate = VideoBitrate.BITRATE_HIGH;
    private static FrameRate videoFramerate = FrameRate.FRAMERATE_30;
    private static AudioFormat audioFormat = AudioFormat.TYPE_AAC;
    private static boolean serviceOpen = false;
    private static boolean isPreRecording = false;
    private static SwitchState ptzState = SwitchState.CLOSE;
    private static boolean isHearAid = false;
    private static SwitchState antishakeState = SwitchState.OPEN;
    private static DualMode dualMode = DualMode.OFF;
    private static int beautifyLevel = 0;
    public static final float MAX_BEAUTIFY_LEVEL = 0.81f;

    /**
     * Each array is indexed by the matching stored code, so its order must stay in step with those
     * codes. For example, bitrateRes[1] is the medium label for audio bitrate 1.
     */
    public static final int[] lightStateRes = {R.string.str_light_twinkle, R.string.str_light_breathing, R.string.str_light_close};
    public static final int[] remoteControl = {R.string.switch_camera, R.string.switch_bgm};
    public static final int[] resolutionTypeRes = {R.string.record_video_resolution_4K, R.string.record_video_resolution_1080P,
            R.string.record_video_resolution_720P, R.string.record_video_resolution_540p};
    public static final int[] bitrateRes = {R.string.str_code_rate_high, R.string.str_code_rate_medium, R.string.str_code_rate_low};
    public static final int[] audioFormatRes = {R.string.str_audio_type_aac, R.string.str_audio_type_mp3, R.string.str_audio_type_wav};

    /**
     * Maps the index onto a RecordingController bitrate mode. Values other than 1 and 2 select
     * high, but the raw value is persisted unchanged.
     */
    public static void setAudioBitrate(int audioBitrate) {
        ParamterUtils.audioBitrate = audioBitrate;
        if (audioBitrate == 1) {
            RecordingController.getInstance().setBitrateMode(BitrateMode.MEDIUM_BITRATE);
        } else if (audioBitrate == 2) {
            RecordingController.getInstance().setBitrateMode(BitrateMode.LOW_BITRATE);
        } else {
            RecordingController.getInstance().setBitrateMode(BitrateMode.HIGH_BITRATE);
        }
        PreferenceUtils.putDefaultInt("key_mic_bitrate", audioBitrate);
    }

    /**
     * The fallback differs by phone model. If Build.MODEL occurs as a substring of the fixed model
     * list, an unset preference yields 2 (low), otherwise 0 (high). A stored value always wins
     * over either fallback.
     */
    public static int getAudioBitrate() {
        String modes = "SM-G9700, SM-G970N, SM-G9700, SM-G9708, SM-G970U, SM-G970U1, SM-G970W, " +
                "SM-N9750, SM-N975C, SM-N975U, SM-N975U1, SM-N975W, SM-N975F, SM-N976B, SM-N976N, " +
                "SM-N9760, SM-N976Q, SM-N976V, SM-N976U, SC-02K, SCV38, " +
                "SM-G960F, SM-G960N, SM-G9600, SM-G9608, SM-G960W, SM-G960U, SM-G960U1,, " +
                "SC-03K, SCV39, SM-G965F, SM-G965N, SM-G9650, SM-G965W, " +
                "SM-G965U, SM-G965U1,, SC-03L, SCV41, " +
                "SM-G973F, SM-G973N, SM-G9730, SM-G9738, SM-G973C, SM-G973U, SM-G973U1, SM-G973W, " +
                "SM-G977B, SM-G977N, SM-G977P, SM-G977T, SM-G977U, SC-04L, SCV42, " +
                "SM-G975F, SM-G975N, SM-G9750, SM-G9758, " +
                "G975U, G975U1, G975W, SC-05L";
        if (modes.contains(Build.MODEL)) {
            audioBitrate = PreferenceUtils.getDefaultInt("key_mic_bitrate", 2);
        } else {
            audioBitrate = PreferenceUtils.getDefaultInt("key_mic_bitrate", 0);
        }
        return audioBitrate;
    }

    /**
     * Expects the stored audio bitrate to be 0, 1 or 2, because it indexes bitrateRes directly.
     */
    public static int getBitrateRes() {
        return bitrateRes[getAudioBitrate()];
    }

    public static void setAudioFormat(AudioFormat audioFormat) {
        ParamterUtils.audioFormat = audioFormat;
        PrefsUtil.putInt("key_audio_format", audioFormat.getCode());
    }

    /**
     * Reads the stored code, falling back to 0, and maps it through AudioFormat.fromCode,
     * refreshing the cached field.
     */
    public static AudioFormat getAudioFormat() {
        int code = PrefsUtil.getInt("key_audio_format", 0);
        return audioFormat = AudioFormat.fromCode(code);
    }

    /**
     * Indexes audioFormatRes by the format code, so codes 0, 1 and 2 must line up with the AAC,
     * MP3 and WAV labels.
     */
    public static int getAudioFormatRes() {
        return audioFormatRes[getAudioFormat().getCode()];
    }

    /**
     * Any non-zero channel is treated as channel 1. After persisting, initMicStatus re-reads
     * storage and pushes the new active mode plus the stored AGC state to the device.
     */
    public static void setMikeStatus(boolean isMikeOpen, int channel) {
        if (channel == 0) {
            ParamterUtils.isMikeOpen = isMikeOpen;
            PreferenceUtils.putDefaultBoolean("key_mike_open", isMikeOpen);
        } else {
            ParamterUtils.isSecondMikeOpen = isMikeOpen;
            PreferenceUtils.putDefaultBoolean("key_second_mike_open", isMikeOpen);
        }
        initMicStatus(channel);
    }


    /**
     * Channel 1 counts as open only while it is connected, so a disconnected second mic reads as
     * closed even if its preference is true.
     */
    public static boolean isMikeOpen(int channel) {
        if (channel == 0) {
            isMikeOpen = PreferenceUtils.getDefaultBoolean("key_mike_open", DEFAULT_MIKE_OPEN);
            return isMikeOpen;
        } else {
            isSecondMikeOpen = SwissDeviceManager.getInstance().isChannelConnected(1) && PreferenceUtils.getDefaultBoolean("key_second_mike_open", DEFAULT_MIKE_OPEN);
            return isSecondMikeOpen;
        }
    }

    /**
     * Mirrors setMikeStatus for the headset flag, then re-derives the device active mode through
     * initMicStatus.
     */
    public static void setHeadsetOpen(boolean isHeadsetOpen, int channel) {
        if (channel == 0) {
            ParamterUtils.isHeadsetOpen = isHeadsetOpen;
            PreferenceUtils.putDefaultBoolean("key_headset_open", isHeadsetOpen);
        } else {
            ParamterUtils.isSecondHeadsetOpen = isHeadsetOpen;
            PreferenceUtils.putDefaultBoolean("key_second_headset_open", isHeadsetOpen);
        }
        initMicStatus(channel);
    }

    /**
     * Read from PrefsUtil, a different store from the PreferenceUtils used by most settings here.
     * It must be written through setHearAid, which uses the same store.
     */
    public static boolean isHearAid() {
        isHearAid = PrefsUtil.getBoolean("key_hear_aid");
        return isHearAid;
    }

    /**
     * Falls back to true when nothing is stored for either channel.
     */
    public static boolean isHeadsetOpen(int channel) {
        if (channel == 0) {
            isHeadsetOpen = PreferenceUtils.getDefaultBoolean("key_headset_open", true);
            return isHeadsetOpen;
        } else {
            isSecondHeadsetOpen = PreferenceUtils.getDefaultBoolean("key_second_headset_open", true);
            return isSecondHeadsetOpen;
        }
    }

    public static void setPhoneStatus(boolean isPhoneOpen) {
        ParamterUtils.isPhoneOpen = isPhoneOpen;
        PreferenceUtils.putDefaultBoolean("key_phone_open", isPhoneOpen);
    }

    /**
     * Falls back to false when nothing is stored.
     */
    public static boolean isPhoneOpen() {
        isPhoneOpen = PreferenceUtils.getDefaultBoolean("key_phone_open", false);
        return isPhoneOpen;
    }

    /**
     * True only when no source is live. That means mic 0 is closed, headset 0 is closed or its mic
     * is inactive, channel 1 is disconnected or has neither its mic nor an active headset open,
     * and the phone mic is off. Each isXxx call re-reads storage.
     */
    public static boolean isAllClose() {
        return !(
                isMikeOpen(0) || (isHeadsetOpen(0) && BaseActivity.isMicActive[0]) ||
                        (SwissDeviceManager.getInstance().isChannelConnected(1) && (isMikeOpen(1) || (isHeadsetOpen(1) && BaseActivity.isMicActive[1]))) ||
                        isPhoneOpen());
    }

    /**
     * Reloads every cached setting from storage before anything is sent. Noise level and audio
     * bitrate are applied on the phone side unconditionally, but device parameters go out for the
     * given channel only while a device is connected.
     */
    public static void setRecordModeParamter(final int channel) {
        lightState = PreferenceUtils.getDefaultInt("key_light_state", 1);
        // The 720P code is the fallback resolution when none has been stored yet.
        resolutionState = PreferenceUtils.getDefaultInt("key_resolution", VideoResolution.RESOLUTION_720P.getCode());
        monitorValue = getModeParameters(1, 0);
        secondMonitorValue = getModeParameters(1, 1);
        ansValue = getModeParameters(2, 0);
        gainValue = getModeParameters(3, 0);
        secondGainValue = getModeParameters(3, 1);
        agcState = getAgc(0) ? SwitchState.OPEN : SwitchState.CLOSE;
        secondAgcState = getAgc(1) ? SwitchState.OPEN : SwitchState.CLOSE;
        // ansValue comes from getModeParameters(2, 0), which reads the shared "key_ans" value
        // regardless of channel.
        setAnsLevel(NoiseLevel.fromValue(ansValue));
        setAudioBitrate(getAudioBitrate());
        if (SwissDeviceManager.getInstance().isConnected())
            sendParameters(channel);
    }

    /**
     * Synchronized with the other device setters, so a full parameter push does not interleave
     * with single-setting changes. The order matters: setAgc runs before initMicStatus applies AGC
     * again, the device-name override forces AGC on after both, and hear aid is applied last so
     * its AGC and monitor values stick.
     */
    private static synchronized void sendParameters(final int channel) {
        SwissDeviceManager manager = SwissDeviceManager.getInstance();
        // Passes the raw stored gain. setGain then scales it by 75/100 before it reaches the
        // device.
        setMonitor(channel == 0 ? monitorValue : secondMonitorValue, channel);
        setGain(channel == 0 ? gainValue : secondGainValue, channel);
        manager.setSampleRate(SampleRate.SAMPLE_RATE_48K, channel);
        setLightState(lightState);
        // A stored 0 selects PRESS_EVENT. Any other value, including the PLAYPAUSE fallback,
        // selects PLAYPAUSE_EVENT.
        int event = PreferenceUtils.getDefaultInt("key_str_mike_double_click", ButtonEvent.PLAYPAUSE_EVENT.getValue());

        manager.setButtonEvent(event == 0 ? ButtonEvent.PRESS_EVENT : ButtonEvent.PLAYPAUSE_EVENT, channel);
        setMusicMix(isMusicMix());
        setAgc(getAgc(channel), channel);
        setRecordMode(channel);
        initMicStatus(channel);
        // Extra gain is pushed for both channels here, whatever channel was requested.
        setExtraGainValue(getExtraGainValue(0), 0);
        setExtraGainValue(getExtraGainValue(1), 1);
        // For this one device name, AGC is forced on after the stored AGC state has been applied.
        // The stored preference is not changed.
        if (manager.getDeviceInfo(channel) != null && manager.getDeviceInfo(channel).getName().equals("SmartMikeSilver")) {
            setAgc(true, channel);
        }
        if (enabledHearAid()) {
            setHearAid(isHearAid());
        }
    }

    /**
     * Always sends NORMAL_OPEN, whatever the current mRecordMode is.
     */
    public static void setRecordMode(final int channel) {
        SwissDeviceManager manager = SwissDeviceManager.getInstance();
        manager.setRecordState(RecordState.NORMAL_OPEN, channel);
    }

    public static void setRecordMode(RecordMode mRecordMode) {
        ParamterUtils.mRecordMode = mRecordMode;
    }

    public static int getLightState() {
        lightState = PreferenceUtils.getDefaultInt("key_light_state", 1);
        return lightState;
    }

    /**
     * Any facing other than the three back cameras, including front-facing values, maps to the
     * selfie label.
     */
    public static int getCameraTypeRes(CameraFacing cameraFacing) {
        int result;
        switch (cameraFacing) {
            case BACK_NORMAL:
                result = R.string.str_camera_type_normal;
                break;
            case BACK_WIDE:
                result = R.string.str_camera_type_wide;
                break;
            case BACK_TELE:
                result = R.string.str_camera_type_tele;
                break;
            default:
                result = R.string.str_camera_type_selfie;
                break;
        }
        return result;
    }

    public static int getResolutionType() {
        resolutionState = PreferenceUtils.getDefaultInt("key_resolution", VideoResolution.RESOLUTION_720P.getCode());
        return resolutionState;
    }

    public static void setResolution(int resolution) {
        LogUtils.info(TAG, "setResolution:" + resolution);
        ParamterUtils.resolutionState = resolution;
        PreferenceUtils.putDefaultInt("key_resolution", resolution);
    }

    /**
     * Clamps to 0..100, so 130 becomes 100, -5 becomes 0 and 42 stays 42.
     */
    private static int checkNum(int num) {
        if (num > 100) {
            return 100;
        } else if (num < 0) {
            return 0;
        } else {
            return num;
        }
    }

    /**
     * Dispatches on a parameter selector, not on the recording mode. 0 is the phone volume
     * percent, 1 the per-channel monitor (fallback 90), 2 the shared ANS level (fallback 1) and 3
     * the per-channel gain (fallback 50). Any other selector yields 0.
     */
    public static int getModeParameters(int recordMode, int channel) {
        int value = 0;
        switch (recordMode) {
            case 0:
                value = DeviceUtil.getVolumePercent();
                break;
            case 1:
                value = PreferenceUtils.getDefaultInt(channel == 0 ? "key_geek_mode_monitor" : "key_geek_mode_second_monitor", 90);
                break;
            case 2:
                value = PreferenceUtils.getDefaultInt("key_ans", 1);
                break;
            case 3:
                value = PreferenceUtils.getDefaultInt(channel == 0 ? "key_gain" : "key_second_gain", 50);
            default:
                break;
        }
        return value;
    }

    /**
     * A stored 1, which is also the fallback, is expected to map to OPEN, so music mix is on when
     * nothing is stored.
     */
    public static boolean isMusicMix() {
        int state = PreferenceUtils.getDefaultInt("key_music_mix", 1);
        musicMix = SwitchState.fromValue(state);
        return musicMix == SwitchState.OPEN;
    }

    public static boolean isPreRecording() {
        isPreRecording = PreferenceUtils.getDefaultBoolean("key_pre_recording", false);
        return isPreRecording;
    }

    /**
     * Reads the same "key_ans" value as getModeParameters(2, ...), but falls back to
     * NoiseLevel.LOW's value.
     */
    public static NoiseLevel getAnsLevel() {
        int level = PreferenceUtils.getDefaultInt("key_ans", NoiseLevel.LOW.getValue());
        return NoiseLevel.fromValue(level);
    }

    public static int getAudioMix() {
        audioMix = PreferenceUtils.getDefaultInt("key_mix", 100);
        return audioMix;
    }

    /**
     * Builds high/medium/low labels for the picker. The high label shows the stored custom bitrate
     * in whole Mbps only when it is below that resolution's default; at or above the default a
     * fixed label is shown. For 4K, a stored 50,000,000 gives "50Mbps", 7,500,000 at 540P
     * truncates to "7Mbps", and the default 72,000,000 gives "120Mbps". A resolution not listed
     * returns an array of three nulls.
     */
    public static String[] getVideoBitrateRes(VideoResolution videoResolution) {
        String[] res = new String[3];
        int maxBitrate = 0;
        switch (videoResolution) {
            case RESOLUTION_4K:
                maxBitrate = PreferenceUtils.getDefaultInt("key_video_bitrate_4k", 72 * 1000 * 1000);
                if (maxBitrate < 72 * 1000 * 1000) {
                    res[0] = maxBitrate / 1000 / 1000 + "Mbps";
                } else {
                    res[0] = 120 + "Mbps";
                }
                res[1] = 38 + "Mbps";
                res[2] = 13 + "Mbps";
                break;
            case RESOLUTION_720P:
                maxBitrate = PreferenceUtils.getDefaultInt("key_video_bitrate_720p", 16 * 1000 * 1000);
                if (maxBitrate < 16 * 1000 * 1000) {
                    res[0] = maxBitrate / 1000 / 1000 + "Mbps";
                } else {
                    res[0] = 100 + "Mbps";
                }
                res[1] = 9 + "Mbps";
                res[2] = 3 + "Mbps";
                break;
            case RESOLUTION_1080P:
                maxBitrate = PreferenceUtils.getDefaultInt("key_video_bitrate_1080p", 32 * 1000 * 1000);
                if (maxBitrate < 32 * 1000 * 1000) {
                    res[0] = maxBitrate / 1000 / 1000 + "Mbps";
                } else {
                    res[0] = 100 + "Mbps";
                }
                res[1] = 15 + "Mbps";
                res[2] = 10 + "Mbps";
                break;
            case RESOLUTION_540P:
                maxBitrate = PreferenceUtils.getDefaultInt("key_video_bitrate_540p", 8 * 1000 * 1000);
                if (maxBitrate < 8 * 1000 * 1000) {
                    res[0] = maxBitrate / 1000 / 1000 + "Mbps";
                } else {
                    res[0] = 25 + "Mbps";
                }
                // Double concatenation yields "3.75Mbps" and "1.25Mbps", matching the 3,750,000
                // and 1,250,000 values used by getVideoBitrate.
                res[1] = 3.75 + "Mbps";
                res[2] = 1.25 + "Mbps";
                break;
        }
        return res;
    }

    /**
     * Clears the stored "key_storage_location" on every call and always returns the app-specific
     * external files directory for "SmartMike+".
     */
    public static String getStorageLocation() {
        PreferenceUtils.clearFile("key_storage_location");
        return RecordManager.getContext().getApplicationContext().getExternalFilesDir("SmartMike+").getPath();
    }

    /**
     * Returns the index in RecordManager.getRecordDirs() whose path equals the app directory, or
     * -1 when no entry matches.
     */
    public static int getSelectedStorageLocationPosition() {
        String[] dirs = RecordManager.getRecordDirs();
        String appLoaction = getStorageLocation();
        for (int index = 0; index < dirs.length; index++) {
            if (appLoaction.equals(dirs[index])) {
                return index;
            }
        }
        return -1;
    }

    /**
     * index must be within RecordManager.getRecordDirs(). The chosen path is stored under
     * "key_storage_location", the key that getStorageLocation clears.
     */
    public static void setStorageLocation(int index) {
        String content = RecordManager.getRecordDirs()[index];
        PreferenceUtils.putDefaultString("key_storage_location", content);
    }

    /**
     * Both branches fall back to 1, which is BITRATE_MEDIUM. Unknown stored values map to
     * BITRATE_HIGH through fromValue.
     */
    public static VideoBitrate getVideoBitrate() {
        if (Build.VERSION.SDK_INT < 26)
            videoBitrate = VideoBitrate.fromValue(PreferenceUtils.getDefaultInt("key_video_bitrate", 1));
        else
            videoBitrate = VideoBitrate.fromValue(PreferenceUtils.getDefaultInt("key_video_bitrate", VideoBitrate.BITRATE_MEDIUM.getValue()));
        return videoBitrate;
    }

    public static void setVideoBitrate(VideoBitrate videoBitrate) {
        ParamterUtils.videoBitrate = videoBitrate;
        PreferenceUtils.putDefaultInt("key_video_bitrate", videoBitrate.getValue());
    }

    /**
     * Persists only custom high values. If the bitrate equals that resolution's fixed medium or
     * low value, for example 38,000,000 or 13,000,000 at 4K, it is skipped, so the per-resolution
     * key keeps the last custom high bitrate.
     */
    public static void setVideoBitrateRes(VideoResolution videoResolution, int videoBitrate) {
        switch (videoResolution) {
            case RESOLUTION_4K:
                if (videoBitrate != 13 * 1000 * 1000 && videoBitrate != 38 * 1000 * 1000) {
                    PreferenceUtils.putDefaultInt("key_video_bitrate_4k", videoBitrate);
                }
                break;
            case RESOLUTION_720P:
                if (videoBitrate != 3 * 1000 * 1000 && videoBitrate != 9 * 1000 * 1000) {
                    PreferenceUtils.putDefaultInt("key_video_bitrate_720p", videoBitrate);
                }
                break;
            case RESOLUTION_1080P:
                if (videoBitrate != 10 * 1000 * 1000 && videoBitrate != 15 * 1000 * 1000) {
                    PreferenceUtils.putDefaultInt("key_video_bitrate_1080p", videoBitrate);
                }
                break;
            case RESOLUTION_540P:
                if (videoBitrate != 1250 * 1000 && videoBitrate != 3750 * 1000) {
                    PreferenceUtils.putDefaultInt("key_video_bitrate_540p", videoBitrate);
                }
                break;
        }
    }

    /**
     * Each branch re-reads the bitrate preset from storage, up to twice. High returns the stored
     * custom value or the default for that resolution, while medium and low return fixed values:
     * at 1080P, high gives 32,000,000 by default, medium 15,000,000 and low 10,000,000. Any
     * resolution not listed returns 16,000,000.
     */
    public static int getVideoBitrate(VideoResolution videoResolution) {
        switch (videoResolution) {
            case RESOLUTION_4K:
                if (getVideoBitrate() == VideoBitrate.BITRATE_HIGH)
                    return PreferenceUtils.getDefaultInt("key_video_bitrate_4k", 72 * 1000 * 1000);
                if (getVideoBitrate() == VideoBitrate.BITRATE_MEDIUM) {
                    return 38 * 1000 * 1000;
                }
                return 13 * 1000 * 1000;
            case RESOLUTION_720P:
                if (getVideoBitrate() == VideoBitrate.BITRATE_HIGH)
                    return PreferenceUtils.getDefaultInt("key_video_bitrate_720p", 16 * 1000 * 1000);
                if (getVideoBitrate() == VideoBitrate.BITRATE_MEDIUM)
                    return 9 * 1000 * 1000;
                return 3 * 1000 * 1000;
            case RESOLUTION_1080P:
                if (getVideoBitrate() == VideoBitrate.BITRATE_HIGH)
                    return PreferenceUtils.getDefaultInt("key_video_bitrate_1080p", 32 * 1000 * 1000);
                if (getVideoBitrate() == VideoBitrate.BITRATE_MEDIUM)
                    return 15 * 1000 * 1000;
                return 10 * 1000 * 1000;
            case RESOLUTION_540P:
                if (getVideoBitrate() == VideoBitrate.BITRATE_HIGH)
                    return PreferenceUtils.getDefaultInt("key_video_bitrate_540p", 8 * 1000 * 1000);
                if (getVideoBitrate() == VideoBitrate.BITRATE_MEDIUM)
                    return 3750 * 1000;
                return 1250 * 1000;
        }
        return 16 * 1000 * 1000;
    }

    /**
     * Unknown stored rates fall back to 30 through FrameRate.fromValue.
     */
    public static FrameRate getVideoFramerate() {
        videoFramerate = FrameRate.fromValue(PreferenceUtils.getDefaultInt("key_frame_rate", FrameRate.FRAMERATE_30.getValue()));
        return videoFramerate;
    }

    public static void setVideoFramerate(FrameRate videoFramerate) {
        ParamterUtils.videoFramerate = videoFramerate;
        PreferenceUtils.putDefaultInt("key_frame_rate", videoFramerate.getValue());
    }


    public static void setServiceOpen(boolean serviceOpen) {
        ParamterUtils.serviceOpen = serviceOpen;
        PreferenceUtils.putDefaultBoolean("key_background_service", serviceOpen);
    }

    public static boolean isServiceOpen() {
        serviceOpen = PreferenceUtils.getDefaultBoolean("key_background_service", false);
        return serviceOpen;
    }

    public static void setPreRecording(boolean isPreRecording) {
        ParamterUtils.isPreRecording = isPreRecording;
        PreferenceUtils.putDefaultBoolean("key_pre_recording", isPreRecording);
    }


    /**
     * Restores defaults and pushes each one to the device and storage. Channel 0's monitor is kept
     * when hear aid is active, because setMonitor then drives the hear-aid volume. Note that
     * setGain stores the raw 50 while leaving the scaled 37 in the cached fields.
     */
    public static void resetModeParameters() {
        ansValue = DEFAULT_ANS;
        setAnsLevel(NoiseLevel.fromValue(ansValue));

        gainValue = DEFAULT_GAIN;
        secondGainValue = DEFAULT_GAIN;
        setGain(gainValue, 0);
        setGain(secondGainValue, 1);

        // enabledHearAid is checked first, so the stored hear-aid flag is only read for a device
        // that supports it.
        if (!(enabledHearAid() && isHearAid())) {
            monitorValue = DEFAULT_MONITOR;
        }
        secondMonitorValue = DEFAULT_MONITOR;
        setMonitor(monitorValue, 0);
        setMonitor(secondMonitorValue, 1);

        audioMix = DEFAULT_MIX;
        setAudioMix(audioMix);

        setMusicMix(true);

        setAgc(true, 0);

        setAgc(true, 1);

        setExtraGainValue(0, 0);
        setExtraGainValue(0, 1);
    }

    /**
     * Requires the channel to be connected with known device info, and firmware of at least 0.4.30
     * as compared by VersionUtils.
     */
    public static boolean supportAgc(int channel) {
        return SwissDeviceManager.getInstance().isChannelConnected(channel) && SwissDeviceManager.getInstance().getDeviceInfo(channel) != null && VersionUtils.compare(SwissDeviceManager.getInstance().getDeviceInfo(channel).getFirmwareVersion(), "0.4.30") >= 0;
    }

    /**
     * A stored 1, which is also the fallback, is expected to map to OPEN, so AGC reads as on when
     * nothing is stored.
     */
    public static boolean getAgc(int channel) {
        if (channel == 0) {
            agcState = SwitchState.fromValue(PreferenceUtils.getDefaultInt("key_agc_state", 1));
            return agcState == SwitchState.OPEN;
        } else {
            secondAgcState = SwitchState.fromValue(PreferenceUtils.getDefaultInt("key_second_agc_state", 1));
            return secondAgcState == SwitchState.OPEN;
        }
    }

    /**
     * Falls back to 0, the same raw value getPtzState uses for its off state.
     */
    public static SwitchState getAntishakeState() {
        antishakeState = SwitchState.fromValue(PreferenceUtils.getDefaultInt("key_anti_shake", 0));
        return antishakeState;
    }


    /**
     * Preset order matches bitrateRes: value 0 is high, 1 medium and 2 low. fromValue maps unknown
     * numbers to BITRATE_HIGH.
     */
    public enum VideoBitrate {
        BITRATE_HIGH(0),
        BITRATE_MEDIUM(1),
        BITRATE_LOW(2);
        private int value;

        VideoBitrate(int value) {
            this.value = value;
        }

        public static VideoBitrate fromValue(int number) {
            switch (number) {
                case 0:
                    return BITRATE_HIGH;
                case 1:
                    return BITRATE_MEDIUM;
                case 2:
                    return BITRATE_LOW;
            }
            return BITRATE_HIGH;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The value is the frame rate itself, so it is what gets persisted. fromValue maps unknown
     * numbers to 30.
     */
    public enum FrameRate {
        FRAMERATE_25(25),
        FRAMERATE_30(30),
        FRAMERATE_50(50),
        FRAMERATE_60(60);
        private int value;

        FrameRate(int value) {
            this.value = value;
        }

        public static FrameRate fromValue(int number) {
            switch (number) {
                case 25:
                    return FRAMERATE_25;
                case 30:
                    return FRAMERATE_30;
                case 50:
                    return FRAMERATE_50;
                case 60:
                    return FRAMERATE_60;
            }
            return FRAMERATE_30;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * fromValue maps unknown numbers to OFF.
     */
    public enum DualMode {
        OFF(0),
        UP_AND_DOWN(1),
        PIC_IN_PIC(2);
        private int value;

        DualMode(int value) {
            this.value = value;
        }

        public static DualMode fromValue(int number) {
            switch (number) {
                case 0:
                    return OFF;
                case 1:
                    return UP_AND_DOWN;
                case 2:
                    return PIC_IN_PIC;
            }
            return OFF;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Clamps the mix to 0..100 and maps it linearly onto 50..100 for
     * RecordingController.setQuality. A mix of 0 gives 50, 37 gives 68 (68.5 truncated), and 100
     * gives 100.
     */
    public static synchronized void setAudioMix(int mix) {
        LogUtils.info(TAG, "setAudioMix " + mix);
        audioMix = checkNum(mix);
        int zoomValue = (int) (audioMix * 0.5 + 50);
        RecordingController.getInstance().setQuality(zoomValue);
        PreferenceUtils.putDefaultInt("key_mix", audioMix);
    }

    /**
     * A null level is ignored without touching the device or storage. Otherwise the level goes to
     * both device channels and the phone-side processing before it is persisted.
     */
    public static synchronized void setAnsLevel(NoiseLevel level) {
        if (level == null)
            return;
        LogUtils.info(TAG, "setAnsLevel:" + level.toString());
        SwissDeviceManager.getInstance().setNoiseLevel(level, 0);
        SwissDeviceManager.getInstance().setNoiseLevel(level, 1);
        RecordingController.getInstance().setProcessMode(level);

        PreferenceUtils.putDefaultInt("key_ans", level.getValue());
    }

    /**
     * Sent to both channels, whether or not channel 1 is connected.
     */
    public static synchronized void setMusicMix(boolean isOpen) {
        musicMix = isOpen ? SwitchState.OPEN : SwitchState.CLOSE;
        SwissDeviceManager.getInstance().setMusicMix(musicMix, 0);
        SwissDeviceManager.getInstance().setMusicMix(musicMix, 1);
        PreferenceUtils.putDefaultInt("key_music_mix", musicMix.getValue());
    }

    public static int getMonitor(int channel) {
        if (channel == 1) {
            secondMonitorValue = PreferenceUtils.getDefaultInt("key_geek_mode_second_monitor", 90);
            return secondMonitorValue;
        } else {
            monitorValue = PreferenceUtils.getDefaultInt("key_geek_mode_monitor", 90);
            return monitorValue;
        }
    }

    /**
     * The raw value is cached and persisted unclamped, and phone-side monitoring is switched on
     * for any value above 0. Only the device monitor volume is clamped to 0..100.
     */
    public static synchronized void setMonitor(int num, int channel) {
        int monitor = num;
        LogUtils.info(TAG, "setMonitor:" + monitor);
        if (channel == 0) {
            monitorValue = monitor;
        } else {
            secondMonitorValue = monitor;
        }
        RecordingController.getInstance().setMonitoring(monitor > 0);
        if (enabledHearAid() && isHearAid()) {
            // maps 0..100 onto 40..60 dB and sends it as a percentage of 60 dB
            double max = Math.pow(10, 3);
            // For monitor 50, the exponent is (10 + 40) / 20 = 2.5, so amplitude is about 316.2
            // and the sent volume is (int) 31.6 = 31. Monitor 100 gives 100, monitor 1 gives 10,
            // and 0 is special-cased to 0.
            double amplitude = monitor == 0 ? 0.0 : Math.pow(10, ((monitor / 100.0 * 20) + 40) / 20.0);
            SwissDeviceManager.getInstance().setHearAidVolume((int) (amplitude / max * 100));
        } else {
            SwissDeviceManager.getInstance().setMonitorVolume(checkNum(monitor), channel);
        }
        PreferenceUtils.putDefaultInt(channel == 0 ?
                "key_geek_mode_monitor" : "key_geek_mode_second_monitor", monitor);
    }

    /**
     * Falls back to 0 dB on both channels.
     */
    public static int getExtraGainValue(int channel) {
        if (channel == 0) {
            extraGainValue = PreferenceUtils.getDefaultInt("key_extra_gain", 0);
            return extraGainValue;
        } else {
            secondExtraGainValue = PreferenceUtils.getDefaultInt("key_second_extra_gain", 0);
            return secondExtraGainValue;
        }
    }

    /**
     * Positive values get a leading plus: 6 gives "+6dB", -3 gives "-3dB" and 0 gives "0dB".
     */
    public static String getExtraGainRes(int channel) {
        if (channel == 0) {
            extraGainValue = PreferenceUtils.getDefaultInt("key_extra_gain", 0);
            if (extraGainValue > 0)
                return "+" + extraGainValue + "dB";
            else
                return extraGainValue + "dB";
        } else {
            secondExtraGainValue = PreferenceUtils.getDefaultInt("key_second_extra_gain", 0);
            if (secondExtraGainValue > 0)
                return "+" + secondExtraGainValue + "dB";
            else
                return secondExtraGainValue + "dB";
        }

    }

    /**
     * Sends 0 dB to the device without changing the stored extra gain, so a later
     * setExtraGainValue or sendParameters restores it.
     */
    public static void setExtraGainInvaild(int channel) {
        SwissDeviceManager.getInstance().setExtraGain(0.0, channel);
    }

    public static void setExtraGainValue(int gain, int channel) {
        if (channel == 0) {
            extraGainValue = gain;
            PreferenceUtils.putDefaultInt("key_extra_gain", gain);
        } else {
            secondExtraGainValue = gain;
            PreferenceUtils.putDefaultInt("key_second_extra_gain", gain);
        }
        SwissDeviceManager.getInstance().setExtraGain(gain, channel);
    }

    /**
     * The device receives 75% of the requested value under integer division, while storage keeps
     * the raw value. Input 50 sends 37 and persists 50, so later reads through
     * getModeParameters(3, ...) get 50 again and the value is not scaled twice.
     */
    public static synchronized void setGain(int num, int channel) {
        LogUtils.info(TAG, "setGain:" + num);
        if (channel == 0) {
            gainValue = num * 75 / 100;
        } else {
            secondGainValue = num * 75 / 100;
        }

        SwissDeviceManager.getInstance().setGain(channel == 0 ? gainValue : secondGainValue, channel);
        if (channel == 0) {
            PreferenceUtils.putDefaultInt("key_gain", num);
        } else {
            PreferenceUtils.putDefaultInt("key_second_gain", num);
        }
    }

    /**
     * False when the channel has no device info or reports the same device name that
     * sendParameters forces to AGC on.
     */
    public static boolean gainEnabled(int channel) {
        if (SwissDeviceManager.getInstance().getDeviceInfo(channel) == null)
            return false;
        else if (SwissDeviceManager.getInstance().getDeviceInfo(channel).getName().equals("SmartMikeSilver")) {
            return false;
        }
        return true;
    }


    public static SwitchState getPtzState() {
        ptzState = SwitchState.fromValue(PreferenceUtils.getDefaultInt("key_ptz", 0));
        return ptzState;
    }

    public static void setPtzState(SwitchState ptzState) {
        ParamterUtils.ptzState = ptzState;
        PreferenceUtils.putDefaultInt("key_ptz", ptzState.getValue());
    }


    /**
     * Hear aid is only offered on a single connected device: channel 1 must be disconnected, and
     * channel 0 must report the name "SmartMike+" with firmware at least 0.4.36.
     */
    public static boolean enabledHearAid() {
        DeviceInfo deviceInfo = SwissDeviceManager.getInstance().getDeviceInfo(0);
        return SwissDeviceManager.getInstance().isConnected()
                && !SwissDeviceManager.getInstance().isChannelConnected(1)
                && deviceInfo != null
                && deviceInfo.getName().equals("SmartMike+")
                && VersionUtils.compare(deviceInfo.getFirmwareVersion(), "0.4.36") >= 0;
    }

    /**
     * When enabling, AGC on channel 0 is opened on the device only, leaving the stored AGC
     * preference alone. When disabling, the stored AGC state is re-applied through setAgc. The
     * final setMonitor call re-sends channel 0's stored monitor, so it now goes through the
     * hear-aid volume path or the plain monitor path to match the new state.
     */
    public static void setHearAid(boolean isOpenHearAid) {
        isHearAid = isOpenHearAid;
        if (isHearAid) {
            SwissDeviceManager.getInstance().setAgcState(isOpenHearAid ? SwitchState.OPEN : agcState, 0);
        } else {
            setAgc(getAgc(0), 0);
        }
        SwissDeviceManager.getInstance().setHearAidState(isOpenHearAid ? SwitchState.OPEN : SwitchState.CLOSE, 0);
        PrefsUtil.putBoolean("key_hear_aid", isOpenHearAid);
        setMonitor(getMonitor(0), 0);
    }

    /**
     * Any state other than 1 or 2 sends TWINKLE, but the raw state is still cached and persisted.
     * The effect goes to both channels.
     */
    public static synchronized void setLightState(int state) {
        LogUtils.info(TAG, "setLightState:" + state);
        lightState = state;
        LightEffect effect = LightEffect.TWINKLE;
        switch (state) {
            case 0://Twinkle
                effect = LightEffect.TWINKLE;
                break;
            case 1://Breathing
                effect = LightEffect.BREATHING;
                break;
            case 2://CLOSE
                effect = LightEffect.CLOSE;
                break;
        }
        SwissDeviceManager.getInstance().setLightEffect(effect, 0);
        SwissDeviceManager.getInstance().setLightEffect(effect, 1);
        PreferenceUtils.putDefaultInt("key_light_state", state);
    }

    public static synchronized void setLightTwinkle(LightStyle lightStyle, int channel) {
        SwissDeviceManager.getInstance().setLightStyle(lightStyle, channel);
    }

    /**
     * Buckets a percentage into five steps: above 80 gives 100, 61..80 gives 80, 41..60 gives 60,
     * 21..40 gives 40, and anything else, including 0 and negatives, gives 20. For example, 61
     * gives 80 and 60 gives 60.
     */
    public static int getBatteryLevel(int battery) {
        if (battery > 80) {
            return 100;
        } else if (battery > 60) {
            return 80;
        } else if (battery > 40) {
            return 60;
        } else if (battery > 20) {
            return 40;
        } else {
            return 20;
        }
    }

    /**
     * Range 0 gives 0, 1 gives 2.0, 2 gives 0.1, and any other range gives 0.
     */
    public static float getBeautyParam(int range) {
        switch (range) {
            case 0:
                return 0F;
            case 1:
                return 2.0F;
            case 2:
                return 0.1F;
        }
        return 0;
    }

    /**
     * AGC state is applied to the device and persisted at once. When AGC is off, the raw stored
     * gain is re-sent 100 ms later on the app handler. The delayed task re-checks the static field
     * when it runs, so if AGC is switched back on within that window the gain is not re-sent.
     */
    public static synchronized void setAgc(boolean bgc, int channel) {
        if (channel == 0) {
            agcState = bgc ? SwitchState.OPEN : SwitchState.CLOSE;
            SwissDeviceManager.getInstance().setAgcState(agcState, 0);
            PreferenceUtils.putDefaultInt("key_agc_state", agcState.getValue());
            ApiUtils.getAppHandler().postDelayed(() -> {
                if (agcState == SwitchState.CLOSE) {
                    setGain(getModeParameters(3, 0), 0);
                }

            }, 100);

        } else {
            secondAgcState = bgc ? SwitchState.OPEN : SwitchState.CLOSE;
            SwissDeviceManager.getInstance().setAgcState(secondAgcState, 1);
            PreferenceUtils.putDefaultInt("key_second_agc_state", secondAgcState.getValue());
            ApiUtils.getAppHandler().postDelayed(() -> {
                if (secondAgcState == SwitchState.CLOSE) {
                    setGain(getModeParameters(3, 1), 1);
                }

            }, 100);
        }
    }

    public static void setAntishakeState(SwitchState antishakeState) {
        ParamterUtils.antishakeState = antishakeState;
        PreferenceUtils.putDefaultInt("key_anti_shake", antishakeState.getValue());
    }

    public static DualMode getDualMode() {
        dualMode = DualMode.fromValue(PreferenceUtils.getDefaultInt("key_dual_mode", DualMode.OFF.getValue()));
        return dualMode;
    }

    public static void setDualMode(DualMode dualMode) {
        ParamterUtils.dualMode = dualMode;
        PreferenceUtils.putDefaultInt("key_dual_mode", dualMode.getValue());
    }

    /**
     * Falls back to 20 when nothing is stored.
     */
    public static int getBeautifyLevel() {
        beautifyLevel = PreferenceUtils.getDefaultInt("key_beautify_level", 20);
        return beautifyLevel;
    }

    public static void setBeautifyLevel(int beautifyLevel) {
        ParamterUtils.beautifyLevel = beautifyLevel;
        PreferenceUtils.putDefaultInt("key_beautify_level", beautifyLevel);
    }

    // true when exactly one of the first mic, the second mic and the phone mic is open
    public static boolean onlyOneOpen() {
        boolean firstOpen = isMikeOpen(0) || (isHeadsetOpen(0) && BaseActivity.isMicActive[0]);
        boolean secondOpen = isMikeOpen(1) || (isHeadsetOpen(1) && BaseActivity.isMicActive[1]);
        boolean phoneOpen = isPhoneOpen();
        return (firstOpen && !secondOpen && !phoneOpen)
                || (!firstOpen && secondOpen && !phoneOpen)
                || (!firstOpen && !secondOpen && phoneOpen);
    }

    //双麦模式，两个麦都可用
    public static boolean isTwsMode() {
        // Unlike onlyOneOpen, this ignores the phone mic entirely.
        return SwissDeviceManager.getInstance().isChannelConnected(1) && (isMikeOpen(1) || (isHeadsetOpen(1) && BaseActivity.isMicActive[1])) && SwissDeviceManager.getInstance().isChannelConnected(0) && (isMikeOpen(0) || (isHeadsetOpen(0) && BaseActivity.isMicActive[0]));
    }

    /**
     * Picks the device active mode from the stored flags. A headset only counts while
     * BaseActivity.isMicActive[channel] is true, and channel must be a valid index into that
     * array. For channel 1, a disconnected mic reads as closed, so the choice falls to the headset
     * or to BOTH_INACTIVE. The stored AGC state is then re-applied, which may re-send gain 100 ms
     * later.
     */
    public static void initMicStatus(int channel) {
        if (isMikeOpen(channel) && isHeadsetOpen(channel) && BaseActivity.isMicActive[channel]) {
            SwissDeviceManager.getInstance().setActiveMode(ActiveMode.BITMAP_BOTH_ACTIVE, channel);
        } else if (isMikeOpen(channel)) {
            SwissDeviceManager.getInstance().setActiveMode(ActiveMode.BITMAP_MIKE_ACTIVE, channel);
        } else if (isHeadsetOpen(channel) && BaseActivity.isMicActive[channel]) {
            SwissDeviceManager.getInstance().setActiveMode(ActiveMode.BITMAP_HEADSET_ACTIVE, channel);
        } else {
            SwissDeviceManager.getInstance().setActiveMode(ActiveMode.BITMAP_BOTH_INACTIVE, channel);
        }

        setAgc(getAgc(channel), channel);
    }

    /**
     * Chooses the mic icon family and the alpha of both views from the open flags and isMicActive,
     * using the battery bucket from getBatteryLevel. Because that bucket is always 20, 40, 60, 80
     * or 100, each switch's default case only repeats the 100 icon.
     */
    public static void setMicStatusRes(ImageView ivMicStatus, ImageView ivHeadsetStatus, int channel) {
        int battery = ParamterUtils.getBatteryLevel(DeviceManager.getInstance().getBattery(channel));
        int res = 0;
        // An inactive mic with the mike open shows the plain battery icon at full opacity, before
        // the both-open check is reached.
        if (!BaseActivity.isMicActive[channel] && isMikeOpen(channel)) {
            switch (battery) {
                case 100:
                    res = R.mipmap.icon_mike_100;
                    break;
                case 80:
                    res = R.mipmap.icon_mike_80;
                    break;
                case 60:
                    res = R.mipmap.icon_mike_60;
                    break;
                case 40:
                    res = R.mipmap.icon_mike_40;
                    break;
                case 20:
                    res = R.mipmap.icon_mike_20;
                    break;
                default:
                    res = R.mipmap.icon_mike_100;
                    break;
            }
            ivMicStatus.setImageResource(res);
            ivMicStatus.setAlpha(1f);
            ivHeadsetStatus.setAlpha(1f);
        } else if (isMikeOpen(channel) && isHeadsetOpen(channel) && BaseActivity.isMicActive[channel]) {
            switch (battery) {
                case 100:
                    res = R.mipmap.icon_mike_on_100;
                    break;
                case 80:
                    res = R.mipmap.icon_mike_on_80;
                    break;
                case 60:
                    res = R.mipmap.icon_mike_on_60;
                    break;
                case 40:
                    res = R.mipmap.icon_mike_on_40;
                    break;
                case 20:
                    res = R.mipmap.icon_mike_on_20;
                    break;
                default:
                    res = R.mipmap.icon_mike_on_100;
                    break;
            }
            ivMicStatus.setImageResource(res);
            ivMicStatus.setAlpha(1f);
            ivHeadsetStatus.setAlpha(1f);
        } else if (isMikeOpen(channel)) {
            switch (battery) {
                case 100:
                    res = R.mipmap.icon_mike_onoff_100;
                    break;
                case 80:
                    res = R.mipmap.icon_mike_onoff_80;
                    break;
                case 60:
                    res = R.mipmap.icon_mike_onoff_60;
                    break;
                case 40:
                    res = R.mipmap.icon_mike_onoff_40;
                    break;
                case 20:
                    res = R.mipmap.icon_mike_onoff_20;
                    break;
                default:
                    res = R.mipmap.icon_mike_onoff_100;
                    break;
            }
            ivMicStatus.setImageResource(res);
            ivMicStatus.setAlpha(1f);
            ivHeadsetStatus.setAlpha(1f);
        } else if (isHeadsetOpen(channel) && BaseActivity.isMicActive[channel]) {
            switch (battery) {
                case 100:
                    res = R.mipmap.icon_mike_offon_100;
                    break;
                case 80:
                    res = R.mipmap.icon_mike_offon_80;
                    break;
                case 60:
                    res = R.mipmap.icon_mike_offon_60;
                    break;
                case 40:
                    res = R.mipmap.icon_mike_offon_40;
                    break;
                case 20:
                    res = R.mipmap.icon_mike_offon_20;
                    break;
                default:
                    res = R.mipmap.icon_mike_offon_100;
                    break;
            }
            ivMicStatus.setImageResource(res);
            ivMicStatus.setAlpha(1f);
            ivHeadsetStatus.setAlpha(1f);
        } else {
            // At this point the mike is known to be closed, so this test only depends on
            // isMicActive. An inactive mic dims both views, while an active mic with its headset
            // closed shows the off icon and dims only the headset view.
            if (!isMikeOpen(channel) && !BaseActivity.isMicActive[channel]) {
                switch (battery) {
                    case 100:
                        res = R.mipmap.icon_mike_100;
                        break;
                    case 80:
                        res = R.mipmap.icon_mike_80;
                        break;
                    case 60:
                        res = R.mipmap.icon_mike_60;
                        break;
                    case 40:
                        res = R.mipmap.icon_mike_40;
                        break;
                    case 20:
                        res = R.mipmap.icon_mike_20;
                        break;
                    default:
                        res = R.mipmap.icon_mike_100;
                        break;
                }
                ivMicStatus.setImageResource(res);
                ivMicStatus.setAlpha(0.4f);
                ivHeadsetStatus.setAlpha(0.4f);
            } else {
                switch (battery) {
                    case 100:
                        res = R.mipmap.icon_mike_off_100;
                        break;
                    case 80:
                        res = R.mipmap.icon_mike_off_80;
                        break;
                    case 60:
                        res = R.mipmap.icon_mike_off_60;
                        break;
                    case 40:
                        res = R.mipmap.icon_mike_off_40;
                        break;
                    case 20:
                        res = R.mipmap.icon_mike_off_20;
                        break;
                    default:
                        res = R.mipmap.icon_mike_off_100;
                        break;
                }
                ivMicStatus.setImageResource(res);
                ivMicStatus.setAlpha(1f);
                ivHeadsetStatus.setAlpha(0.4f);
            }

        }
    }
}
