/*
 * Base activity for recording screens: it holds a RecorderManager that subclasses build in
 * createRecorder, and it starts or stops that recorder through switchRecordState. Recorder
 * callbacks (onStarted, onStopped) post messages to a WeakHandler, which runs on the handler's
 * thread to refresh the elapsed-time text every 500 ms, read the output path and hand the finished
 * file to onRecordFileReady. Shared flags (readyToRecord, savePending, pendingSave, focusLocked,
 * paused) decide whether a tap, a resume, a device change or a Bluetooth trigger may toggle
 * recording at that moment. When a device connects or disconnects mid-recording, recording can
 * stop and a new recorder can replace the old one, which is kept so its stop callback still reads
 * the right path. Analytics maps are built and sent when recording starts and when it ends.
 */
package com.torbelio.voice.mobile.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.DeviceQuirks;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.GridMode;
import com.torbelio.common.crash.CrashReporter;
import com.torbelio.library.ui.views.CircleImageView;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.mike.R;
import com.torbelio.voice.config.RecordMode;
import com.torbelio.voice.recording.PermissionUtil;
import com.torbelio.voice.recording.PreferenceUtils;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.torbelio.voice.mobile.widget.dialogs.DialogUtils;
import com.solvifen.peldetia.receiver.PhoneStateMonitor;
import com.solvifen.peldetia.views.SoundDanceView;
import com.solvifen.media.util.VideoSettings;
import com.solvifen.util.DateUtils;
import com.solvifen.util.ToastUtil;
import com.solvifen.util.WakeLockManager;
import com.solvifen.device.DeviceManager;
import com.solvifen.device.RecordAudioManager;
import com.solvifen.device.RecordStateListener;
import com.solvifen.device.RecordVideoManager;
import com.solvifen.device.RecorderManager;
import com.solvifen.recording.RecordingController;
import com.solvifen.service.RecordService;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.listener.RecordParams;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.core.model.SwitchState;
import com.solvifen.swiss.core.util.Logger;
import com.solvifen.swiss.core.util.WeakHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses supply the recorder, the show/hide and reset of the recording UI, and the reaction to
 * device updates, and may override the empty hooks such as onRecordFileReady,
 * onRecordDurationReached and onHandlerMessage.
 */
public abstract class AbsRecordActivity
        extends BaseActivity
        implements RecordStateListener, PhoneStateMonitor.PhoneCallCallback {
    /**
     * Set true in onPause and false in onResume, and passed to recorder.finish. While it is true,
     * switchRecordState skips the focus-lock and fast-click checks, so a stop requested from the
     * background is not rejected.
     */
    public boolean paused;
    /**
     * Null until the first resume that finds the service in START, or until a device change
     * replaces it. isRecording treats null as not recording.
     */
    protected RecorderManager recorder;
    /**
     * The request codes are distinct so that onRequestPermissionsResult can match a result to its
     * request. This class acts only on REQUEST_CODE_RECORD_AUDIO and REQUEST_CODE_CAMERA.
     */
    static final int REQUEST_CODE_EXTRA = 0xBC0;
    static final int REQUEST_CODE_RECORD_AUDIO = 0xBC1;
    static final int REQUEST_CODE_CAMERA = 0xBC2;
    static final int REQUEST_CODE_WRITE_STORAGE = 0xBC3;
    static final int REQUEST_CODE_SETTINGS = 0xBC4;
    /**
     * Message ids handled by the handler below. MSG_SHOW_FPS_LOW_TIP shows and
     * MSG_HIDE_FPS_LOW_TIP hides the low-fps tip, and any id not listed, including MSG_RESERVED_3003, falls through to onHandlerMessage.
     */
    protected static final int MSG_PRE_RECORD_STATE = 1001;
    protected static final int MSG_PREPARE = 1000;
    /**
     * Its obj carries the Boolean onSaveReturn of the toggle that was deferred, so the replay uses
     * the same argument.
     */
    protected static final int MSG_DELAYED_SAVE = 1002;
    /**
     * Posted 500 ms after recording starts, then re-posted by its own handler case for as long as
     * the recorder reports recording.
     */
    protected static final int MSG_UPDATE_TIMER = 0xBB8;
    /**
     * Sent from onStopped so that onRecordStopped runs on the handler's thread and not on the
     * recorder's callback thread.
     */
    protected static final int MSG_RECORD_STOPPED = 0xBB9;
    protected static final int MSG_RECORD_FILE_READY = 0xBBA;
    protected static final int MSG_RESERVED_3003 = 0xBBB;
    protected static final int MSG_SHOW_FPS_LOW_TIP = 0xBBC;
    protected static final int MSG_HIDE_FPS_LOW_TIP = 0xBBD;
    protected static final int MSG_PLAY_BROADCAST = 0xBBE;

    /**
     * Compared with RecordMode.VLOG to choose the video or audio analytics event and to decide
     * whether the analytics maps include video settings.
     */
    protected RecordMode vlogMode = RecordMode.VLOG;
    protected RecordMode vlogButtonMode = RecordMode.INTERVIEW;
    protected RecordMode recordModeButtonMode = RecordMode.RECORD;
    private long startTime = 0;
    /**
     * Any value other than 1 makes resumeRecording force sensor-portrait and wait 1000 ms before
     * it configures the recorder. The value is also reported through trackVideoMode.
     */
    protected int orientationMode = 1;
    protected boolean musicPlaying = false;
    /**
     * Cleared whenever a start or stop is issued. It is set back in onStopped, in resumeRecording,
     * and 1000 ms after onStarted through MSG_ENABLE_RESTART. While it is false, switchRecordState
     * rejects every toggle except a save-return one.
     */
    protected boolean readyToRecord = true;
    /**
     * Noise-suppression level that switchRecordState writes back to ParamterUtils on stop, because
     * a start may have switched suppression OFF.
     */
    public int ansLevel = 0;
    /** Pref key_geek_mode (ActSetting), read again on every resume. */
    protected boolean geekMode = false;
    private boolean savingFlag = false;
    /**
     * The onSaveReturn value of the last toggle that reached the permission check.
     * onRequestPermissionsResult replays it. onStopped overwrites it only while it is false, and
     * onRecordStopped clears it.
     */
    private boolean pendingSave = false;
    /**
     * Set in onStopped only when no save-return stop was pending.
     */
    public boolean needsRestart;
    /**
     * True from the moment a toggle is deferred until the MSG_DELAYED_SAVE message fires. A
     * save-return toggle that runs in between also clears it, and the deferred message then does
     * nothing.
     */
    protected boolean savePending = false;
    /**
     * Empty by default and after clearRecordPath. It takes the current recorder's output path when
     * a start succeeds, and the stopped recorder's path in onRecordStopped when
     * RecordAudioManager.recordingRequested is set.
     */
    protected String recordPath = "";
    /** Recorder stopped and replaced by a device change; its stop callback reads this one's path. */
    private RecorderManager stoppedRecorder;
    /**
     * Once elapsedTime exceeds 5000 ms, onRecordDurationReached fires once for that recording.
     * startRecording resets durationNotified, so each new recording gets its own call.
     */
    private final long minDurationMs = 5 * 1000;
    protected long elapsedTime = 0;
    private boolean durationNotified = false;
    /**
     * Stays true until the first resume that finds the service in START creates the recorder.
     * While it is true, setTimerRunning acquires the wake lock and onHomeBack stops an active
     * recording.
     */
    protected boolean initialStart = true;
    protected boolean backCamera = false;
    protected CameraFacing[] facings = new CameraFacing[]{CameraFacing.FRONT};
    /**
     * When true, and channel 1 is not enabled on SwissDeviceManager, noise suppression is set OFF
     * before each start.
     */
    protected boolean ansEnabled = false;
    /**
     * Values 0 to 5 map to filter names in both analytics maps. Any other value stores a null
     * record_filter entry.
     */
    protected int filterIndex = 0;
    protected boolean autoRecord;
    protected ImageView audioRecordButton;
    protected TextView timeText;
    protected ImageView vlogButton;
    protected SoundDanceView leftSoundView;
    protected SoundDanceView rightSoundView;
    protected CircleImageView thumbnailView;
    /**
     * Loaded in initData. releaseRecorder cancels it and nulls it.
     */
    protected AlphaAnimation blinkAnimation;
    /**
     * While this view is visible, switchRecordState rejects every toggle, including a stop.
     */
    protected View rootView;
    protected CommonDialog tipDialog;
    protected CameraView cameraView;
    /**
     * Raised for 1000 ms after each recorder start or end callback. While it is raised and the
     * activity is not paused, switchRecordState rejects toggles.
     */
    private boolean focusLocked = false;
    @SuppressLint("HandlerLeak")
    protected Handler handler = new WeakHandler<AbsRecordActivity>(this) {
        @Override
        public void handleMessage(Message msg, final AbsRecordActivity activity) {
            switch (msg.what) {
                case MSG_PRE_RECORD_STATE:
                    // The level monitor starts only when nothing is recording and the service is
                    // not in START, so a queued message cannot start it over a running recording.
                    if (!isRecording() && RecordService.State.START != RecordService.state) {
                        setPreRecording(true);
                    }
                    return;
                case MSG_DELAYED_SAVE:
                    // The buttons are enabled again before the replay. If the level controller
                    // still reports started, the replayed switchRecordState defers once more for
                    // another 1000 ms.
                    if (savePending) {
                        vlogButton.setClickable(true);
                        audioRecordButton.setClickable(true);
                        savePending = false;
                        switchRecordState((Boolean) msg.obj);
                    }
                    return;
                case MSG_UPDATE_TIMER:
                    // The time comes from the recorder and not from a local counter, so pauses
                    // inside the recorder are reflected. The re-post depends on isRecording, so
                    // the loop ends by itself after a stop. For example, a reading of 5200 ms
                    // exceeds 5000 and fires onRecordDurationReached once. A reading of exactly
                    // 5000 does not fire it.
                    if (activity.recorder != null && activity.timeText != null) {
                        activity.elapsedTime = activity.recorder.getRecordTime();
                        activity.timeText.setText(DateUtils.formatElapsedTimeShort(activity.elapsedTime));
                        if (activity.isRecording()) {
                            activity.handler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, 500);
                        }
                        if (!activity.durationNotified && activity.elapsedTime > minDurationMs) {
                            onRecordDurationReached();
                            activity.durationNotified = true;
                        }
                    }
                    return;
                case MSG_RECORD_STOPPED:
                    activity.onRecordStopped();
                    return;
                case MSG_RECORD_FILE_READY:
                    // Reads the path from the current recorder. A recorder swapped out by a device
                    // change is read later in onRecordStopped instead.
                    activity.clearRecordPath();
                    activity.recordPath = activity.recorder.getOutputPath();
                    return;
                case MSG_SHOW_FPS_LOW_TIP:
                    activity.showFpsLowTip();
                    return;
                case MSG_HIDE_FPS_LOW_TIP:
                    activity.hideFpsLowTip();
                    return;
                case MSG_PLAY_BROADCAST:
                    // Sent 4000 ms after startRecording. stopRecording removes it, so a recording
                    // stopped within 4 s sends no play broadcast.
                    mActivity.sendBroadcast(new Intent("SmartMike_Record_play"));
                    return;
                case MSG_ENABLE_RESTART:
                    // Re-allows toggling 1000 ms after onStarted, whether or not the start
                    // succeeded.
                    readyToRecord = true;
                    return;
                default:
                    activity.onHandlerMessage(msg);
            }
        }
    };
    protected static final int MSG_ENABLE_RESTART = 0xBBF;
    /**
     * Passed to recorder.start. Each start or end callback locks toggling for 1000 ms through
     * focusLocked, so a tap arriving right after a state change is rejected. Each delayed post
     * clears the flag on its own schedule.
     */
    protected RecordParams recordCallback = new RecordParams() {

        @Override
        public void onRecordStart(int result) {
            focusLocked = true;
            handler.postDelayed(() -> focusLocked = false, 1000);
        }

        @Override
        public void onRecordEnd(int result) {
            focusLocked = true;
            handler.postDelayed(() -> focusLocked = false, 1000);
        }
    };

    public AbsRecordActivity() {
        super();
    }

    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void initData() {
        autoRecord = getIntent().getBooleanExtra("auto_record", false);
        blinkAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.anim_alpha);
        if (SwissDeviceManager.getInstance().isEnabled(0)) {
            onDeviceModify(deviceName, true, 0);
        }
        if (SwissDeviceManager.getInstance().isEnabled(1)) {
            onDeviceModify(deviceName, true, 1);
        }
    }

    protected abstract RecorderManager createRecorder();

    /**
     * Three paths. With autoRecord, the flag is consumed once: a running recording is stopped at
     * once, otherwise a start is posted after 500 ms. With the service in START, the recorder is
     * built on the first resume and prepared after an optional 1000 ms rotation delay, and the
     * timer runs only if prepare succeeds. In any other case only readyToRecord is reset.
     */
    private void resumeRecording() {
        readyToRecord = true;
        if (autoRecord) {
            autoRecord = false;
            if (isRecording()) {
                switchRecordState(false);
            } else {
                ApiUtils.getAppHandler().postDelayed(() -> switchRecordState(false), 500);
            }
        } else if (RecordService.State.START == RecordService.state) {
            // Copied before initialStart is cleared because the posted lambda runs later. Without
            // the copy, onDeviceUpdated would never run on the first start.
            final boolean firstStart = initialStart;
            if (initialStart) {
                initialStart = false;
                recorder = createRecorder();
            }
            int delay = 0;
            if (orientationMode != 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                delay = 1000;
            }
            ApiUtils.getAppHandler().postDelayed(() -> {
                onRecordConfigured(RecordMode.RECORD, false, musicPlaying, false, 0);
                if (firstStart) {
                    onDeviceUpdated(deviceName);
                }
                if (recorder.prepare()) {
                    setTimerRunning(true);
                }
            }, delay);
        }
    }

    /**
     * Prefers stoppedRecorder when a device change swapped the recorder, so the path comes from
     * the recorder that actually stopped. It is nulled so the next stop reads the current
     * recorder. If RecordAudioManager.recordingRequested is false, the path from
     * MSG_RECORD_FILE_READY is kept. onRecordFileReady runs on every stop, possibly with an empty
     * path.
     */
    private void onRecordStopped() {
        setTimerRunning(false);
        RecorderManager stopped = stoppedRecorder != null ? stoppedRecorder : recorder;
        stoppedRecorder = null;
        if (RecordAudioManager.recordingRequested) {
            recordPath = stopped.getOutputPath();
        }
        if (pendingSave) {
            pendingSave = false;
        }
        onRecordFileReady(recordPath);
    }

    /**
     * Called from onDestroy. The recorder is finished only if it is still recording, with paused
     * passed through. The controller is released in every case.
     */
    private void releaseRecorder() {
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
            blinkAnimation = null;
        }
        WakeLockManager.getInstance().releaseWakeLock();
        if (recorder != null && isRecording()) {
            recorder.finish(paused);
        }
        RecordingController.getInstance().releaseAll();
    }

    /**
     * Builds the string map sent with the end-of-record event. Mixer and audio entries appear only
     * while DeviceManager reports a non-empty device name, and video entries only in VLOG mode.
     * Unmapped switch values store null, for example key_ans 4 gives a null denoise_value.
     * Compared with collectRecordStartInfo, its keys are resolution and grid (not resolution_state
     * and grid_state), it names BITRATE_LOW economy (not mild), and it adds duration.
     */
    private Map collectRecordSettings() {
        boolean usingDevice = !"".equals(DeviceManager.getInstance().getDeviceName());
        boolean isVlogMode = vlogMode == RecordMode.VLOG;
        Map<String, String> settings = new HashMap<>();
        String filterName = null;
        switch (filterIndex) {
            case 0:
                filterName = "Original";
                break;
            case 1:
                filterName = "Berlin";
                break;
            case 2:
                filterName = "Shinjuku";
                break;
            case 3:
                filterName = "Honolulu";
                break;
            case 4:
                filterName = "Florida";
                break;
            case 5:
                filterName = "Seattle";
                break;
        }
        settings.put("record_filter", filterName);
        if (usingDevice) {
            settings.put("audio_param_mode", PreferenceUtils.getDefaultBoolean("key_auto_mode", true) ? "Automatic" : "Professional");
            settings.put("smartmike", PreferenceUtils.getDefaultBoolean("key_mike_open", false) ? "open" : "close");
            settings.put("external_mic", PreferenceUtils.getDefaultBoolean("key_headset_open", false) ? "open" : "close");
            // The key concatenates the channel number, for example automatic_gain_0. The channel-1
            // keys are added only in TWS mode.
            settings.put("automatic_gain_" + 0, ParamterUtils.getAgc(0) ? "open" : "close");
            settings.put("gain_value_" + 0, PreferenceUtils.getDefaultInt("key_gain", 0) + "");
            settings.put("monitor_value_" + 0, PreferenceUtils.getDefaultInt("key_geek_mode_monitor", 0) + "");
            if (ParamterUtils.isTwsMode()) {
                settings.put("automatic_gain_" + 1, ParamterUtils.getAgc(1) ? "open" : "close");
                settings.put("gain_value_" + 1, PreferenceUtils.getDefaultInt("key_second_gain", 0) + "");
                settings.put("monitor_value_" + 1, PreferenceUtils.getDefaultInt("key_geek_mode_second_monitor", 0) + "");
            }
            settings.put("mike_mix_value", PreferenceUtils.getDefaultInt("key_mix", 0) + "");
            int ans = PreferenceUtils.getDefaultInt("key_ans", 0);
            String ansDescription = null;
            switch (ans) {
                case 1:
                    ansDescription = "economy";
                    break;
                case 0:
                    ansDescription = "close";
                    break;
                case 2:
                    ansDescription = "medium";
                    break;
                case 3:
                    ansDescription = "high";
                    break;
            }
            settings.put("denoise_value", ansDescription);
            settings.put("music_mix", SwitchState.fromValue(PreferenceUtils.getDefaultInt("key_music_mix", 0)) == SwitchState.OPEN ? "open" : "close");
            settings.put("music_mix_value", ParamterUtils.getModeParameters(0, 0) + "");

            if (isVlogMode) {
                VideoSettings.VideoResolution resolution = VideoSettings.VideoResolution.fromCode(PreferenceUtils.getDefaultInt("key_resolution", VideoSettings.VideoResolution.RESOLUTION_720P.getCode()));
                String resolutionDescription = null;
                switch (resolution) {
                    case RESOLUTION_540P:
                        resolutionDescription = "540P";
                        break;
                    case RESOLUTION_720P:
                        resolutionDescription = "720P";
                        break;
                    case RESOLUTION_1080P:
                        resolutionDescription = "1080P";
                        break;
                    case RESOLUTION_4K:
                        resolutionDescription = "4K";
                        break;
                }
                settings.put("resolution", resolutionDescription);

                ParamterUtils.VideoBitrate bitrate = ParamterUtils.getVideoBitrate();
                String rateDescription = null;
                switch (bitrate) {
                    case BITRATE_LOW:
                        rateDescription = "economy";
                        break;
                    case BITRATE_MEDIUM:
                        rateDescription = "medium";
                        break;
                    case BITRATE_HIGH:
                        rateDescription = "high";
                        break;
                }
                settings.put("video_rate", rateDescription);

                ParamterUtils.FrameRate frameRate = ParamterUtils.getVideoFramerate();
                String framerateDescription = null;
                switch (frameRate) {
                    case FRAMERATE_25:
                        framerateDescription = "25";
                        break;
                    case FRAMERATE_30:
                        framerateDescription = "30";
                        break;
                    case FRAMERATE_50:
                        framerateDescription = "50";
                        break;
                    case FRAMERATE_60:
                        framerateDescription = "60";
                        break;
                }
                settings.put("frame_rate", framerateDescription);
                settings.put("grid",cameraView.getGrid()!= GridMode.OFF?"open":"close");
                settings.put("audio_file_format", getResources().getString(ParamterUtils.getAudioFormatRes()));
                settings.put("switch_preview_mode", ParamterUtils.isPreRecording() ? "open" : "close");
                // Taken from the on-screen timer text. stopRecording builds this map before
                // finish, and the text is reset to zero only later in onRecordStopped, so the map
                // holds the last displayed duration.
                settings.put("duration", timeText.getText().toString());
            }
        }
        settings.put("phone_mic", PreferenceUtils.getDefaultBoolean("key_phone_open", false) ? "open" : "close");
        return settings;
    }

    /**
     * Builds the object map sent with the start-of-record event. It includes time, locale, lens,
     * filter and aspect ratio in every case, and device or video entries under the same conditions
     * as collectRecordSettings. The video entries add beauty level and focus-lock support.
     */
    private Map collectRecordStartInfo() {
        boolean usingDevice = !"".equals(DeviceManager.getInstance().getDeviceName());
        boolean isVlogMode = vlogMode == RecordMode.VLOG;
        Map<String, Object> settings = new HashMap<>();
        Date date = new Date();
        // Subtracts the default zone's offset for this instant, including daylight time, to reach
        // UTC. The next lines add 8 hours through Calendar.HOUR, and the lenient Calendar carries
        // any overflow into the day. For example, 12:00 local at UTC+2 becomes 10:00 and is
        // formatted as 18:00.
        date = new Date(date.getTime() - Calendar.getInstance().getTimeZone().getOffset(date.getTime()));
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) + 8);
        settings.put("record_start", DateFormat.format("yyyy-MM-dd HH:mm:ss", cal.getTime()));


        settings.put("record_region", Locale.getDefault().getCountry());
        settings.put("record_language", Locale.getDefault().getDisplayLanguage());

        //lens state
        String lense = null;
        // More than one active facing is reported as Dual-Camera. Otherwise the first facing is
        // mapped, and any facing not listed leaves lens_state null.
        if (cameraView.getFacing().length > 1) {
            lense = "Dual-Camera";
        } else {
            switch (cameraView.getFacing()[0]) {
                case FRONT:
                    lense = "Front";
                    break;
                case BACK_WIDE:
                    lense = "Wide-Angle";
                    break;
                case BACK_TELE:
                    lense = "Telephoto";
                    break;
                case BACK_NORMAL:
                    lense = "Back";
                    break;
            }
        }
        settings.put("lens_state", lense);
        //filter
        String filterName = null;
        switch (filterIndex) {
            case 0:
                filterName = "Original";
                break;
            case 1:
                filterName = "Berlin";
                break;
            case 2:
                filterName = "Shinjuku";
                break;
            case 3:
                filterName = "Honolulu";
                break;
            case 4:
                filterName = "Florida";
                break;
            case 5:
                filterName = "Seattle";
                break;
        }
        settings.put("record_filter", filterName);
        //aspect ratio
        String ratioDescription = null;
        // FRAME_16_9, FRAME_VERTICAL, FRAME_SQUARE and FRAME_WIDE are all reported as 16:9.
        switch (VideoSettings.getFrameRatio()) {
            case FRAME_1_1:
                ratioDescription = "1:1";
                break;
            case FRAME_16_9:
            case FRAME_VERTICAL:
            case FRAME_SQUARE:
            case FRAME_WIDE:
                ratioDescription = "16:9";
                break;
            case FRAME_4_3:
                ratioDescription = "4:3";
                break;
        }
        settings.put("aspect_ratio", ratioDescription);
        if (usingDevice) {
            settings.put("audio_param_mode", PreferenceUtils.getDefaultBoolean("key_auto_mode", true) ? "Automatic" : "Professional");
            settings.put("start_model", ParamterUtils.isTwsMode() ? "tws" : "single");
            settings.put("smartmike", PreferenceUtils.getDefaultBoolean("key_mike_open", false) ? "open" : "close");
            settings.put("external_mic", PreferenceUtils.getDefaultBoolean("key_headset_open", false) ? "open" : "close");
            settings.put("automatic_gain_" + 0, ParamterUtils.getAgc(0) ? "open" : "close");
            settings.put("gain_value_" + 0, PreferenceUtils.getDefaultInt("key_gain", 0) + "");
            settings.put("monitor_value_" + 0, PreferenceUtils.getDefaultInt("key_geek_mode_monitor", 0) + "");
            if (ParamterUtils.isTwsMode()) {
                settings.put("automatic_gain_" + 1, ParamterUtils.getAgc(1) ? "open" : "close");
                settings.put("gain_value_" + 1, PreferenceUtils.getDefaultInt("key_second_gain", 0) + "");
                settings.put("monitor_value_" + 1, PreferenceUtils.getDefaultInt("key_geek_mode_second_monitor", 0) + "");
            }
            settings.put("mike_mix_value", PreferenceUtils.getDefaultInt("key_mix", 0) + "");
            int ans = PreferenceUtils.getDefaultInt("key_ans", 0);
            String ansDescription = null;
            switch (ans) {
                case 1:
                    ansDescription = "economy";
                    break;
                case 0:
                    ansDescription = "close";
                    break;
                case 2:
                    ansDescription = "medium";
                    break;
                case 3:
                    ansDescription = "high";
                    break;
            }
            settings.put("denoise_value", ansDescription);
            settings.put("music_mix", SwitchState.fromValue(PreferenceUtils.getDefaultInt("key_music_mix", 0)) == SwitchState.OPEN ? "open" : "close");
            settings.put("music_mix_value", ParamterUtils.getModeParameters(0, 0) + "");

            if (isVlogMode) {
                VideoSettings.VideoResolution resolution = VideoSettings.VideoResolution.fromCode(PreferenceUtils.getDefaultInt("key_resolution", VideoSettings.VideoResolution.RESOLUTION_720P.getCode()));
                String resolutionDescription = null;
                switch (resolution) {
                    case RESOLUTION_540P:
                        resolutionDescription = "540P";
                        break;
                    case RESOLUTION_720P:
                        resolutionDescription = "720P";
                        break;
                    case RESOLUTION_1080P:
                        resolutionDescription = "1080P";
                        break;
                    case RESOLUTION_4K:
                        resolutionDescription = "4K";
                        break;
                }
                settings.put("resolution_state", resolutionDescription);

                ParamterUtils.VideoBitrate bitrate = ParamterUtils.getVideoBitrate();
                String rateDescription = null;
                switch (bitrate) {
                    case BITRATE_LOW:
                        rateDescription = "mild";
                        break;
                    case BITRATE_MEDIUM:
                        rateDescription = "medium";
                        break;
                    case BITRATE_HIGH:
                        rateDescription = "high";
                        break;
                }
                settings.put("video_rate", rateDescription);

                ParamterUtils.FrameRate frameRate = ParamterUtils.getVideoFramerate();
                String framerateDescription = null;
                switch (frameRate) {
                    case FRAMERATE_25:
                        framerateDescription = "25";
                        break;
                    case FRAMERATE_30:
                        framerateDescription = "30";
                        break;
                    case FRAMERATE_50:
                        framerateDescription = "50";
                        break;
                    case FRAMERATE_60:
                        framerateDescription = "60";
                        break;
                }
                settings.put("frame_rate", framerateDescription);
                settings.put("grid_state", cameraView.getGrid()!= GridMode.OFF?"open":"close");
                settings.put("audio_file_format", getResources().getString(ParamterUtils.getAudioFormatRes()));
                settings.put("switch_preview_mode", ParamterUtils.isPreRecording() ? "open" : "close");
                // The default level 1 is reported as medium. Values outside 0 to 2 store null.
                int beauty = PreferenceUtils.getDefaultInt("key_beauty_level", 1);
                String beautyDescription = null;
                switch (beauty) {
                    case 0:
                        beautyDescription = "close";
                        break;
                    case 1:
                        beautyDescription = "medium";
                        break;
                    case 2:
                        beautyDescription = "high";
                        break;
                }
                settings.put("beauty_level", beautyDescription);
                // Reports whether DeviceQuirks says this device supports focus lock, not whether
                // focus is currently locked.
                settings.put("lock_focus", DeviceQuirks.getInstance(this).isFocusLockSupported() ? "open" : "close");
            }
        }
        settings.put("phone_mic", PreferenceUtils.getDefaultBoolean("key_phone_open", false) ? "open" : "close");
        // Added whatever the device and mode, like phone_mic.
        settings.put("image_stabilization", ParamterUtils.getAntishakeState() == SwitchState.OPEN ? "open" : "close");
        return settings;
    }

    public void onHandlerMessage(Message msg) {

    }

    /**
     * Starting posts the first tick 500 ms later and shows the recording UI. The wake lock is
     * acquired only while initialStart is still true. Stopping releases the wake lock, shows zero
     * time and removes queued ticks, so a late tick cannot overwrite the zero.
     */
    private void setTimerRunning(boolean enable) {
        if (enable) {
            if (initialStart) {
                WakeLockManager.getInstance().acquireWakeLock(mActivity);
            }
            handler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, 500);
            showRecordingUi();
        } else {
            WakeLockManager.getInstance().releaseWakeLock();
            if (timeText != null) {
                timeText.setText(DateUtils.formatElapsedTimeShort(0));
            }
            handler.removeMessages(MSG_UPDATE_TIMER);
            hideRecordingUi();
        }
    }

    protected abstract void showRecordingUi();

    protected abstract void hideRecordingUi();

    /**
     * Resets both meters before ending the controller session. switchRecordState reaches this
     * through setPreRecording(false) before it defers a toggle.
     */
    protected void stopLevelMonitor() {
        leftSoundView.reset();
        rightSoundView.reset();
        RecordingController.getInstance().endSession();
    }

    /**
     * Hook called on the handler's thread after every stop with the resolved path, which may be
     * empty.
     */
    protected void onRecordFileReady(String recordPath) {
    }

    protected void onRecordPathChanged(String recordPath) {
    }

    /**
     * The end event is tracked before finish, so its duration still matches the timer. When the
     * service is in START, DeviceManager's recording state is switched as well. A pending play
     * broadcast is cancelled, and elapsedTime returns to zero. The caller is responsible for
     * readyToRecord and the noise level.
     */
    protected void stopRecording() {
        Logger.debug(TAG, "updateRecordState  stopRecord: ");
        boolean usingDevice = !"".equals(DeviceManager.getInstance().getDeviceName());
        EventTracker.trackRecordEnd(this, vlogMode == RecordMode.VLOG
                , usingDevice, collectRecordSettings());
        if (recorder != null) {
            recorder.finish(paused);
            if (RecordService.State.START == RecordService.state)
                DeviceManager.getInstance().switchRecording();
        }
        sendBroadcast(new Intent("SmartMike_Record_pause"));
        handler.removeMessages(MSG_PLAY_BROADCAST);
        elapsedTime = 0;
    }

    @Override
    public void onStarted(boolean result) {
        handler.sendEmptyMessageDelayed(MSG_ENABLE_RESTART, 1000);
        if (!result) {
            return;
        }
        handler.sendEmptyMessage(MSG_RECORD_FILE_READY);
    }

    @Override
    public void onPaused(boolean state) {

    }

    @Override
    public void onStopped(boolean state) {
        readyToRecord = true;
        if (!pendingSave) {
            needsRestart = true;
            pendingSave = state;
        }
        handler.sendEmptyMessage(MSG_RECORD_STOPPED);
    }

    /**
     * Hook called at most once per recording, from the timer tick, once elapsed time exceeds 5000
     * ms.
     */
    public void onRecordDurationReached() {
    }

    public void setSaving(boolean flag) {
        this.savingFlag = flag;
    }

    /**
     * True starts the level controller and meters, and false resets the meters and ends the
     * session.
     */
    public void setPreRecording(boolean state) {
        Logger.info(TAG, "updatePreRecordState: start = " + state);
        if (state) {
            startLevelMonitor();
        } else {
            stopLevelMonitor();
        }
    }

    protected void onRecordConfigured(RecordMode recordMode, boolean cameraOnly, boolean geek, boolean fromSetup, int duration) {
    }

    /**
     * Returns true only when a start or stop is actually issued. The checks run in a fixed order.
     * A visible rootView blocks everything. A call blocks starting but not stopping. A started
     * level controller defers the toggle. Low storage blocks starting. Missing permission triggers
     * a request. Focus lock, readiness, save-return rules, a missing recorder and fast clicks each
     * reject. Synchronized because the call arrives from posted runnables, the handler and
     * callbacks.
     */
    public synchronized boolean switchRecordState(boolean onSaveReturn) {
        Logger.info(TAG, "updateRecordState: onSaveReturn === " + onSaveReturn);
        if (rootView.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (!isRecording() && PhoneStateMonitor.inCall) {
            // deny start when in calling
            return false;
        }
        // Drops any earlier deferred toggle so that only the latest request is replayed.
        handler.removeMessages(MSG_DELAYED_SAVE);
        // While the level monitor runs, the buttons are disabled, the monitor is stopped and the
        // same call is retried 1000 ms later. The method returns false for now.
        if (RecordingController.getInstance().isStarted()) {
            vlogButton.setClickable(false);
            audioRecordButton.setClickable(false);
            savePending = true;
            setPreRecording(false);
            Message msg = new Message();
            msg.what = MSG_DELAYED_SAVE;
            msg.obj = onSaveReturn;
            handler.sendMessageDelayed(msg, 1000);
            return false;
        }
        // Checked only before starting, so a running recording is never refused a stop for lack of
        // space. The limit is 300 * 1024 * 1024 in the units getFreeSpace returns.
        if (!isRecording() && ApiUtils.getFreeSpace() < 300 * 1024 * 1024) {
            onLackStorage();
            return false;
        }
        // Stored before the permission check so that onRequestPermissionsResult can replay the
        // same argument once access is granted.
        pendingSave = onSaveReturn;
        // A RecordVideoManager recorder needs the camera permission. Any other recorder needs
        // record-audio.
        if (recorder instanceof RecordVideoManager) {
            if (!PermissionUtil.hasPermissions(mActivity, PermissionUtil.PERMISSION_CAMERA)) {
                ActivityCompat.requestPermissions(mActivity, PermissionUtil.PERMISSION_CAMERA, REQUEST_CODE_CAMERA);
                return false;
            }
        } else {
            if (!PermissionUtil.hasPermissions(mActivity, PermissionUtil.PERMISSION_RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(mActivity, PermissionUtil.PERMISSION_RECORD_AUDIO, REQUEST_CODE_RECORD_AUDIO);
                return false;
            }
        }
        // Skipped while paused, so a stop issued during onPause or from the background still gets
        // through.
        if (focusLocked && !paused) {
            return false;
        }
        // A save-return toggle is exempt, so a stop can happen even while a start is still
        // settling.
        if (!readyToRecord && !onSaveReturn) {
            return false;
        }
        // A save-return toggle only ever stops. It clears any deferral and returns false when
        // nothing is recording.
        if (onSaveReturn) {
            savePending = false;
            if (!isRecording()) {
                return false;
            }
        }
        if (recorder == null) {
            return false;
        }
        // Rejects a second tap within 1000 ms, except while paused.
        if (!paused && DateUtils.isFastClick(1000)) {
            return false;
        }
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        if (!isRecording()) {
            readyToRecord = false;
            // Suppression is switched OFF only while ansEnabled is set and channel 1 is not
            // enabled. The saved ansLevel is written back on stop.
            if (ansEnabled && !SwissDeviceManager.getInstance().isEnabled(1)) {
                ParamterUtils.setAnsLevel(NoiseLevel.OFF);
            }
            startRecording();
        } else {
            readyToRecord = false;
            ParamterUtils.setAnsLevel(NoiseLevel.fromValue(ansLevel));
            stopRecording();
            DeviceManager.getInstance().setRecording(false);
        }
        return true;
    }

    /**
     * Empties the path before a new one is read, so an older path never survives a failed read.
     */
    protected void clearRecordPath() {
        recordPath = "";
    }

    /**
     * Levels reach the meters only while the controller reports started, so callbacks that arrive
     * after endSession do not redraw them. Raw data and end callbacks are ignored.
     */
    protected void startLevelMonitor() {
        RecordingController.getInstance().start();
        RecordingController.getInstance().setExternalCallback(new RecordingController.DataCallback() {
            @Override
            public void onData(byte[] data, long size, byte[] data2, long size2, boolean state) {
            }

            @Override
            public void onLevel(int left, int right) {
                if (RecordingController.getInstance().isStarted()) {
                    leftSoundView.setLevelData(left);
                    rightSoundView.setLevelData(right);
                }
            }


            @Override
            public void onEnd() {
            }
        });
    }

    /**
     * Tracking events are sent before the recorder starts. The resolution defaults to 720P's code
     * when none is saved, and the bitrate and frame size are derived from it and the frame ratio.
     * The timer and the duration notice are reset only if start returns true, but the play
     * broadcast is scheduled either way.
     */
    protected void startRecording() {
        Logger.debug(TAG, "updateRecordState startRecord: ");
        startTime = System.currentTimeMillis();
        EventTracker.trackCameraFacing(this, backCamera);
        EventTracker.trackGridOpen(this);
        EventTracker.trackVideoParams(this);
        EventTracker.trackBeautyLevel(this);
        EventTracker.trackVideoMode(this, orientationMode, true);
        boolean usingDevice = !"".equals(DeviceManager.getInstance().getDeviceName());
        EventTracker.trackRecordEvent(this, vlogMode == RecordMode.VLOG, usingDevice, collectRecordStartInfo());
        if (ParamterUtils.isTwsMode()) {
            EventTracker.sendEvent(mActivity, "event_record_model_tws", null);
        } else {
            EventTracker.sendEvent(mActivity, "event_record_model_single", null);
        }
        VideoSettings.VideoResolution videoResolution = VideoSettings.VideoResolution.fromCode(PreferenceUtils.getDefaultInt("key_resolution", VideoSettings.VideoResolution.RESOLUTION_720P.getCode()));
        if (recorder.start(ParamterUtils.getVideoBitrate(videoResolution)
                , VideoSettings.getVideoSize(VideoSettings.getFrameRatio(), videoResolution.getCode()), recordCallback)) {
            durationNotified = false;
            setTimerRunning(true);
            elapsedTime = 0;
        }
        handler.sendEmptyMessageDelayed(MSG_PLAY_BROADCAST, 4000);
    }


    @Override
    public void onDeviceModify(String deviceName, boolean isConnected, int channel) {
        super.onDeviceModify(deviceName, isConnected, channel);
        boolean needStop;
        // Stops when recording and the device disconnected, or when it connected but channel 1 is
        // not connected. Once the stop goes through, a new recorder is created for the changed
        // device set.
        if (isRecording() && !isConnected || (isRecording() && isConnected
                && !DeviceManager.getInstance().isConnected(1))) {
            needStop = true;
        } else {
            needStop = false;
        }
        if (needStop && switchRecordState(false)) {
            ToastUtil.showResourceShort(R.string.str_record_stop_modify);
            // Keeps the old recorder because its stop callback arrives after the swap.
            stoppedRecorder = recorder;
            recorder = createRecorder();
        }
        onDeviceUpdated(deviceName);
    }

    protected abstract void onDeviceUpdated(String deviceName);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseRecorder();
    }

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_RECORD_AUDIO
                || requestCode == REQUEST_CODE_CAMERA) {
            if (PermissionUtil.allGranted(grantResults)) {
                switchRecordState(pendingSave);
            }
        }
    }

    @Override
    public void onHomeBack() {
        super.onHomeBack();
        if (initialStart) {
            if (isRecording()) {
                switchRecordState(true);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        autoRecord = intent.getBooleanExtra("auto_record", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        geekMode = PreferenceUtils.getDefaultBoolean("key_geek_mode", false);
        resumeRecording();
        PhoneStateMonitor.getInstance().setPrimaryCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onBlueRecord() {
        DialogUtils.dismissCurrent();
        DeviceManager.getInstance().setRecording(!DeviceManager.getInstance().isRecording());
        if (isRecording()) {
            switchRecordState(false);
        } else {
            ApiUtils.getAppHandler().postDelayed(() -> switchRecordState(false), 500);
        }
    }

    @Override
    public void onIdle() {
    }

    protected void showFpsLowTip() {
    }

    protected void hideFpsLowTip() {
    }

    public void prepareCountDown() {
    }

    public void onRecordReady() {
    }

    protected abstract void updateRecordUi();

    protected abstract void resetRecordUi();

    @Override
    public void onLackStorage() {
        String content;
        if (recorder instanceof RecordVideoManager) {
            content = getString(R.string.str_tip_usable_space_video);
        } else {
            content = getString(R.string.str_tip_usable_space_audio);
        }
        CommonDialog.showBottomDialog(mActivity, content, false, (view) -> {
        }, null, false);
        if (isRecording()) {
            CrashReporter.reportException(100_603, "usable storage = " + ApiUtils.getFreeSpace());
            switchRecordState(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getRepeatCount() == 0) {
                mAbsActivity.sendBroadcast(new Intent("action_volume_modify_peldetia"));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
