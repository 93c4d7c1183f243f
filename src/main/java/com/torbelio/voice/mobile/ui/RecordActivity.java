/*
 * Runs the recording screen: it switches between camera video modes and an audio-only record mode,
 * opens slide-in panels for camera settings, filters and audio parameters, follows mic connects
 * and disconnects, and rebuilds the layout on rotation. onCreate and onConfigurationChanged
 * inflate a layout and call initView; setupViews, posted from onResume and after rotation,
 * restores the mode through onRecordConfigured, which calls setVideoMode to pick the recorder and
 * open or close the camera. initialStart, which setVideoMode sets true for video and false for
 * audio, steers many branches. Firmware notices queue in pendingNotices until checkUpdates shows
 * them one at a time.
 */
package com.torbelio.voice.mobile.ui;

import android.Manifest;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lzy.okgo.callback.StringCallback;
import com.torbelio.cameraview.CameraInfo;
import com.torbelio.cameraview.CameraListener;
import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.CaptureMode;
import com.torbelio.cameraview.engine.CameraController;
import com.torbelio.cameraview.filter.ContrastFilter;
import com.torbelio.cameraview.filter.ExposureFilter;
import com.torbelio.cameraview.filter.HsvUniformSaturationFilter;
import com.torbelio.cameraview.filter.HsvVariableSaturationFilter;
import com.torbelio.cameraview.filter.SharpenFilter;
import com.torbelio.cameraview.filter.SkinToneFilter;
import com.torbelio.cameraview.filter.TemperatureFilter;
import com.torbelio.cameraview.filter.VignetteFilter;
import com.torbelio.cameraview.filter.WarmthFilter;
import com.torbelio.cameraview.base.Filter;
import com.torbelio.cameraview.filter.FilterGroup;
import com.torbelio.cameraview.filter.FilterType;
import com.torbelio.cameraview.gl.OutputFilter;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.cameraview.utils.CameraLogger;
import com.torbelio.common.crash.CrashReporter;
import com.torbelio.library.percent.PercentRelativeLayout;
import com.torbelio.library.percent.PercentLayoutHelper.PercentLayoutInfo.PercentBase;
import com.torbelio.library.percent.PercentLayoutHelper.PercentLayoutInfo.PercentValue;
import com.torbelio.library.ui.views.CircleImageView;
import com.torbelio.library.utils.AppUpdater;
import com.torbelio.library.utils.AuthUtil;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.library.utils.ScreenUtils;
import com.torbelio.mike.R;
import com.torbelio.tele.TeleprompterService;
import com.torbelio.voice.KsongApplication;
import com.torbelio.voice.config.RecordMode;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.base.BaseRecordActivity;
import com.torbelio.voice.mobile.base.net.BaseCallback;
import com.torbelio.voice.mobile.base.net.FirmwareUtil;
import com.torbelio.voice.mobile.widget.HearAidProgressView;
import com.torbelio.voice.mobile.widget.dialogs.AudioParamPanel;
import com.torbelio.voice.mobile.widget.dialogs.BeautyFilterPanel;
import com.torbelio.voice.mobile.widget.dialogs.CameraSettingPanel;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.torbelio.voice.mobile.widget.dialogs.DismissListener;
import com.torbelio.voice.mobile.widget.dialogs.FirmwareUpdateDialog;
import com.torbelio.voice.recording.MediaUtil;
import com.torbelio.voice.recording.PreferenceUtils;
import com.torbelio.voice.recording.ViewTransitions;
import com.torbelio.wifi.ws.util.CommonUtil;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.peldetia.receiver.HeadsetReceiver;
import com.solvifen.peldetia.views.AudioCountDown;
import com.solvifen.peldetia.views.SoundDanceView;
import com.solvifen.cameraman.BleCameraController;
import com.solvifen.device.DeviceManager;
import com.solvifen.device.RecordAudioManager;
import com.solvifen.device.RecordVideoManager;
import com.solvifen.device.RecorderManager;
import com.solvifen.media.audio.player.AudioPlayerManager;
import com.solvifen.media.util.VideoSettings;
import com.solvifen.recording.RecordingController;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.service.RecordService;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.core.model.SwitchState;
import com.solvifen.swiss.sdk.entity.SwissCommand;
import com.solvifen.swiss.listener.FlagListener;
import com.solvifen.util.DeviceUtil;
import com.solvifen.util.LogUtils;
import com.solvifen.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Serves as its own click listener for the mode, panel and lens buttons, its own touch listener
 * for the preview and the audio panel, and the PanelListener of the camera settings panel; the
 * filter and audio panels get anonymous listeners with near-identical bodies instead.
 */
public class RecordActivity extends BaseRecordActivity implements View.OnClickListener,
        View.OnTouchListener, CameraSettingPanel.PanelListener {
    public static final String TAG = RecordActivity.class.getSimpleName();
    public static final float SCALE_FACTOR = 13.2f;
    /**
     * Handler message ids. The 7000 range keeps them apart from MSG_PRE_RECORD_STATE and
     * MSG_SHOW_FPS_LOW_TIP, which are sent to the same handler. Only MSG_HIDE_FILTER is handled here; the others reach the base class.
     */
    private static final int MSG_HIDE_FILTER = 7000;
    private static final int MSG_SHOW_GUIDE = MSG_HIDE_FILTER + 3;
    private static final int MSG_SHOW_TIP = MSG_SHOW_GUIDE + 1;
    /**
     * Doubles as an enabled flag: onClick compares the alpha of the bottom settings view and the
     * third control view with this exact float and ignores taps on a match, so any other alpha,
     * even a close one, leaves the view active.
     */
    private static final float ALPHA_DISABLED = 0.25f;
    /**
     * Length in ms of the mode-switch slides, and of the window after a panel callback during
     * which panelAnimating stays true and the panel buttons stay unclickable.
     */
    private static final int DURATION_ANIMATION = 500;
    /**
     * Wait in ms between a camera reporting open and setPreviewReady(true), and the duration
     * handed to ViewTransitions.transitionFrame when the frame ratio changes.
     */
    private static final int DELAY_FRAME = 800;
    private static final int DELAY_PANEL = 800;

    private View rootLayout;
    private View audioPanel;
    private View topFilesView;
    private TextView topLeftText;
    private View swapCameraView;
    private LinearLayout blackLayout;
    private TextView fpsLowTipText;
    private TextView fpsText;
    private View deviceStatusView;
    private ImageView videoFrameImage;
    private ProgressBar musicProgress;
    private ProgressBar recordingProgress;
    private LinearLayout timeLayout;
    private View pointView;
    private LinearLayout filterLayout;
    private LinearLayout filterAnimalLayout;
    private TextView filterIndexText;
    private TextView filterNameText;
    private AnimatorSet filterAnimator;
    private View captureLayout;
    private View controlFirst;
    private View audioParamsView;
    private View controlThird;
    private View bottomSettingsView;
    private View bottomLayout;
    private View settingsView;
    private View recordModeView;
    private View duoSwitchLayout;
    private TextView cameraTypeText;
    private OrientationEventListener orientationListener;
    private ImageView captureButton;
    private ImageView animationButton;
    private ImageView smallRecordButton;
    private View topStatusView;
    private ImageView mikeStatusIcon;
    private ImageView mikeStatusIcon1;
    private ImageView phoneStatusIcon;
    private ImageView mikeLeftIcon;
    private ImageView mikeRightIcon;
    private ImageView blurPreview;
    private AudioCountDown countDownView;
    private View volumeView;

    private CameraSettingPanel menuPanel;
    private BeautyFilterPanel filterPanel;
    private AudioParamPanel settingsPanel;
    private FirmwareUpdateDialog noticeDialog;
    private HearAidProgressView hearAidProgress;
    private ImageView cameramanMask;

    private HeadsetReceiver headsetReceiver;

    private BleCameraController bleManager;
    private FaceRectCallback faceRectListener;
    private int startSensitivity = ResourceUtils.getScreenSize().x;

    /**
     * Set when a second finger slides the audio panel off the preview; while true, the up that
     * ends the gesture skips the panel-closing branch of onTouch. It is reset on each first-finger
     * down on the preview.
     */
    private boolean swipeHandled = false;
    private Animation connectedAnimation = null;

    /**
     * Firmware version strings waiting to be shown; index 0 is the next one. onDeviceModify
     * appends, checkUpdates drops heads that match no device, noticeCallback drops the head after
     * a firmware dialog closes, and a disconnect removes entries that no connected device reports.
     */
    private List<String> pendingNotices = new ArrayList<>();
    /**
     * Repeating timer that exists only while a recording started with mic slot 1 connected;
     * showRecordingUi creates it and hideRecordingUi cancels and clears it.
     */
    private Timer stopTimer;

    /**
     * True from the moment a toggle method starts a panel animation until a task posted by the
     * panel callback clears it DURATION_ANIMATION later; while true, touches on the root and the
     * preview do not close panels, so a second toggle cannot start mid-animation.
     */
    private boolean panelAnimating = false;

    /**
     * Camera index saved when a rotation closes the camera; setupViews, restartCamera and
     * onRequestPermissionsResult reopen with it so the same lens comes back.
     */
    private int firstCameraIndex = 0;

    /**
     * Tracks onPause and onResume; restartCamera does nothing while it is true, so device events
     * arriving in the background do not reopen the camera.
     */
    private boolean activityPaused = false;
    /**
     * Last orientation accepted by setRequestedOrientation. It starts as sensor portrait, so a
     * first request for that same value is dropped as a repeat.
     */
    private int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    /**
     * When the button of the active mode loses focus, this hands focus back to it through
     * updateFocusView, so focus stays on the vlog button in VLOG mode and on the record button in
     * RECORD mode; other modes are left alone.
     */
    private View.OnFocusChangeListener focusListener = (view, hasFocus) -> {
        switch (view.getId()) {
            case R.id.img_vlog:
                if (!hasFocus) {
                    if (vlogMode == RecordMode.VLOG) {
                        updateFocusView(vlogMode);
                    }
                }
                break;
            case R.id.img_audio_record:
                if (!hasFocus) {
                    if (vlogMode == RecordMode.RECORD) {
                        updateFocusView(vlogMode);
                    }
                }
                break;
        }
    };
    private int fpsCount = 0;
    private int fpsTotal = 0;
    private int lastTouchX = -1;
    private int pinchDistance;
    private int defaultFps = 6;
    /**
     * Only positive deltas are compared, so a drag of more than 10 px to the right or downward
     * sets it, while moves left or up do not. It is reset on every down.
     */
    private boolean touchMoved = false;
    private float touchDownX;
    private float touchDownY;
    /**
     * Plays the press-in animation on down and the release animation on up or cancel, both 300 ms
     * and held after they end; returning true claims the whole gesture for the capture layout.
     */
    private View.OnTouchListener captureTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getX();
                touchDownY = event.getY();
                touchMoved = false;

                Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.capture_anim_in);
                animation.setFillAfter(true);
                animation.setDuration(300);
                captureButton.startAnimation(animation);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float deltaX = event.getX() - touchDownX;
                float deltaY = event.getY() - touchDownY;
                if (deltaX > 10 || deltaY > 10) {
                    touchMoved = true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.capture_anim_out);
                animation.setFillAfter(true);
                animation.setDuration(300);
                captureButton.startAnimation(animation);
            }
            return true;
        }
    };
    /**
     * Device slot whose firmware version matches the head of pendingNotices: 0 or 1, or -1 while
     * an unmatched head is being dropped. checkUpdates sets it before the network check and the
     * success callback reads it to choose the dialog's firmware index.
     */
    private int pendingMode = 0;
    /**
     * After a firmware dialog (upgrade type 101) closes, the head notice is consumed and
     * checkUpdates runs again, so queued notices appear one after another; after the app update
     * dialog (type 100) the queue is untouched and checkUpdates moves on.
     */
    private DismissListener noticeCallback = new DismissListener() {
        @Override
        public void onDismiss() {
            if (noticeDialog != null && noticeDialog.getUpgradeType() == 101 && !pendingNotices.isEmpty()) {
                pendingNotices.remove(0);
            }
            checkUpdates();
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Called once from onCreate after initView, so cameraView is already bound; the rotation path
     * in onConfigurationChanged never calls this method and repeats the two camera steps itself.
     */
    @Override
    public void initData() {
        super.initData();
        cameraView.setLifecycleOwner(this);
        cameraView.setMode(CaptureMode.VIDEO);
    }

    /**
     * Runs on create and again after every rotation's setContentView, so each view field is
     * rebound to the newly inflated layout. The three panels are built only once, since their init
     * methods check for null, and are pointed at the new camera view and layout orientation on
     * each call. Listeners are attached again each time because the views are new objects.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initView() {
        rootLayout = ApiUtils.findViewInActivity(mActivity, R.id.ll_root);
        audioPanel = ApiUtils.findViewInActivity(mActivity, R.id.fl_audio);
        rootView = ApiUtils.findViewInActivity(mActivity, R.id.create_filebean_loading);
        topFilesView = ApiUtils.findViewInActivity(mActivity, R.id.fl_record_top_files);
        topLeftText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_record_top_left);
        deviceStatusView = ApiUtils.findViewInActivity(mActivity, R.id.pl_record_top_device_status);
        swapCameraView = ApiUtils.findViewInActivity(mActivity, R.id.fl_record_top_swap);
        videoFrameImage = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.img_video_frame);
        musicProgress = (ProgressBar) ApiUtils.findViewInActivity(mActivity, R.id.iv_play_music);
        recordingProgress = (ProgressBar) ApiUtils.findViewInActivity(mActivity, R.id.iv_play_music_recording);
        pointView = ApiUtils.findViewInActivity(mActivity, R.id.view_point);
        pointView.setAlpha(0f);
        timeLayout = (LinearLayout) ApiUtils.findViewInActivity(mActivity, R.id.ll_record_time);
        timeText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_record_time);
        filterLayout = (LinearLayout) ApiUtils.findViewInActivity(mActivity, R.id.ll_fillter);
        filterAnimalLayout = (LinearLayout) ApiUtils.findViewInActivity(mActivity, R.id.ll_fillter_animal);
        filterIndexText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_filter_index);
        filterNameText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_filter_name);
        bottomLayout = ApiUtils.findViewInActivity(mActivity, R.id.fl_bottom);
        controlFirst = ApiUtils.findViewInActivity(mActivity, R.id.ll_control_first);
        audioParamsView = ApiUtils.findViewInActivity(mActivity, R.id.ll_audio_paramters);
        controlThird = ApiUtils.findViewInActivity(mActivity, R.id.ll_control_third);
        bottomSettingsView = ApiUtils.findViewInActivity(mActivity, R.id.fl_record_bottom_settings);
        vlogButton = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.img_vlog);
        thumbnailView = (CircleImageView) ApiUtils.findViewInActivity(mActivity, R.id.thumbnail);
        audioRecordButton = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.img_audio_record);
        captureButton = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.btn_capture);
        captureLayout = ApiUtils.findViewInActivity(mActivity, R.id.fl_capture);

        settingsView = ApiUtils.findViewInActivity(mActivity, R.id.fl_settings);
        // Consumes every touch so taps on the settings area never reach the preview or the root
        // listener behind it.
        settingsView.setOnTouchListener((v, event) -> true);

        // Starts from the saved parameters; the audio panel's noise-reduction seek bar updates it,
        // and the music-state handling writes it back when music stops.
        ansLevel = ParamterUtils.getModeParameters(2, 0);

        cameraView = (CameraView) ApiUtils.findViewInActivity(mActivity, R.id.gl_surface_view);
        blurPreview = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.blur_preview);
        volumeView = ApiUtils.findViewInActivity(mActivity, R.id.record_volume);
        leftSoundView = (SoundDanceView) ApiUtils.findViewInActivity(mActivity, R.id.record_volume_left);
        rightSoundView = (SoundDanceView) ApiUtils.findViewInActivity(mActivity, R.id.record_volume_right);
        // Both meters share the same limits; 112 is the maximum that updateControlLayout and
        // applyFrameRatio use for audio mode and 16:9 frames, and those methods replace it for
        // other frame ratios.
        leftSoundView.setMaxLevel(54);
        rightSoundView.setMaxLevel(54);
        leftSoundView.setLevelMax(112);
        rightSoundView.setLevelMax(112);

        countDownView = (AudioCountDown) ApiUtils.findViewInActivity(mActivity, R.id.countdown_view);
        hearAidProgress = (HearAidProgressView) ApiUtils.findViewInActivity(mActivity, R.id.hear_aid_progress);
        hearAidProgress.setMaxValue(100);
        hearAidProgress.setProgress(ParamterUtils.getMonitor(0));
        // settingsPanel is only built further down by initAudioPanel, but the lambda reads the
        // field only when the progress changes, by which time it is set.
        hearAidProgress.setCircleProgressListener((progress, fromUser) -> settingsPanel.setMonitorLevel(progress, fromUser));
        animationButton = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.animation_btn);
        smallRecordButton = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.img_record_small);
        recordModeView = ApiUtils.findViewInActivity(mActivity, R.id.pl_record_mode);
        topStatusView = ApiUtils.findViewInActivity(mActivity, R.id.pll_record_top_status);
        mikeStatusIcon = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.status_mike);
        mikeLeftIcon = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.mike_left);
        mikeStatusIcon1 = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.status_mike_1);
        mikeRightIcon = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.mike_right);
        phoneStatusIcon = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.status_phone);
        duoSwitchLayout = ApiUtils.findViewInActivity(mActivity, R.id.ll_duo_camera_switch);
        duoSwitchLayout.setOnTouchListener((v, event) -> false);

        cameraTypeText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.camera_type);
        blackLayout = (LinearLayout) ApiUtils.findViewInActivity(mActivity, R.id.record_black);

        fpsLowTipText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.fps_low_tip);
        fpsText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_fps);
        cameramanMask = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.mask_cameraman);
        // The connected animation keeps its last frame, so the cameraman mask stays in its end
        // state until it is hidden.
        connectedAnimation = AnimationUtils.loadAnimation(this, R.anim.cameraman_anim_connected);
        connectedAnimation.setFillEnabled(true);
        connectedAnimation.setFillAfter(true);

        // A tap anywhere on the root closes the first open panel found, in the order menu, filter,
        // audio, and consumes the tap; with no panel open it broadcasts a request to hide the
        // teleprompter list and lets the touch continue. Nothing happens while a panel is
        // animating.
        rootLayout.setOnTouchListener((v, event) -> {
            if (!panelAnimating) {
                if (menuPanel != null && menuPanel.isPanelShown()) {
                    toggleMenuPanel(true);
                    return true;
                }
                if (filterPanel != null && filterPanel.isShowing()) {
                    toggleFilterPanel(true);
                    return true;
                }
                if (settingsPanel != null && settingsPanel.isPanelShown()) {
                    toggleAudioPanel(true);
                    return true;
                }
                mActivity.sendBroadcast(new Intent("SmartMike_teleprompter_set_or_list_hide"));
            }
            return false;
        });

        // The preview and the audio panel share onTouch, which tells them apart by view id.
        cameraView.setOnTouchListener(this);
        audioPanel.setOnTouchListener(this);
        topFilesView.setOnClickListener(this);
        topLeftText.setOnClickListener(this);
        swapCameraView.setOnClickListener(this);
        bottomSettingsView.setOnClickListener(this);
        captureLayout.setOnTouchListener(captureTouchListener);
        vlogButton.setOnClickListener(this);
        smallRecordButton.setOnClickListener(this);
        thumbnailView.setOnClickListener(this);
        audioRecordButton.setOnClickListener(this);
        controlFirst.setOnClickListener(this);
        audioParamsView.setOnClickListener(this);
        controlThird.setOnClickListener(this);
        ApiUtils.findViewInActivity(mActivity, R.id.item_back_normal).setOnClickListener(this);
        ApiUtils.findViewInActivity(mActivity, R.id.item_back_wide).setOnClickListener(this);
        ApiUtils.findViewInActivity(mActivity, R.id.item_back_tele).setOnClickListener(this);
        ApiUtils.findViewInActivity(mActivity, R.id.item_front).setOnClickListener(this);

        // The recorder kind follows initialStart: video recorder in video mode, audio recorder
        // otherwise. It is built after cameraView, the sound views and the countdown view are
        // bound, because the recorder init calls take them.
        recorder = createRecorder();
        // Reapplies the saved filter to the new camera view without showing the filter label.
        applyFilter(filterIndex, false);

        // Zero duration, so the swap button and lens label are set on the next handler turn and
        // the level meter strip is sized at once.
        updateControlLayout(0);
        initMenuPanel();
        initFilterPanel();
        initAudioPanel();

        // The offsets need laid-out positions, so they are read after layout; portrait uses X
        // positions and heights, while the landscape path in onConfigurationChanged uses Y
        // positions and widths.
        thumbnailView.post(() -> {
            ViewTransitions.setOffsets(thumbnailView.getX(), vlogButton.getX(), audioRecordButton.getX(), thumbnailView.getHeight(), vlogButton.getHeight());
        });
        // Sizes the new camera view for the stored frame ratio.
        applyFrameRatio(VideoSettings.getFrameRatio());
        vlogButton.setOnFocusChangeListener(focusListener);
        audioRecordButton.setOnFocusChangeListener(focusListener);
    }

    /**
     * Back first closes one open panel, checked in the order menu, filter, audio; only with every
     * panel closed does the base class handle it.
     */
    @Override
    public void onBackCode() {
        if (menuPanel != null && menuPanel.isPanelShown()) {
            toggleMenuPanel(true);
        } else if (filterPanel != null && filterPanel.isShowing()) {
            toggleFilterPanel(true);
        } else if (settingsPanel != null && settingsPanel.isPanelShown()) {
            toggleAudioPanel(true);
        } else {
            super.onBackCode();
        }
    }

    /**
     * The battery values are ignored; a report only redraws the mic icons and refreshes the
     * recording configuration.
     */
    @Override
    public void onBatteryValue(int progress, int status) {
        refreshMicStatus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_back_normal:
                // Index 0 of getFacing is the active lens, so tapping the lens already in use does
                // nothing. The four lens items differ only in the facing they request.
                if (cameraView.getFacing()[0] == CameraFacing.BACK_NORMAL) {
                    return;
                }
                switchFacing(CameraFacing.BACK_NORMAL);
                break;
            case R.id.item_back_wide:
                if (cameraView.getFacing()[0] == CameraFacing.BACK_WIDE) {
                    return;
                }
                switchFacing(CameraFacing.BACK_WIDE);
                break;
            case R.id.item_back_tele:
                if (cameraView.getFacing()[0] == CameraFacing.BACK_TELE) {
                    return;
                }
                switchFacing(CameraFacing.BACK_TELE);
                break;
            case R.id.item_front:
                if (cameraView.getFacing()[0] == CameraFacing.FRONT) {
                    return;
                }
                switchFacing(CameraFacing.FRONT);
                break;
            case R.id.tv_record_top_left:
                // The top-left label opens the system Bluetooth settings only while no device name
                // is known; with a device it ignores taps.
                if (!TextUtils.isEmpty(deviceName)) {
                    return;
                }
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                break;
            case R.id.fl_record_top_files:
                startActivity(new Intent(mActivity, ActWorks.class));
                EventTracker.trackEvent(mActivity, "event_enter_clips");
                break;
            case R.id.img_vlog:
                // The vlog button works as the record button once VLOG is the active mode;
                // otherwise it switches to VLOG, clearing backCamera first, with the mode-switch
                // animation lasting DURATION_ANIMATION.
                if (vlogMode == RecordMode.VLOG) {
                    switchRecordState(false);
                } else {
                    EventTracker.trackModeSwitch(this, geekMode, vlogMode);
                    backCamera = false;
                    onRecordConfigured(RecordMode.VLOG, false, geekMode, false, DURATION_ANIMATION);
                }
                break;
            case R.id.img_audio_record:
                LogUtils.error(TAG, "onClick: img_audio_record");
                if (vlogMode == RecordMode.RECORD) {
                    switchRecordState(false);
                } else {
                    EventTracker.trackModeSwitch(this, geekMode, vlogMode);
                    onRecordConfigured(RecordMode.RECORD, false, geekMode, false, DURATION_ANIMATION);
                    // Audio mode is portrait only, so leaving landscape requests sensor portrait;
                    // setRequestedOrientation accepts portrait even outside video mode.
                    if (orientationMode != Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                }
                break;
            case R.id.img_record_small:
                switchRecordState(false);
                break;
            case R.id.fl_record_bottom_settings:
                // A dimmed settings button, dimmed by showRecordingUi during recording, ignores
                // taps. If another panel is open, that panel closes and the menu opens, both with
                // false, the flag every panel-swap call passes; with nothing open the menu toggles
                // with true.
                if (bottomSettingsView.getAlpha() == ALPHA_DISABLED) {
                    return;
                }
                if (settingsPanel != null && settingsPanel.isPanelShown()) {
                    toggleAudioPanel(false);
                    toggleMenuPanel(false);
                } else if (filterPanel != null && filterPanel.isShowing()) {
                    toggleFilterPanel(false);
                    toggleMenuPanel(false);
                } else {
                    toggleMenuPanel(true);
                }
                break;
            case R.id.ll_audio_paramters:
                // Audio parameters need a connected device; without a name the tap is ignored. The
                // panel-swap logic mirrors the settings button.
                if (TextUtils.isEmpty(deviceName)) {
                    return;
                }
                if (menuPanel != null && menuPanel.isPanelShown()) {
                    toggleMenuPanel(false);
                    toggleAudioPanel(false);
                } else if (filterPanel != null && filterPanel.isShowing()) {
                    toggleFilterPanel(false);
                    toggleAudioPanel(false);
                } else {
                    toggleAudioPanel(true);
                }
                break;
            case R.id.ll_control_first:
                // Permission to draw over other apps is checked on API 23 and later before the
                // teleprompter is touched; without it a dialog offers the system overlay
                // permission screen for this package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !Settings.canDrawOverlays(mActivity)) {
                    CommonDialog.showDangerDialog(mActivity, null, getString(R.string.str_floating_window_permission),
                            view -> {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + mActivity.getPackageName()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            });
                } else {
                    // A tap here first closes whatever panel is open; only with all panels closed
                    // does it toggle the teleprompter.
                    if (menuPanel != null && menuPanel.isPanelShown()) {
                        toggleMenuPanel(false);
                    } else if (filterPanel != null && filterPanel.isShowing()) {
                        toggleFilterPanel(false);
                    } else if (settingsPanel != null && settingsPanel.isPanelShown()) {
                        toggleAudioPanel(false);
                    } else if (!CommonUtil.getSingleton().isServiceRunning(TeleprompterService.SERVICE_NAME)) {
                        startService(new Intent(mActivity, TeleprompterService.class));
                        handler.postDelayed(() -> {
                            mActivity.sendBroadcast(new Intent("SmartMike_teleprompter_show_and_hide"));
                            if (isRecording()) {
                                mActivity.sendBroadcast(new Intent("SmartMike_transparency_list_ash"));
                            }
                        }, 10);
                    } else {
                        mActivity.sendBroadcast(new Intent("SmartMike_teleprompter_show_and_hide"));
                        if (isRecording()) {
                            mActivity.sendBroadcast(new Intent("SmartMike_transparency_list_ash"));
                        }
                    }
                }
                break;
            case R.id.ll_control_third:
                if (controlThird.getAlpha() == ALPHA_DISABLED) {
                    return;
                }
                if (menuPanel != null && menuPanel.isPanelShown()) {
                    toggleMenuPanel(false);
                    toggleFilterPanel(false);
                } else if (settingsPanel != null && settingsPanel.isPanelShown()) {
                    toggleAudioPanel(false);
                    toggleFilterPanel(false);
                } else {
                    toggleFilterPanel(true);
                }
                break;
            case R.id.thumbnail:
                // Opens the entry returned by findFirstValid in the video or the audio player,
                // passing the FileBean as key_obj; with no valid entry the tap does nothing. The
                // result comes back under REQUEST_PLAYBACK.
                FileBean bean = RecordingRepository.getInstance().findFirstValid();
                if (bean != null) {
                    Intent intent = new Intent();
                    if (bean.isVideo()) {
                        intent.setClass(mActivity, ActVideoPlayer.class);
                    } else {
                        intent.setClass(mActivity, ActAudioPlayer.class);
                    }
                    intent.putExtra("key_obj", bean);
                    startActivityForResult(intent, REQUEST_PLAYBACK);
                }
                break;
            case R.id.fl_record_top_swap:
                // Three cases: an open dual camera swaps its two streams, a phone with several
                // lenses toggles the lens chooser, and otherwise front and back swap.
                if (cameraView.isDualCameraOpen()) {
                    cameraView.switchDualCamera();
                } else if (cameraView.hasMultiCamera()) {
                    duoSwitchLayout.setVisibility(duoSwitchLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    if (duoSwitchLayout.getVisibility() == View.VISIBLE) {
                        ViewGroup group = (ViewGroup) duoSwitchLayout;
                        // Every child is cast to TextView and reset to white, then the item of the
                        // active lens turns red to mark the current choice.
                        for (int i = 0; i < group.getChildCount(); i++) {
                            TextView item = (TextView) group.getChildAt(i);
                            item.setTextColor(getResources().getColor(R.color.white));
                        }
                        switch (cameraView.getFacing()[0]) {
                            case BACK_NORMAL:
                                ((TextView) duoSwitchLayout.findViewById(R.id.item_back_normal)).setTextColor(getResources().getColor(R.color.color_font_red));
                                break;
                            case BACK_WIDE:
                                ((TextView) duoSwitchLayout.findViewById(R.id.item_back_wide)).setTextColor(getResources().getColor(R.color.color_font_red));
                                break;
                            case BACK_TELE:
                                ((TextView) duoSwitchLayout.findViewById(R.id.item_back_tele)).setTextColor(getResources().getColor(R.color.color_font_red));
                                break;
                            case FRONT:
                                ((TextView) duoSwitchLayout.findViewById(R.id.item_front)).setTextColor(getResources().getColor(R.color.color_font_red));
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    switchFacing(cameraView.isBackCamera() ? CameraFacing.FRONT : CameraFacing.BACK_NORMAL);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only an actual change between portrait and landscape rebuilds the screen. The old camera
     * view is destroyed first because setContentView replaces it with a new one, then initView
     * rebinds every field; setupViews runs after layout and only if this activity is on top.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientationMode != newConfig.orientation) {
            if (cameraView != null) {
                cameraView.destroy();
            }
            orientationMode = newConfig.orientation;
            if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                setContentView(R.layout.act_record_land);
                initView();
                thumbnailView.post(() -> {
                    ViewTransitions.setOffsets(thumbnailView.getY(), vlogButton.getY(), audioRecordButton.getY(), thumbnailView.getWidth(), vlogButton.getWidth());
                    if (DeviceUtil.isTopActivity(mActivity)) {
                        setupViews();
                    }
                });
            } else {
                setContentView(R.layout.act_record);
                initView();
                thumbnailView.post(() -> {
                    ViewTransitions.setOffsets(thumbnailView.getX(), vlogButton.getX(), audioRecordButton.getX(), thumbnailView.getHeight(), vlogButton.getHeight());
                    if (DeviceUtil.isTopActivity(mActivity)) {
                        setupViews();
                    }
                });
            }
            // The new camera view opens and closes with the activity, as the first one does.
            cameraView.setMode(CaptureMode.VIDEO);
            cameraView.setLifecycleOwner(this);
            // The label shows the device name, or a not-connected text when none is known.
            if (TextUtils.isEmpty(deviceName)) {
                topLeftText.setText(R.string.str_record_no_connect);
            } else {
                topLeftText.setText(deviceName);
            }
            updateCaptureButtons(deviceName);

            // Repeats the music-state check from onCreate for the progress bars of the new layout.
            if (musicPlaying && !SwissDeviceManager.getInstance().isMicConnected(1)) {
                musicProgress.setVisibility(View.VISIBLE);
                recordingProgress.setVisibility(View.VISIBLE);
            } else {
                ParamterUtils.setAnsLevel(NoiseLevel.fromValue(ansLevel));
                musicProgress.setVisibility(View.GONE);
                recordingProgress.setVisibility(View.GONE);
            }
        }
        // This broadcast goes out on every configuration change, including ones that leave the
        // orientation as it was.
        mActivity.sendBroadcast(new Intent("SmartMike_switch_h_and_v"));
    }

    /**
     * The layout follows the current orientation, then initView binds the views and initData
     * attaches the camera, and a loading cover shows for one second. The orientation listener, the
     * device listeners and the BLE camera controller are set up here once; onResume later
     * registers the headset receiver and posts setupViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setImmersiveStickyUi(mActivity);

        orientationMode = getResources().getConfiguration().orientation;
        if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.act_record_land);
        } else {
            setContentView(R.layout.act_record);
        }
        initView();
        initData();
        rootView.setVisibility(View.VISIBLE);
        rootView.postDelayed(() -> rootView.setVisibility(View.GONE), 1000);

        // Maps sensor degrees to four rotations with a window of about 10 degrees on each side: 95
        // gives rotation 1 and reverse landscape, 265 gives 3 and landscape. Readings between
        // windows, such as 45, keep the previous rotation but still pass it to the camera view.
        // Unknown orientation (-1) and an active recording leave everything as is. Rotation 2,
        // upside down, requests sensor portrait.
        orientationListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == -1 || isRecording()) return;
                if (orientation > 350 || orientation < 10) {
                    deviceRotation = 0;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if (orientation > 80 && orientation < 100) {
                    deviceRotation = 1;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else if (orientation > 170 && orientation < 190) {
                    deviceRotation = 2;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if (orientation > 260 && orientation < 280) {
                    deviceRotation = 3;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                cameraView.setDeviceRotation(deviceRotation);
            }
        };
        // If the sensor cannot report orientation, the listener stays off and only explicit
        // requests rotate the screen.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
        // settingsPanel exists here because initView built it.
        if (settingsPanel != null) {
            settingsPanel.startLevelMeter();
        }
        // When the device manager signals, video mode swaps the camera: the two streams of an open
        // dual camera, or front and back otherwise. Audio mode ignores the signal.
        DeviceManager.getInstance().setListener(() -> {
            if (initialStart) {
                if (cameraView.isDualCameraOpen()) {
                    cameraView.switchDualCamera();
                } else {
                    switchFacing(cameraView.isBackCamera() ? CameraFacing.FRONT : CameraFacing.BACK_NORMAL);
                }
            }
        });
        // musicPlaying is true only when the device reports music and the system is playing music.
        // The listener may fire before views exist, hence the null check. The progress bars show
        // only without a second mic; otherwise the saved noise-reduction level is reapplied.
        SwissDeviceManager.getInstance().setMusicStateListener(musicStatus -> {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            boolean nowPlaying = musicStatus && am.isMusicActive();
            musicPlaying = nowPlaying;
            if (musicProgress == null) {
                return;
            }
            if (nowPlaying && !SwissDeviceManager.getInstance().isMicConnected(1)) {
                musicProgress.setVisibility(View.VISIBLE);
                recordingProgress.setVisibility(View.VISIBLE);
            } else {
                ParamterUtils.setAnsLevel(NoiseLevel.fromValue(ansLevel));
                musicProgress.setVisibility(View.GONE);
                recordingProgress.setVisibility(View.GONE);
            }
        });
        // The IP info call runs when more than 24 hours (86400 × 1000 ms) have passed since the
        // stored time; with no stored time the default 0 makes it run.
        if (System.currentTimeMillis() - PreferenceUtils.getDefaultLong("key_sn_time", 0L) > 86400L * 1000) {
            AuthUtil.sendIpInfo(mActivity);
        }
        // A launch with this action while a device is connected starts in RECORD mode, which
        // setupViews applies on resume.
        if (SwissDeviceManager.getInstance().isConnected() &&
                getIntent() != null && getIntent().getAction() != null &&
                getIntent().getAction().equals("com.torbelio.ksong.record")) {
            vlogMode = RecordMode.RECORD;
        }
        // The controller is set up with a device name, a UUID string and a listener. On connect
        // the cameraman mask shows its animation for 6 s and face detection starts feeding
        // FaceRectCallback; on disconnect the mask is cleared and detection stops. Errors appear
        // in a bottom dialog.
        faceRectListener = new FaceRectCallback();
        bleManager = BleCameraController.getInstance();
        bleManager.init(this, "AI Pod", "0000ffe1-0000-1000-8000-00805f9b34fb", new BleCameraController.Listener() {
            @Override
            public void onStateChanged(BleCameraController.ConnectionState state) {
                if (cameraView != null) {
                    if (state == BleCameraController.ConnectionState.CONNECTED) {
                        cameramanMask.setVisibility(View.VISIBLE);
                        handler.postDelayed(() -> cameramanMask.setVisibility(View.GONE), 6000);
                        if (cameramanMask != null) {
                            cameramanMask.startAnimation(connectedAnimation);
                        }
                        cameraView.setFaceDetection(true, faceRectListener);
                    }
                    if (state == BleCameraController.ConnectionState.DISCONNECTED) {
                        if (cameramanMask != null) {
                            cameramanMask.setVisibility(View.GONE);
                            cameramanMask.clearAnimation();
                        }
                        cameraView.setFaceDetection(false, null);
                    }
                }
            }

            @Override
            public void onError(BleCameraController.ErrorCode code, String exp) {
                CommonDialog.showBottomDialogWithCancel(mActivity, exp, true, false, null, null, false);
            }
        });
        // The reconnect runs 500 ms after setup rather than inside onCreate itself.
        handler.postDelayed(() -> bleManager.reconnect(), 500);
        sendBroadcast(new Intent("SmartMike_switch_h_and_v"));
    }

    /**
     * Releases the audio player, the orientation listener, the level meter, the stored button
     * offsets and the BLE controller.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioPlayerManager.getInstance().release();
        orientationListener.disable();
        if (settingsPanel != null) {
            settingsPanel.stopLevelMeter();
        }
        ViewTransitions.resetOffsets();
        if (bleManager != null) {
            bleManager.release();
        }
    }

    /**
     * An empty name means the device went away: every open panel closes and the screen returns to
     * video mode. A named device restarts the camera when idle. The firmware version of a newly
     * connected device joins the update queue, and a disconnect removes the entries that no longer
     * match a connected device.
     */
    @Override
    public void onDeviceModify(String name, boolean connected, int index) {
        // Base handling runs first. The mic icons and the audio panel's device list refresh on
        // every call, connect or disconnect.
        super.onDeviceModify(name, connected, index);
        if (settingsPanel != null) {
            settingsPanel.updateFoundDevices(connected);
        }
        refreshMicStatus();
        if (TextUtils.isEmpty(name)) {
            if (menuPanel != null && menuPanel.isPanelShown()) {
                toggleMenuPanel(true);
            }
        }
        if (TextUtils.isEmpty(name)) {
            if (filterPanel != null && filterPanel.isShowing()) {
                toggleFilterPanel(true);
            }
        }
        if (TextUtils.isEmpty(name)) {
            if (settingsPanel != null && settingsPanel.isPanelShown()) {
                toggleAudioPanel(true);
            }
        }
        if (TextUtils.isEmpty(name)) {
            // Without a device the recording UI is reset and the screen returns to video mode at
            // once, with no animation.
            hideRecordingUi();
            setVideoMode(true, 0, false);
        } else if (!isRecording()) {
            if (geekMode) {
                smallRecordButton.setImageResource(initialStart ?
                        R.mipmap.btn_geek_video_small : R.mipmap.btn_record_small);
                ViewTransitions.animateModeSwitch(thumbnailView, vlogButton,
                        audioRecordButton, vlogButtonMode,
                        vlogMode, recordModeButtonMode, 0, false,
                        !TextUtils.isEmpty(name), true, initialStart, orientationMode
                );
            }
            restartCamera(backCamera, false);
        }
        if (!isRecording()) {
            ViewTransitions.animateButtons(thumbnailView, vlogButton,
                    audioRecordButton, smallRecordButton,
                    vlogButtonMode, vlogMode, name,
                    geekMode, initialStart, orientationMode
            );
            updateCaptureButtons(name);
        } else if (connected && !DeviceManager.getInstance().isConnected(1)) {
            ViewTransitions.animateButtons(thumbnailView, vlogButton,
                    audioRecordButton, smallRecordButton,
                    vlogButtonMode, vlogMode, name,
                    geekMode, initialStart, orientationMode
            );
            updateCaptureButtons(name);
        }
        if (!SwissDeviceManager.getInstance().isConnected()) {
            musicProgress.setVisibility(View.GONE);
            recordingProgress.setVisibility(View.GONE);
        }
        // Pre-recording is restarted through MSG_PRE_RECORD_STATE one second later, and a running session
        // is stopped first. Only when idle, on top and connected.
        if (!isRecording() && DeviceUtil.isTopActivity(mActivity) && SwissDeviceManager.getInstance().isConnected()
                && ParamterUtils.isPreRecording()) {
            if (RecordingController.getInstance().isStarted()) {
                setPreRecording(false);
            }
            handler.sendEmptyMessageDelayed(MSG_PRE_RECORD_STATE, 1000);
        }
        // A newly connected device with a firmware version adds that version to the queue; the
        // dialog check runs at once only when this screen is on top, otherwise the next setupViews
        // does it.
        if (connected) {
            if (!TextUtils.isEmpty(SwissDeviceManager.getInstance().getFirmwareVersion(index))) {
                pendingNotices.add(SwissDeviceManager.getInstance().getFirmwareVersion(index));
                if (DeviceUtil.isTopActivity(mActivity)) {
                    checkUpdates();
                }
            }
        } else {
            if (noticeDialog != null) {
                noticeDialog.onDeviceDisconnected(connected, index);
            }
            // Walks backwards so removing an entry does not shift the ones still to be checked.
            for (int i = pendingNotices.size() - 1; i >= 0; i--) {
                if (!isNoticeForConnectedDevice(pendingNotices.get(i))) {
                    pendingNotices.remove(i);
                }
            }
            // Losing the last connected device also stops pre-recording.
            if (!SwissDeviceManager.getInstance().isConnected()) {
                setPreRecording(false);
            }
        }
        // The hearing-aid control shows only when the feature is both enabled and switched on.
        hearAidProgress.setVisibility(ParamterUtils.enabledHearAid() && ParamterUtils.isHearAid() ? View.VISIBLE : View.GONE);
        if (settingsPanel != null) {
            settingsPanel.updateMonitorLabel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the paused flag and drops any pending pre-record message first. A video recording still
     * running, or one waiting to be saved, is stopped before the camera closes; the active facings
     * are read after closing so restartCamera can reopen the same lenses. Open panels, the update
     * dialog, the lens chooser and the teleprompter are all closed, and NTP sync stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        activityPaused = true;
        handler.removeMessages(MSG_PRE_RECORD_STATE);
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
        if (initialStart && (isRecording() || savePending)) {
            CrashReporter.reportException(100601, "");
            switchRecordState(true);
        }
        if (cameraView != null) {
            cameraView.close();
            facings = cameraView.getFacing();
        }
        if (menuPanel != null && menuPanel.isPanelShown()) {
            toggleMenuPanel(true);
        }
        if (filterPanel != null && filterPanel.isShowing()) {
            toggleFilterPanel(true);
        }
        if (settingsPanel != null && settingsPanel.isPanelShown()) {
            toggleAudioPanel(true);
        }
        if (ParamterUtils.isPreRecording() && RecordingController.getInstance().isStarted()) {
            setPreRecording(false);
        }
        if (noticeDialog != null) {
            noticeDialog.dismiss();
        }
        duoSwitchLayout.setVisibility(View.GONE);
        sendBroadcast(new Intent("SmartMike_teleprompter_hide"));
        DeviceManager.getInstance().stopNtpSync();
    }

    /**
     * Any permission result, whatever its request code, reopens the camera at the saved index once
     * camera permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (cameraView != null) {
                cameraView.open(firstCameraIndex);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The headset receiver is created and registered on each resume and unregistered in onPause.
     * The lens-count event is tracked with one of two values chosen by hasMultiCamera. setupViews
     * is posted 100 ms later, and the orientation listener, PTZ link, teleprompter and NTP sync
     * start again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityPaused = false;
        headsetReceiver = new HeadsetReceiver(mActivity);
        IntentFilter headsetIntentFilter = new IntentFilter();
        headsetIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetIntentFilter);
        if (cameraView.hasMultiCamera()) {
            EventTracker.trackValue(this, "event_multiple_lens", "是");
        } else {
            EventTracker.trackValue(this, "event_multiple_lens", "否");
        }

        vlogButton.postDelayed(() -> setupViews(), 100);
        orientationListener.enable();
        updatePtzConnection();
        sendBroadcast(new Intent("SmartMike_teleprompter_show"));
        DeviceManager.getInstance().startNtpSync();
    }

    /**
     * In video mode the camera view sees every touch first, and any touch resets the hearing-aid
     * control. Moves are consumed. An up on the preview with no panel open and no recording ends
     * there; otherwise open panels close unless one is animating.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (initialStart) {
            cameraView.onTouchEvent(event);
        }
        if (hearAidProgress != null) {
            hearAidProgress.reset();
        }
        int id = v.getId();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (id == R.id.gl_surface_view) {
                    swipeHandled = false;
                    lastTouchX = (int) event.getX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                // a second finger on the preview slides the audio panel out
                if (id == R.id.gl_surface_view) {
                    // A sum above -10 means the panel is not parked off to the left, for example
                    // width 300 and translation 0 gives 300; the panel is then moved a full width
                    // to the right and the gesture marked handled.
                    if (audioPanel.getTranslationX() + audioPanel.getWidth() > -10) {
                        swipeHandled = true;
                        audioPanel.setTranslationX(audioPanel.getWidth());
                        return true;
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                lastTouchX = (int) event.getX();
                // fall through
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swipeHandled) {
                    boolean panelShown = (settingsPanel != null && settingsPanel.isPanelShown())
                            || (menuPanel != null && menuPanel.isPanelShown())
                            || (filterPanel != null && filterPanel.isShowing());
                    // A plain tap on the preview with nothing open only resets lastTouchX.
                    if (!panelShown && id == R.id.gl_surface_view && !isRecording()) {
                        lastTouchX = -1;
                        return true;
                    }
                    if (!panelAnimating) {
                        if (menuPanel != null && menuPanel.isPanelShown()) {
                            toggleMenuPanel(true);
                        }
                        if (filterPanel != null && filterPanel.isShowing()) {
                            toggleFilterPanel(true);
                        }
                        if (settingsPanel != null && settingsPanel.isPanelShown()) {
                            toggleAudioPanel(true);
                        }
                    }
                }
                break;
            default:
                return true;
        }
        return true;
    }

    /**
     * Every orientation request passes through here, including the ones from the sensor listener,
     * which fires all the time. Requests are ignored while the recorder is busy or recording, and
     * repeats of the current value are ignored. In audio mode only portrait is accepted. Before a
     * rotation between portrait and landscape, the camera index is saved and the camera closed;
     * onConfigurationChanged and setupViews reopen it with the same index.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Requests are dropped while a recorder exists but reports not ready.
        if (recorder != null && !recorder.isReady()) {
            return;
        }
        if (this.requestedOrientation != requestedOrientation && !isRecording()
                && (initialStart || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)) {
            this.requestedOrientation = requestedOrientation;
            boolean toLandscape = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            int newMode = toLandscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
            // Turning from LANDSCAPE to REVERSE_LANDSCAPE keeps the camera open, since both map to
            // landscape and match orientationMode.
            if (cameraView != null && newMode != orientationMode) {
                firstCameraIndex = cameraView.getFirstCameraIndex();
                cameraView.close();
            }
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Queued firmware notices come before the app update. The head of the queue is matched against
     * device 0, then device 1. If it matches neither, it is dropped and the queue is checked
     * again. The app update check runs only while KsongApplication reports
     * it has not been shown.
     */
    private void checkUpdates() {
        // Each recursive call removes one unmatched head, so the depth is bounded by the queue
        // length; once the queue is empty, the recursive call reaches the app update check.
        if (!pendingNotices.isEmpty()) {
            String pendingNotice = pendingNotices.get(0);
            if (!TextUtils.isEmpty(SwissDeviceManager.getInstance().getFirmwareVersion(0))
                    && SwissDeviceManager.getInstance().getFirmwareVersion(0).equals(pendingNotice)) {
                pendingMode = 0;
            } else if (!TextUtils.isEmpty(SwissDeviceManager.getInstance().getFirmwareVersion(1))
                    && SwissDeviceManager.getInstance().getFirmwareVersion(1).equals(pendingNotice)) {
                pendingMode = 1;
            } else {
                pendingMode = -1;
                pendingNotices.remove(0);
                checkUpdates();
                return;
            }
            // The firmware dialog appears only when the server check succeeds; pendingMode is read
            // when the callback fires.
            FirmwareUtil.checkUpdate(mActivity, pendingMode, new BaseCallback() {
                @Override
                public void onSuccess(Object url, int statusCode) {
                    showUpdateDialog(101, pendingMode);
                }
            });
        } else if (!KsongApplication.isUpdateShown()) {
            AppUpdater.checkUpdate(mActivity, new StringCallback() {
                @Override
                public void onSuccess(String url, Call call, Response response) {
                    showUpdateDialog(100, 0);
                }
            });
        }
    }

    /**
     * Only slots 0 and 1 are checked; a notice is kept if any connected slot reports exactly that
     * version string.
     */
    private boolean isNoticeForConnectedDevice(String notice) {
        for (int i = 0; i < 2; i++) {
            if (DeviceManager.getInstance().isConnected(i)
                    && notice.equals(SwissDeviceManager.getInstance().getFirmwareVersion(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The audio recorder drives the countdown view and both level meters and takes no camera view.
     */
    private RecorderManager createAudioRecorder() {
        RecordAudioManager audioRecorder = new RecordAudioManager();
        audioRecorder.init(mActivity, this, countDownView, leftSoundView, rightSoundView);
        return audioRecorder;
    }

    /**
     * Besides the camera and meters, the video recorder gets two callbacks: one stores a bitrate
     * together with the saved resolution (720p when unset), the other runs when dual mode is
     * unsupported, showing the lens label again and telling the menu panel. Each progress report
     * goes to countFps.
     */
    private RecorderManager createVideoRecorder() {
        RecordVideoManager videoRecorder = new RecordVideoManager();
        PreferenceUtils.getDefaultInt("key_beauty_level", 1);
        videoRecorder.init(mActivity, this, cameraView, leftSoundView, rightSoundView,
                bitrate -> ParamterUtils.setVideoBitrateRes(VideoSettings.VideoResolution.fromCode(
                        PreferenceUtils.getDefaultInt("key_resolution",
                                VideoSettings.VideoResolution.RESOLUTION_720P.getCode())), bitrate), () -> {
                    hideCameraType(false);
                    if (menuPanel != null) {
                        menuPanel.onDualModeUnsupported();
                    }
                });
        videoRecorder.setProgressListener(this::countFps);
        return videoRecorder;
    }

    /**
     * The panel and its show/hide listener are made once; the filter click listener, selection,
     * camera view and layout orientation are set on every call so they follow a rebuilt layout.
     */
    private void initFilterPanel() {
        if (filterPanel == null) {
            filterPanel = new BeautyFilterPanel(mActivity).setListener(new CameraSettingPanel.PanelListener() {
                @Override
                public void onPanelShown(boolean animated, int containerHeight) {
                    // Showing the panel hides the lens chooser and, when animated, the mode row,
                    // then morphs the record button. Clickability of the panel buttons and
                    // panelAnimating come back after DURATION_ANIMATION, and the teleprompter is
                    // hidden while the panel is up.
                    duoSwitchLayout.setVisibility(View.GONE);
                    if (animated) {
                        recordModeView.setVisibility(View.INVISIBLE);
                        recordModeView.setClickable(false);
                        ViewTransitions.updateRecordButton(deviceName, animationButton,
                                bottomLayout, smallRecordButton, vlogMode, DURATION_ANIMATION, true,
                                isRecording(), geekMode, initialStart, orientationMode);
                    }
                    handler.postDelayed(() -> {
                        panelAnimating = false;
                        if (!isRecording()) {
                            bottomSettingsView.setClickable(true);
                        }
                        controlThird.setClickable(true);
                        audioParamsView.setClickable(true);
                        bottomSettingsView.setClickable(true);
                    }, DURATION_ANIMATION);
                    mActivity.sendBroadcast(new Intent("SmartMike_teleprompter_hide"));
                }

                @Override
                public void onPanelHidden(boolean animated, int containerHeight) {
                    // Hiding reverses this: the record button morphs back, and after
                    // DURATION_ANIMATION the mode row returns and the small record button goes
                    // away. The teleprompter is shown again.
                    if (animated) {
                        ViewTransitions.updateRecordButton(deviceName, animationButton,
                                bottomLayout, smallRecordButton, vlogMode, DURATION_ANIMATION, false,
                                isRecording(), geekMode, initialStart, orientationMode);
                        handler.postDelayed(() -> {
                            recordModeView.setVisibility(View.VISIBLE);
                            smallRecordButton.setVisibility(View.GONE);
                            recordModeView.setClickable(true);
                        }, DURATION_ANIMATION);
                    }
                    handler.postDelayed(() -> {
                        panelAnimating = false;
                        if (!isRecording()) {
                            bottomSettingsView.setClickable(true);
                        }
                        controlThird.setClickable(true);
                        audioParamsView.setClickable(true);
                        bottomSettingsView.setClickable(true);
                    }, DURATION_ANIMATION);
                    mActivity.sendBroadcast(new Intent("SmartMike_teleprompter_show"));
                }
            });
        }
        filterPanel.setOnFilterClickListener((view, index) -> {
            // The index is stored first so later camera reopenings, in switchFacing and
            // setVideoMode, reapply the same filter.
            filterIndex = index;
            applyFilter(index, true);
            EventTracker.trackSetting(this, true, isRecording(), "event_record_switch_filter", Integer.valueOf(index));
        });
        filterPanel.setSelectedFilter(filterIndex);
        filterPanel.setCameraView(cameraView);
        filterPanel.setLayoutType(orientationMode);
    }

    private void initAudioPanel() {
        // Same pattern as the filter panel: built once, with show/hide callbacks that also restore
        // the mode row after the animation; unlike the filter panel, the small record button is
        // left as it is.
        if (settingsPanel == null) {
            settingsPanel = new AudioParamPanel(mActivity).setPanelListener(new CameraSettingPanel.PanelListener() {
                @Override
                public void onPanelShown(boolean animated, int containerHeight) {
                    duoSwitchLayout.setVisibility(View.GONE);
                    if (animated) {
                        recordModeView.setVisibility(View.INVISIBLE);
                        recordModeView.setClickable(false);
                        ViewTransitions.updateRecordButton(deviceName, animationButton,
                                bottomLayout, smallRecordButton, vlogMode, DURATION_ANIMATION, true,
                                isRecording(), geekMode, initialStart, orientationMode);
                    }
                    handler.postDelayed(() -> {
                        panelAnimating = false;
                        if (!isRecording()) {
                            bottomSettingsView.setClickable(true);
                        }
                        controlThird.setClickable(true);
                        audioParamsView.setClickable(true);
                        bottomSettingsView.setClickable(true);
                    }, DURATION_ANIMATION);
                    mActivity.sendBroadcast(new Intent("SmartMike_teleprompter_hide"));
                }

                @Override
                public void onPanelHidden(boolean animated, int containerHeight) {
                    if (animated) {
                        ViewTransitions.updateRecordButton(deviceName, animationButton,
                                bottomLayout, smallRecordButton, vlogMode, DURATION_ANIMATION, false,
                                isRecording(), geekMode, initialStart, orientationMode);
                        handler.postDelayed(() -> {
                            recordModeView.setVisibility(View.VISIBLE);
                            recordModeView.setClickable(true);
                        }, DURATION_ANIMATION);
                    }
                    handler.postDelayed(() -> {
                        panelAnimating = false;
                        if (!isRecording()) {
                            bottomSettingsView.setClickable(true);
                        }
                        controlThird.setClickable(true);
                        audioParamsView.setClickable(true);
                        bottomSettingsView.setClickable(true);
                    }, DURATION_ANIMATION);
                    mActivity.sendBroadcast(new Intent("SmartMike_teleprompter_show"));
                }
            });
            settingsPanel.setSeekListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (seekBar.getId() == R.id.sb_ans) {
                        // Only the noise-reduction seek bar is tracked; its value becomes
                        // ansLevel, which the music-state handling reapplies when music stops.
                        ansLevel = progress;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Any click inside the panel refreshes the mic icons and the recording configuration.
            settingsPanel.setClickListener(v -> refreshMicStatus());
        }
        // The hearing-aid view, video mode and layout orientation follow the current screen and
        // are applied on every call.
        settingsPanel.setHearAidView(hearAidProgress);
        settingsPanel.setVideoMode(initialStart);
        settingsPanel.setLayoutMode(orientationMode);
    }

    /**
     * The menu panel uses this activity as its listener and calls takeSnapshot when a frame ratio
     * is picked. Camera view, blur view, title, width mode and orientation are refreshed on every
     * call.
     */
    private void initMenuPanel() {
        if (menuPanel == null) {
            menuPanel = new CameraSettingPanel(mActivity, cameraView).setPanelListener(this);
            menuPanel.setRatioListener(this::takeSnapshot);
            menuPanel.setSnapshotView(blurPreview);
        }
        menuPanel.setSnapshotView(blurPreview).setCameraView(cameraView).setTitle(deviceName).setFullWidth(initialStart).setOrientation(orientationMode);
        menuPanel.setBackCamera(cameraView.isBackCamera());
    }

    /**
     * The full refresh runs when idle, or while recording in video mode; an audio recording in
     * progress skips it. The camera gets the layout orientation and saved index, the lens label
     * appears after 500 ms, and the mode is reapplied through onRecordConfigured with fromSetup
     * true, so backCamera is kept and the preview is not faded.
     */
    private void setupViews() {
        if (!isRecording() || initialStart) {
            cameraView.setOrientation(orientationMode);
            cameraView.setFirstCameraIndex(firstCameraIndex);
            // False only for RECORD with a device; for example RECORD with no device name gives
            // true. setVideoMode, reached through onRecordConfigured below, sets it again from the
            // chosen mode.
            initialStart = vlogMode != RecordMode.RECORD || TextUtils.isEmpty(deviceName);
            handler.postDelayed(() -> cameraTypeText.setVisibility(
                    cameraView.hasMultiCamera() && !cameraView.isDualCameraOpen() ? View.VISIBLE : View.GONE), 500);
            cameraTypeText.setText(ParamterUtils.getCameraTypeRes(cameraView.getFacing()[0]));
            duoSwitchLayout.setVisibility(View.GONE);
            PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) cameraView.getLayoutParams();
            layoutParams.getPercentInfo().setOrientation(orientationMode);
            cameraView.setLayoutParams(layoutParams);
            leftSoundView.reset();
            rightSoundView.reset();
            // While the record service reports START, RECORD mode is forced whatever vlogMode
            // holds.
            if (RecordService.State.START == RecordService.state) {
                onRecordConfigured(RecordMode.RECORD, false, geekMode, true, DURATION_ANIMATION);
            } else {
                onRecordConfigured(vlogMode, false, geekMode, true, DURATION_ANIMATION);
            }
            settingsPanel.setJackListener(new FlagListener() {
                @Override
                public void onMuteChanged(boolean mute, int index) {
                    refreshMicStatus();
                }

                @Override
                public void onEnabledChanged(boolean enabled, int index) {
                }
            });
            thumbnailView.post(() -> ViewTransitions.animateButtons(thumbnailView, vlogButton, audioRecordButton,
                    smallRecordButton, vlogButtonMode, vlogMode, deviceName, geekMode, initialStart, orientationMode));
            updateCaptureButtons(deviceName);
            refreshMicStatus();
            settingsPanel.restoreParameters();
            // Mirroring follows the saved preference and is on when it was never set.
            cameraView.setFlip(PreferenceUtils.getDefaultBoolean("key_mirror_open", true));
        }
        // Pre-recording is scheduled 1 s later only when it is enabled, a device slot is
        // connected, nothing records and the service is not started; hideRecordingUi uses the same
        // test.
        if (ParamterUtils.isPreRecording()
                && (DeviceManager.getInstance().isConnected(0) || DeviceManager.getInstance().isConnected(1))
                && !isRecording() && RecordService.State.START != RecordService.state) {
            handler.sendEmptyMessageDelayed(MSG_PRE_RECORD_STATE, 1000);
        }
        // Every setupViews pass, and so every resume, checks for queued firmware notices or an app
        // update.
        checkUpdates();
        hearAidProgress.setVisibility(ParamterUtils.enabledHearAid() && ParamterUtils.isHearAid() ? View.VISIBLE : View.GONE);
        hearAidProgress.setProgress(ParamterUtils.getMonitor(0));
        if (!isRecording()) {
            // The thumbnail shows the entry from findFirstValid and is not refreshed during
            // recording.
            updateThumbnail(RecordingRepository.getInstance().findFirstValid());
        }
    }

    /**
     * Called after each camera open so the exposure and focus overlay of a new lens start from
     * zero.
     */
    private void resetExposure() {
        cameraView.setExposureCorrection(0);
        cameraView.getFocusLayout().reset();
    }

    /**
     * Each toggle marks a panel animation, makes the three panel buttons unclickable, ensures the
     * panel exists and flips it. The matching show or hide callback restores clickability and
     * clears panelAnimating after DURATION_ANIMATION; until that callback runs the buttons stay
     * locked.
     */
    private void toggleFilterPanel(boolean hide) {
        panelAnimating = true;
        bottomSettingsView.setClickable(false);
        controlThird.setClickable(false);
        audioParamsView.setClickable(false);
        initFilterPanel();
        if (filterPanel.isShowing()) {
            filterPanel.hide(hide);
        } else {
            filterPanel.show(hide);
        }
    }

    /**
     * Same sequence for the camera menu, whose callbacks are this activity's onPanelShown and
     * onPanelHidden.
     */
    private void toggleMenuPanel(boolean hide) {
        panelAnimating = true;
        bottomSettingsView.setClickable(false);
        controlThird.setClickable(false);
        audioParamsView.setClickable(false);
        initMenuPanel();
        if (menuPanel.isPanelShown()) {
            menuPanel.hidePanel(hide);
        } else {
            menuPanel.showPanel(hide);
        }
    }

    /**
     * Same sequence for the audio panel.
     */
    private void toggleAudioPanel(boolean hide) {
        panelAnimating = true;
        bottomSettingsView.setClickable(false);
        controlThird.setClickable(false);
        audioParamsView.setClickable(false);
        initAudioPanel();
        if (settingsPanel.isPanelShown()) {
            settingsPanel.hidePanel(hide);
        } else {
            settingsPanel.showPanel(hide);
        }
    }

    /**
     * Follows the saved PTZ switch: when open it reconnects if the controller is not connected,
     * and any other state disconnects. Called on every resume.
     */
    public void updatePtzConnection() {
        if (bleManager != null) {
            if (ParamterUtils.getPtzState() == SwitchState.OPEN) {
                if (!bleManager.isDeviceConnected()) {
                    bleManager.reconnect();
                }
            } else {
                bleManager.disconnect();
            }
        }
    }

    /**
     * The audio parameters button dims and the status bar disables without a device name. Slot 1
     * icons show only when its mic is connected. When idle, the current mic, headset and phone
     * switches go to RecordingController; a headset counts only when its switch is on and the
     * matching mic is active.
     */
    public void refreshMicStatus() {
        audioParamsView.setAlpha(TextUtils.isEmpty(deviceName) ? ALPHA_DISABLED : 1);
        ApiUtils.setViewEnabled(topStatusView, !TextUtils.isEmpty(deviceName));
        ParamterUtils.setMicStatusRes(mikeStatusIcon, mikeLeftIcon, 0);
        mikeStatusIcon1.setVisibility(SwissDeviceManager.getInstance().isMicConnected(1) ? View.VISIBLE : View.GONE);
        mikeLeftIcon.setVisibility(SwissDeviceManager.getInstance().isMicConnected(1) ? View.VISIBLE : View.GONE);
        mikeRightIcon.setVisibility(SwissDeviceManager.getInstance().isMicConnected(1) ? View.VISIBLE : View.GONE);
        if (SwissDeviceManager.getInstance().isMicConnected(1)) {
            ParamterUtils.setMicStatusRes(mikeStatusIcon1, mikeRightIcon, 1);
        }
        phoneStatusIcon.setEnabled(ParamterUtils.isPhoneOpen());
        if (!isRecording()) {
            RecordingController.getInstance().configure(
                    deviceName,
                    ParamterUtils.isMikeOpen(0),
                    ParamterUtils.isMikeOpen(1),
                    ParamterUtils.isHeadsetOpen(0) && BaseActivity.isMicActive[0],
                    ParamterUtils.isHeadsetOpen(1) && BaseActivity.isMicActive[1],
                    ParamterUtils.isPhoneOpen(),
                    BaseActivity.isMicActive[0],
                    BaseActivity.isMicActive[1],
                    false
            );
        }
    }

    /**
     * Picks button images and visibility from geek mode, initialStart and device presence. For
     * example, geek video mode with no device shows btn_start on the vlog and small buttons and
     * hides the record button. Outside geek mode the branch follows vlogMode and sets the small
     * button plus the image or visibility of the mode buttons.
     */
    public void updateCaptureButtons(String deviceName) {
        if (geekMode) {
            vlogButton.setImageResource(initialStart ?
                    (TextUtils.isEmpty(deviceName) ? R.mipmap.btn_start : R.mipmap.btn_geek_video) :
                    R.mipmap.btn_video_unselected);
            vlogButton.setVisibility((initialStart || !TextUtils.isEmpty(deviceName)) ? View.VISIBLE : View.INVISIBLE);
            smallRecordButton.setImageResource(TextUtils.isEmpty(deviceName) ? R.mipmap.btn_start :
                    (initialStart ? R.mipmap.btn_geek_video_small : R.mipmap.btn_record_small));
            audioRecordButton.setVisibility((!initialStart || !TextUtils.isEmpty(deviceName)) ? View.VISIBLE : View.INVISIBLE);
        } else {
            if (vlogMode == RecordMode.INTERVIEW) {
                smallRecordButton.setImageResource(!TextUtils.isEmpty(deviceName) ?
                        R.mipmap.btn_interview_small : R.mipmap.btn_start);
                vlogButton.setVisibility(TextUtils.isEmpty(deviceName) ? View.INVISIBLE : View.VISIBLE);
                audioRecordButton.setVisibility(!TextUtils.isEmpty(deviceName) ? View.VISIBLE : View.INVISIBLE);
            } else if (vlogMode == RecordMode.VLOG) {
                vlogButton.setImageResource(TextUtils.isEmpty(deviceName) ? R.mipmap.btn_start :
                        R.mipmap.btn_video_s);
                smallRecordButton.setImageResource(!TextUtils.isEmpty(deviceName) ? R.mipmap.btn_video_small :
                        R.mipmap.btn_start);
                audioRecordButton.setVisibility(!TextUtils.isEmpty(deviceName) ? View.VISIBLE : View.INVISIBLE);
            } else if (vlogMode == RecordMode.RECORD) {
                audioRecordButton.setImageResource(TextUtils.isEmpty(deviceName) ? R.mipmap.btn_start :
                        R.mipmap.btn_record);
                smallRecordButton.setImageResource(TextUtils.isEmpty(deviceName) ? R.mipmap.btn_start :
                        R.mipmap.btn_record_small);
                vlogButton.setVisibility(!TextUtils.isEmpty(deviceName) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * An incoming call sets paused, stops any recording and stops a running pre-recording;
     * onOffhook does the same.
     */
    @Override
    public void onRinging() {
        paused = true;
        if (isRecording()) {
            switchRecordState(true);
        }
        if (RecordingController.getInstance().isStarted()) {
            setPreRecording(false);
        }
    }

    /**
     * The blur cover hides and, if its size differs from the camera view, is moved and resized
     * onto the camera bounds so the next snapshot covers the preview exactly. With anim true the
     * black cover lifts too.
     */
    public void hideBlurPreview(boolean anim) {
        blurPreview.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) blurPreview.getLayoutParams();
        if (lp.width != cameraView.getWidth() || lp.height != cameraView.getHeight()) {
            lp.leftMargin = cameraView.getLeft();
            lp.topMargin = cameraView.getTop();
            lp.width = cameraView.getWidth();
            lp.height = cameraView.getHeight();
            blurPreview.setLayoutParams(lp);
        }
        if (anim) {
            setPreviewReady(true);
        }
    }

    /**
     * While the preview is not ready the black cover shows and the swap button is dimmed and
     * unclickable; the menu panel's record options follow. Each false call also posts a true call
     * 1.5 s later on the app handler, so the cover lifts even if no camera-open event arrives.
     */
    public void setPreviewReady(boolean ready) {
        blackLayout.setVisibility(ready ? View.GONE : View.VISIBLE);
        swapCameraView.setAlpha(ready ? 1 : ALPHA_DISABLED);
        swapCameraView.setClickable(ready);
        if (menuPanel != null) {
            menuPanel.setRecordOptionsEnabled(ready);
        }
        if (!ready) {
            ApiUtils.getAppHandler().postDelayed(() -> setPreviewReady(true), 1500);
        }
    }

    /**
     * Audio mode ignores it. The work runs on the UI thread because the method is also the video
     * recorder's dual-mode callback. Passing false shows the label only when the phone has several
     * lenses.
     */
    public void hideCameraType(boolean gone) {
        if (!initialStart) return;
        runOnUiThread(() -> {
            if (gone) {
                cameraTypeText.setVisibility(View.GONE);
                duoSwitchLayout.setVisibility(View.GONE);
            } else if (cameraView.hasMultiCamera()) {
                cameraTypeText.setVisibility(View.VISIBLE);
                cameraTypeText.setText(ParamterUtils.getCameraTypeRes(cameraView.getFacing()[0]));
            }
        });
    }

    @Override
    protected void updateRecordUi() {
    }

    @Override
    protected void resetRecordUi() {
    }

    @Override
    protected void hideFpsLowTip() {
        fpsLowTipText.setVisibility(View.GONE);
    }

    /**
     * The base class asks for a recorder here; the kind follows initialStart.
     */
    @Override
    protected RecorderManager createRecorder() {
        return initialStart ? createVideoRecorder() : createAudioRecorder();
    }

    @Override
    public void prepareCountDown() {
        if (!initialStart && countDownView == null) {
        }
    }

    /**
     * With a mic in slot 1, a timer starts after 3 s and then every second sends STOP to both
     * slots while recording continues; hideRecordingUi cancels it. The settings button and mic
     * controls are disabled, the timer row and blinking dot appear, the top labels hide, any open
     * panel closes and the thumbnail is disabled.
     */
    @Override
    protected void showRecordingUi() {
        if (SwissDeviceManager.getInstance().isMicConnected(1)) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (isRecording()) {
                        SwissDeviceManager.getInstance().sendCommand(SwissCommand.STOP, 0);
                        SwissDeviceManager.getInstance().sendCommand(SwissCommand.STOP, 1);
                    }
                }
            };
            stopTimer = new Timer();
            stopTimer.schedule(task, 3000, 1000);
        }
        settingsPanel.setMicDisabled(true);
        bottomSettingsView.setAlpha(ALPHA_DISABLED);
        bottomSettingsView.setClickable(false);
        // the front camera may not support 4K, so switching lenses is blocked while recording
        if (cameraView.isBackCamera() &&
                PreferenceUtils.getDefaultInt("key_resolution",
                        VideoSettings.VideoResolution.RESOLUTION_720P.getCode())
                        == VideoSettings.VideoResolution.RESOLUTION_4K.getCode() &&
                !PreferenceUtils.getDefaultBoolean("KEY_FRONT_SUPPORT_4K", false)) {
            swapCameraView.setAlpha(ALPHA_DISABLED);
            swapCameraView.setClickable(false);
        }
        ApiUtils.setViewVisible(timeLayout, true);
        pointView.setAlpha(1);
        if (blinkAnimation != null) {
            pointView.setAnimation(blinkAnimation);
            blinkAnimation.start();
        }
        ApiUtils.setViewVisible(timeText, true);
        ApiUtils.setViewVisible(deviceStatusView, false);
        ApiUtils.setViewVisible(topLeftText, false);
        ApiUtils.setViewVisible(topFilesView, false);
        // Posted 10 ms later: the active mode's button turns into the end button and the other one
        // is disabled, while INTERVIEW disables both.
        vlogButton.postDelayed(() -> {
            if (geekMode) {
                if (initialStart) {
                    vlogButton.setImageResource(R.mipmap.btn_end);
                    ApiUtils.setViewEnabled(audioRecordButton, false);
                } else {
                    audioRecordButton.setImageResource(R.mipmap.btn_end);
                    ApiUtils.setViewEnabled(vlogButton, false);
                }
            } else {
                switch (vlogMode) {
                    case VLOG:
                        vlogButton.setImageResource(R.mipmap.btn_end);
                        ApiUtils.setViewEnabled(audioRecordButton, false);
                        break;
                    case INTERVIEW:
                        ApiUtils.setViewEnabled(vlogButton, false);
                        ApiUtils.setViewEnabled(audioRecordButton, false);
                        break;
                    case RECORD:
                        audioRecordButton.setImageResource(R.mipmap.btn_end);
                        ApiUtils.setViewEnabled(vlogButton, false);
                        break;
                    default:
                        break;
                }
            }
            smallRecordButton.setImageResource(R.mipmap.btn_end_small);
        }, 10);
        if (menuPanel != null && menuPanel.isPanelShown()) {
            toggleMenuPanel(true);
        }
        if (filterPanel != null && filterPanel.isShowing()) {
            toggleFilterPanel(true);
        }
        if (settingsPanel != null && settingsPanel.isPanelShown()) {
            toggleAudioPanel(true);
        }
        ApiUtils.setViewEnabled(thumbnailView, false);
    }

    /**
     * Undoes showRecordingUi: cancels the stop timer, re-enables settings and lens swap, hides the
     * timer row and dot, resets the meters and restores each mode's idle images. Pre-recording is
     * scheduled again when the same conditions as in setupViews hold.
     */
    @Override
    protected void hideRecordingUi() {
        if (stopTimer != null) {
            stopTimer.cancel();
            stopTimer = null;
        }
        settingsPanel.setMicDisabled(false);
        bottomSettingsView.setAlpha(1);
        bottomSettingsView.setClickable(true);
        swapCameraView.setAlpha(1f);
        swapCameraView.setClickable(true);
        ApiUtils.setViewVisible(timeLayout, false);
        ApiUtils.setViewVisible(timeText, false);
        ApiUtils.setViewVisible(deviceStatusView, true);
        ApiUtils.setViewVisible(topLeftText, true);
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
            pointView.clearAnimation();
        }
        pointView.setAlpha(0.0f);
        ApiUtils.setViewVisible(topFilesView, true);
        leftSoundView.reset();
        rightSoundView.reset();
        if (geekMode) {
            if (initialStart) {
                smallRecordButton.setImageResource(R.mipmap.btn_geek_video_small);
                vlogButton.setImageResource(TextUtils.isEmpty(deviceName) ?
                        R.mipmap.btn_start : R.mipmap.btn_geek_video);
                audioRecordButton.setImageResource(R.mipmap.btn_record_unchecked);
            } else {
                smallRecordButton.setImageResource(R.mipmap.btn_record_small);
                audioRecordButton.setImageResource(TextUtils.isEmpty(deviceName) ?
                        R.mipmap.btn_start : R.mipmap.btn_record);
                vlogButton.setImageResource(R.mipmap.btn_geek_video_unchecked);
            }
        } else {
            switch (vlogMode) {
                case VLOG:
                    vlogButton.setImageResource(R.mipmap.btn_video_s);
                    smallRecordButton.setImageResource(R.mipmap.btn_video_small);
                    if (TextUtils.isEmpty(deviceName)) {
                        vlogButton.setImageResource(R.mipmap.btn_start);
                    }
                    break;
                case INTERVIEW:
                    smallRecordButton.setImageResource(R.mipmap.btn_interview_small);
                    break;
                case RECORD:
                    audioRecordButton.setImageResource(R.mipmap.btn_record);
                    smallRecordButton.setImageResource(R.mipmap.btn_record_small);
                    if (TextUtils.isEmpty(deviceName)) {
                        audioRecordButton.setImageResource(R.mipmap.btn_start);
                    }
                    break;
                default:
                    break;
            }
        }
        // The record button is re-enabled only with a device; the vlog button always.
        if (!TextUtils.isEmpty(deviceName)) {
            ApiUtils.setViewEnabled(audioRecordButton, true);
        }
        ApiUtils.setViewEnabled(vlogButton, true);
        refreshMicStatus();
        // The capture layout is hidden on every stop.
        captureLayout.setVisibility(View.GONE);
        if (ParamterUtils.isPreRecording()
                && (DeviceManager.getInstance().isConnected(0) || DeviceManager.getInstance().isConnected(1))
                && !isRecording() && RecordService.State.START != RecordService.state) {
            handler.sendEmptyMessageDelayed(MSG_PRE_RECORD_STATE, 1000);
        }
    }

    @Override
    protected void showFpsLowTip() {
        fpsLowTipText.setVisibility(View.VISIBLE);
    }

    /**
     * Averages the reported frame rate over blocks of 15 samples and posts MSG_SHOW_FPS_LOW_TIP when the
     * block falls below half the configured rate. At 30 fps the limit is 30 * 15 / 2 = 225, so 15
     * samples averaging 14 fps (total 210) trigger it. Integer division rounds odd rates down: at
     * 25 fps the limit is 187. Both counters reset after every block, so each warning covers one
     * block only.
     */
    public void countFps(int fps) {
        int count = ++fpsCount;
        fpsTotal += fps;
        if (count >= 15) {
            CameraLogger.log(TAG, "showFps: fpsCount === " + fpsCount + ", totalFps === " + fpsTotal);
            // warn when the average over the last 15 samples is below half the configured frame rate
            int minTotal = ParamterUtils.getVideoFramerate().getValue() * 15 / 2;
            if (fpsTotal < minTotal) {
                handler.sendEmptyMessage(MSG_SHOW_FPS_LOW_TIP);
            }
            fpsTotal = 0;
            fpsCount = 0;
        }
    }

    /**
     * The camera filter must be a FilterGroup with dual-input texture; a missing or different
     * filter is replaced by a group holding an OutputFilter. Each index from 0 to 5 resets the
     * group and adds its chain, always ending with OutputFilter; any other index leaves the group
     * as it stands. Index 0 is the output stage alone.
     */
    private void applyFilter(int index, boolean animate) {
        EventTracker.trackFilterSwitch(this, index);
        PreferenceUtils.getDefaultInt("key_beauty_level", 1);
        Filter filter = cameraView.getFilter();
        if (filter == null || !(filter instanceof FilterGroup)) {
            FilterGroup group = new FilterGroup();
            group.setInputType(FilterType.DUAL_INPUT_TEXTURE.getValue());
            group.addFilter(new OutputFilter());
            cameraView.setFilter(group);
        }
        FilterGroup current = (FilterGroup) cameraView.getFilter();
        switch (index) {
            case 0: {
                ((FilterGroup) current.reset()).addFilter(new OutputFilter());
                break;
            }
            case 1: {
                FilterGroup group = (FilterGroup) current.reset();

                ContrastFilter contrastFilter = new ContrastFilter();
                contrastFilter.setContrast(1.16f);

                SkinToneFilter toneFilter = new SkinToneFilter();
                toneFilter.setSaturationShift(0.0f);
                toneFilter.setGreenShift(-0.06f);
                toneFilter.setRedShift(0.08f);
                toneFilter.setBlueShift(-0.01f);
                toneFilter.setLightnessShift(0.13f);
                toneFilter.setHueShift(-0.04f);

                ExposureFilter exposureFilter = new ExposureFilter();
                exposureFilter.setLevel(0.15f);

                group.addFilter(contrastFilter);
                group.addFilter(toneFilter);
                group.addFilter(exposureFilter);
                group.addFilter(new OutputFilter());
                break;
            }
            case 2: {
                FilterGroup group = (FilterGroup) current.reset();

                ContrastFilter contrastFilter = new ContrastFilter();
                contrastFilter.setContrast(0.0f);

                WarmthFilter warmthFilter = new WarmthFilter();
                warmthFilter.setWarmth(1.32f);

                SharpenFilter sharpenFilter = new SharpenFilter();
                sharpenFilter.setSharpness(0.27f);

                group.addFilter(contrastFilter);
                group.addFilter(warmthFilter);
                group.addFilter(sharpenFilter);
                group.addFilter(new OutputFilter());
                break;
            }
            case 3: {
                FilterGroup group = (FilterGroup) current.reset();

                TemperatureFilter temperatureFilter = new TemperatureFilter();
                temperatureFilter.setTemperature(-0.06f);
                temperatureFilter.setTint(0.0f);

                ContrastFilter contrastFilter = new ContrastFilter();
                contrastFilter.setContrast(1.4f);

                SharpenFilter sharpenFilter = new SharpenFilter();
                sharpenFilter.setSharpness(0.283f);

                HsvVariableSaturationFilter variableSaturationFilter = new HsvVariableSaturationFilter();

                VignetteFilter vignetteFilter = new VignetteFilter();
                vignetteFilter.setVignetteStart(0.0f);
                vignetteFilter.setVignetteOffset(-0.15f);
                vignetteFilter.setVignetteEnd(0.07f);

                group.addFilter(temperatureFilter);
                group.addFilter(contrastFilter);
                group.addFilter(sharpenFilter);
                group.addFilter(variableSaturationFilter);
                group.addFilter(vignetteFilter);
                group.addFilter(new OutputFilter());
                break;
            }
            case 4: {
                FilterGroup group = (FilterGroup) current.reset();

                TemperatureFilter temperatureFilter = new TemperatureFilter();
                temperatureFilter.setTemperature(-0.15f);
                temperatureFilter.setTint(0.0f);

                ContrastFilter contrastFilter = new ContrastFilter();
                contrastFilter.setContrast(1.88f);

                SharpenFilter sharpenFilter = new SharpenFilter();
                sharpenFilter.setSharpness(0.103f);

                HsvUniformSaturationFilter saturationFilter = new HsvUniformSaturationFilter();

                group.addFilter(temperatureFilter);
                group.addFilter(contrastFilter);
                group.addFilter(sharpenFilter);
                group.addFilter(saturationFilter);
                group.addFilter(new OutputFilter());
                break;
            }
            case 5: {
                FilterGroup group = (FilterGroup) current.reset();

                TemperatureFilter temperatureFilter = new TemperatureFilter();
                temperatureFilter.setTemperature(0.4f);
                temperatureFilter.setTint(-0.5f);

                HsvUniformSaturationFilter saturationFilter = new HsvUniformSaturationFilter();

                group.addFilter(temperatureFilter);
                group.addFilter(saturationFilter);
                group.addFilter(new OutputFilter());
                break;
            }
            default:
                break;
        }

        // Index 0 shows its name in the index label and clears the name label; other indexes show
        // a code and a name side by side from VideoSettings.
        if (index == 0) {
            filterIndexText.setText(VideoSettings.FILTER_NAME_RES_IDS[index]);
            filterNameText.setText("");
        } else {
            filterNameText.setText(VideoSettings.FILTER_NAME_RES_IDS[index]);
            filterIndexText.setText(VideoSettings.FILTER_CODES[index]);
        }

        // Any earlier hide message is removed first, so rapid switching keeps the label up 1.5 s
        // after the last pick. The label and the pulse show only in video mode.
        if (animate) {
            handler.removeMessages(MSG_HIDE_FILTER);
            ApiUtils.setViewVisible(filterLayout, initialStart);
            handler.sendEmptyMessageDelayed(MSG_HIDE_FILTER, 1500);

            if (initialStart) {
                filterAnimalLayout.clearAnimation();
                filterAnimator = ViewTransitions.createPulseAnimation(filterAnimalLayout);
                filterAnimator.start();
            }
        }

        if (filterPanel != null) {
            filterPanel.setSelectedFilter(index);
        }
    }

    /**
     * Base messages are handled first; MSG_HIDE_FILTER hides the filter label.
     */
    @Override
    public void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);
        if (msg.what == MSG_HIDE_FILTER) {
            filterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picking up a call stops recording and pre-recording as onRinging does.
     */
    @Override
    public void onOffhook() {
        paused = true;
        if (isRecording()) {
            switchRecordState(true);
        }
        if (RecordingController.getInstance().isStarted()) {
            setPreRecording(false);
        }
    }

    /**
     * The current frame is snapshotted, blurred with scale 0.1 and radius 25, and shown over the
     * preview while the black cover is up; the new ratio is stored after the old one is read, the
     * view is resized, and the blur hides after the delay transitionFrame returns.
     */
    public void takeSnapshot(final VideoSettings.FrameRatio ratio) {
        cameraView.takeSnapshot(bitmap -> runOnUiThread(() -> {
            setPreviewReady(false);
            blurPreview.setImageBitmap(MediaUtil.blurBitmap(mActivity, bitmap, 0.1F, 25.0F));
            VideoSettings.FrameRatio oldRatio = VideoSettings.getFrameRatio();
            VideoSettings.setFrameRatio(ratio);
            int delay = ViewTransitions.transitionFrame(mActivity, cameraView, blurPreview, oldRatio, ratio, DELAY_FRAME, orientationMode);
            applyFrameRatio(ratio);
            handler.postDelayed(() -> hideBlurPreview(true), delay);
        }));
    }

    /**
     * Shows the swap button and lens label after half the duration, enables the filter control
     * only in video mode, and sizes the level meter strip. Heights are a fraction of screen width:
     * 1.7777778 (16/9) in audio mode and for 16:9-family frames, so a 1080 px wide screen gives
     * 1920 px; 1.3333334 for 4:3 gives 1440; 1.0 for 1:1 gives 1080. Landscape video takes the
     * full screen height.
     */
    private void updateControlLayout(int duration) {
        handler.postDelayed(() -> {
            ApiUtils.setViewVisible(swapCameraView, initialStart);
            cameraTypeText.setVisibility(cameraView.hasMultiCamera() && !cameraView.isDualCameraOpen() ? View.VISIBLE : View.GONE);
        }, duration / 2);
        controlThird.setEnabled(initialStart);
        controlThird.setAlpha(initialStart ? 1.0f : ALPHA_DISABLED);
        PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) volumeView.getLayoutParams();
        if (!initialStart) {
            layoutParams.getPercentInfo().heightPercent = new PercentValue(1.7777778F, PercentBase.BASE_SCREEN_WIDTH);
            leftSoundView.setLevelMax(112);
            rightSoundView.setLevelMax(112);
        } else if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.getPercentInfo().heightPercent = new PercentValue(1.0F, PercentBase.BASE_SCREEN_HEIGHT);
        } else {
            switch (VideoSettings.getFrameRatio()) {
                case FRAME_1_1:
                    layoutParams.getPercentInfo().heightPercent = new PercentValue(1.0F, PercentBase.BASE_SCREEN_WIDTH);
                    leftSoundView.setLevelMax(63);
                    rightSoundView.setLevelMax(63);
                    break;
                case FRAME_4_3:
                    layoutParams.getPercentInfo().heightPercent = new PercentValue(1.3333334F, PercentBase.BASE_SCREEN_WIDTH);
                    leftSoundView.setLevelMax(84);
                    rightSoundView.setLevelMax(84);
                    break;
                case FRAME_WIDE:
                case FRAME_SQUARE:
                case FRAME_VERTICAL:
                case FRAME_16_9:
                    layoutParams.getPercentInfo().heightPercent = new PercentValue(1.7777778F, PercentBase.BASE_SCREEN_WIDTH);
                    leftSoundView.setLevelMax(112);
                    rightSoundView.setLevelMax(112);
                    break;
                default:
                    break;
            }
        }
        volumeView.setLayoutParams(layoutParams);
    }

    /**
     * At 4K the switch is refused while recording unless the front camera is flagged as 4K
     * capable. Rates above 30 fps are kept only on BACK_NORMAL, so picking another lens makes the
     * menu drop to 30 fps. A one-shot listener finishes the switch once the camera opens.
     */
    public void switchFacing(CameraFacing facing) {
        int resolution = PreferenceUtils.getDefaultInt("key_resolution", VideoSettings.VideoResolution.RESOLUTION_720P.getCode());
        if (isRecording() && resolution == VideoSettings.VideoResolution.RESOLUTION_4K.getCode() &&
                !PreferenceUtils.getDefaultBoolean("KEY_FRONT_SUPPORT_4K", false)) {
            return;
        }
        if (ParamterUtils.getVideoFramerate().getValue() > ParamterUtils.FrameRate.FRAMERATE_30.getValue() &&
                facing != CameraFacing.BACK_NORMAL) {
            if (menuPanel != null) {
                menuPanel.applyFrameRate(ParamterUtils.FrameRate.FRAMERATE_30, false);
            }
        }
        duoSwitchLayout.setVisibility(View.GONE);
        if (cameraView != null) {
            cameraView.addCameraListener(new CameraListener() {
                @Override
                public void onCameraOpened(@NonNull CameraInfo info) {
                    // On open, face detection resumes if the BLE controller is connected, exposure
                    // resets and the filter is reapplied with its label; on the UI thread the
                    // facings, backCamera and menu options are refreshed, the black cover lifts
                    // DELAY_FRAME later and the listener removes itself.
                    super.onCameraOpened(info);
                    if (bleManager != null && bleManager.isDeviceConnected()) {
                        cameraView.setFaceDetection(true, faceRectListener);
                    }
                    resetExposure();
                    cameraView.getFocusLayout().update();
                    EventTracker.trackSetting(RecordActivity.this, true, isRecording(), "event_record_switch_lens", facing);
                    applyFilter(filterIndex, true);
                    runOnUiThread(() -> {
                        facings = cameraView.getFacing();
                        backCamera = cameraView.isBackCamera();
                        EventTracker.trackSwitchCamera(mActivity, backCamera);
                        if (menuPanel != null) {
                            menuPanel.setCameraOptions(cameraView.getCameraOptions());
                            menuPanel.setBackCamera(cameraView.isBackCamera());
                        }
                        handler.postDelayed(() -> setPreviewReady(true), DELAY_FRAME);
                        cameraView.removeCameraListener(this);
                    });
                }
            });
            // The black cover goes up before the new facing is set; switchSize true is passed for
            // the single requested lens.
            setPreviewReady(false);
            setCameraFacings(new CameraFacing[]{facing}, 0, true);
            cameraTypeText.setText(ParamterUtils.getCameraTypeRes(facing));
        }
    }

    /**
     * Reopens the stored facings at firstCameraIndex unless the activity is paused. With
     * keepPreview false, the blur cover fades out over 500 ms once DELAY_FRAME has passed after
     * opening; the listener removes itself either way.
     */
    private void restartCamera(boolean backCamera, boolean keepPreview) {
        if (cameraView != null && !activityPaused) {
            cameraView.addCameraListener(new CameraListener() {
                @Override
                public void onCameraOpened(@NonNull CameraInfo info) {
                    super.onCameraOpened(info);
                    if (bleManager != null && bleManager.isDeviceConnected()) {
                        cameraView.setFaceDetection(true, faceRectListener);
                    }
                    runOnUiThread(() -> {
                        if (menuPanel != null) {
                            menuPanel.setBackCamera(cameraView.isBackCamera());
                            menuPanel.setCameraOptions(cameraView.getCameraOptions());
                        }
                        if (!keepPreview) {
                            handler.postDelayed(() -> {
                                ViewTransitions.fadeAlpha(blurPreview, 1.0f, 0.0f, 500);
                                setPreviewReady(true);
                            }, DELAY_FRAME);
                        }
                        cameraView.removeCameraListener(this);
                    });
                }
            });
            setCameraFacings(facings, firstCameraIndex, keepPreview);
        }
    }

    /**
     * The facings are stored before the camera view switches, so onPause and restartCamera see the
     * requested lenses.
     */
    public void setCameraFacings(CameraFacing[] facings, int startIndex, boolean switchSize) {
        this.facings = facings;
        cameraView.setFacing(facings, startIndex, switchSize);
    }

    /**
     * With no name and neither slot connected, the label reads not connected; with no name but a
     * connection, the name comes from SwissDeviceManager's device info.
     */
    @Override
    protected void onDeviceUpdated(String deviceName) {
        if (TextUtils.isEmpty(deviceName) && !DeviceManager.getInstance().isConnected(0)
                && !DeviceManager.getInstance().isConnected(1)) {
            topLeftText.setText(R.string.str_record_no_connect);
        } else {
            topLeftText.setText(TextUtils.isEmpty(deviceName) ?
                    SwissDeviceManager.getInstance().getDeviceInfo().getName() : deviceName);
        }
    }

    /**
     * With cameraOnly, only the video or audio state changes and the mode slots stay: non-video
     * modes set initialStart false and, when leaving a non-RECORD mode, rebuild the recorder and
     * slide the audio panel; VLOG and INTERVIEW set it true, restart the camera, and rebuild when
     * leaving RECORD. The other path swaps modes and calls setVideoMode. Both end by passing the
     * mode to the audio panel and moving focus.
     */
    @Override
    protected void onRecordConfigured(RecordMode recordMode, boolean cameraOnly, boolean geek, boolean fromSetup, int duration) {
        super.onRecordConfigured(recordMode, cameraOnly, geek, fromSetup, duration);
        if (cameraOnly) {
            if (recordMode != RecordMode.VLOG && recordMode != RecordMode.INTERVIEW) {
                initialStart = false;
                if (this.vlogMode != RecordMode.RECORD) {
                    recorder = createRecorder();
                    updateControlLayout(ViewTransitions.slideHorizontally(audioPanel, initialStart, duration));
                    recorder = createRecorder();
                }
            } else {
                initialStart = true;
                if (cameraView != null) {
                    restartCamera(recordMode == RecordMode.INTERVIEW, fromSetup);
                }
                if (this.vlogMode == RecordMode.RECORD) {
                    recorder = createRecorder();
                    updateControlLayout(ViewTransitions.slideHorizontally(audioPanel, initialStart, duration));
                }
            }
            refreshMicStatus();
        } else {
            // The three slots before the swap are kept so the animation posted below starts from
            // them. Example: vlog button holds INTERVIEW, current is VLOG, record button holds
            // RECORD; choosing RECORD moves VLOG to the record button slot and makes RECORD
            // current. A mode found in neither slot, such as the current one when setupViews
            // calls, leaves the slots as they are.
            RecordMode rB = vlogButtonMode;
            RecordMode rL = vlogMode;
            RecordMode rS = recordModeButtonMode;
            // the chosen mode swaps places with the current one
            if (recordMode == rB) {
                vlogButtonMode = rL;
                vlogMode = recordMode;
            } else if (recordMode == rS) {
                recordModeButtonMode = rL;
                vlogMode = recordMode;
            }
            // Both mode buttons ignore clicks for the animation duration and become clickable
            // again in the delayed task at the end.
            audioRecordButton.setClickable(false);
            vlogButton.setClickable(false);
            LogUtils.error(TAG, "refreshMode: setClickable false");
            if (recordMode == RecordMode.RECORD) {
                setVideoMode(false, duration, fromSetup);
            } else {
                // Only a user switch outside geek mode sets the camera side: VLOG sets backCamera
                // false and INTERVIEW sets it true.
                if (!geek && !fromSetup) {
                    if (recordMode == RecordMode.VLOG) {
                        backCamera = false;
                    }
                    if (recordMode == RecordMode.INTERVIEW) {
                        backCamera = true;
                    }
                }
                setVideoMode(true, duration, fromSetup);
            }
            thumbnailView.post(() -> {
                if (recordMode == rB) {
                    ViewTransitions.animateModeSwitch(thumbnailView, vlogButton, audioRecordButton,
                            rB, rL, rS, duration,
                            true, !TextUtils.isEmpty(deviceName), geek, initialStart, orientationMode);
                } else if (recordMode == rS) {
                    ViewTransitions.animateModeSwitch(thumbnailView, vlogButton, audioRecordButton,
                            rB, rL, rS, duration,
                            false, !TextUtils.isEmpty(deviceName), geek, initialStart, orientationMode);
                }
            });
            // The small record button takes the image of the new current mode, with separate
            // images for geek mode.
            if (geek) {
                smallRecordButton.setImageResource(vlogMode == RecordMode.VLOG ?
                        R.mipmap.btn_geek_video_small : R.mipmap.btn_record_small);
            } else {
                smallRecordButton.setImageResource(
                        vlogMode == RecordMode.VLOG ? R.mipmap.btn_video_small :
                                (vlogMode == RecordMode.INTERVIEW ? R.mipmap.btn_interview_small :
                                        R.mipmap.btn_record_small));
            }
            audioRecordButton.postDelayed(() -> {
                audioRecordButton.setClickable(true);
                vlogButton.setClickable(true);
                LogUtils.error(TAG, "refreshMode: setClickable true");
            }, duration);
        }
        if (settingsPanel != null) {
            settingsPanel.setRecordMode(vlogMode);
        }
        updateFocusView(vlogMode);
    }

    /**
     * Gives focus to the button of the active mode and makes the other one unfocusable; INTERVIEW
     * changes nothing.
     */
    private void updateFocusView(RecordMode recordMode) {
        if (recordMode == RecordMode.VLOG) {
            vlogButton.setFocusable(true);
            vlogButton.setFocusableInTouchMode(true);
            audioRecordButton.setFocusable(false);
            audioRecordButton.setFocusableInTouchMode(false);
            vlogButton.requestFocus();
        }
        if (recordMode == RecordMode.RECORD) {
            audioRecordButton.setFocusable(true);
            audioRecordButton.setFocusableInTouchMode(true);
            vlogButton.setFocusable(false);
            vlogButton.setFocusableInTouchMode(false);
            audioRecordButton.requestFocus();
        }
    }

    /**
     * Audio (false) shows the audio panel and countdown, slides the panel in, swaps a video
     * recorder for an audio one, and closes the camera with opening disabled. Video (true) swaps
     * in a video recorder, enables and restarts the camera with a one-shot listener that refreshes
     * focus, label and exposure, slides the panel out and hides it after the duration while
     * reapplying the filter. Geek mode saves the choice.
     */
    private void setVideoMode(boolean video, int duration, boolean keepPreview) {
        initialStart = video;
        if (!video) {
            audioPanel.setVisibility(View.VISIBLE);
            countDownView.setVisibility(View.VISIBLE);
            ViewTransitions.slideHorizontally(audioPanel, video, duration);
            updateControlLayout(duration);
            // The instanceof tests rebuild the recorder only when its kind is wrong, so repeated
            // calls keep the current one.
            if (recorder == null || recorder instanceof RecordVideoManager) {
                recorder = createRecorder();
            }
            if (cameraView != null) {
                cameraView.setOpenCamera(false);
                cameraView.close();
            }
        } else {
            if (recorder == null || recorder instanceof RecordAudioManager) {
                recorder = createRecorder();
            }
            if (cameraView != null) {
                cameraView.setOpenCamera(true);
                restartCamera(backCamera, keepPreview);
                cameraView.addCameraListener(new CameraListener() {
                    @Override
                    public void onCameraOpened(@NonNull CameraInfo info) {
                        super.onCameraOpened(info);
                        cameraView.getFocusLayout().update();
                        cameraTypeText.setText(ParamterUtils.getCameraTypeRes(cameraView.getFacing()[0]));
                        resetExposure();
                        cameraView.removeCameraListener(this);
                    }
                });
            }
            ViewTransitions.slideHorizontally(audioPanel, video, duration);
            audioPanel.postDelayed(() -> {
                audioPanel.setVisibility(View.GONE);
                countDownView.setVisibility(View.GONE);
                applyFilter(filterIndex, true);
            }, duration);
            updateControlLayout(duration);
        }
        if (geekMode) {
            PreferenceUtils.putDefaultBoolean("key_geek_open_camera", video);
        }
        refreshMicStatus();
        settingsPanel.setVideoMode(video);
    }

    /**
     * Sizes the camera view for a ratio from the display size. Portrait at 1080 px width gives 1:1
     * as 1080 × 1080 with a top margin of 0.245 × width, about 265 px; 4:3 as 1080 × 1440; 16:9 as
     * 1080 × 1920. Landscape at 1080 px height gives widths of 1080, 1440 and 1920 px. Meter
     * maxima follow: 63, 84 and 112 in portrait, 63 in landscape.
     */
    public void applyFrameRatio(VideoSettings.FrameRatio ratio) {
        PercentRelativeLayout.LayoutParams l = (PercentRelativeLayout.LayoutParams) cameraView.getLayoutParams();
        l.removeRule(RelativeLayout.CENTER_VERTICAL);
        l.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        l.getPercentInfo().setOrientation(orientationMode);

        // Focus overlay ratio: 0.5625 for 1:1, 1.3333334 for 4:3 and 16:9, and 0 for the rest.
        float focusRatio;
        switch (ratio) {
            case FRAME_1_1:
                focusRatio = 0.5625f;
                break;
            case FRAME_4_3:
            case FRAME_16_9:
                focusRatio = 1.3333334f;
                break;
            default:
                focusRatio = 0.0f;
                break;
        }
        cameraView.getFocusLayout().setLayout(orientationMode, focusRatio);
        switch (ratio) {
            case FRAME_1_1:
                if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                    l.width = ScreenUtils.getDefaultDisplay(mActivity).getHeight();
                    l.height = ScreenUtils.getDefaultDisplay(mActivity).getHeight();
                    l.getPercentInfo().widthPercent = new PercentValue(1.0f, PercentBase.BASE_SCREEN_HEIGHT);
                    // volumeView receives the same LayoutParams object as the camera view, so the
                    // margin values written after this point are in its params too.
                    volumeView.setLayoutParams(l);
                    l.getPercentInfo().topMarginPercent = new PercentValue(0.0f, PercentBase.BASE_SCREEN_HEIGHT);
                    l.getPercentInfo().startMarginPercent = new PercentValue(0.245f, PercentBase.BASE_SCREEN_HEIGHT);
                } else {
                    l.width = ScreenUtils.getDefaultDisplay(mActivity).getWidth();
                    l.height = ScreenUtils.getDefaultDisplay(mActivity).getWidth();
                    l.getPercentInfo().heightPercent = new PercentValue(1.0f, PercentBase.BASE_SCREEN_WIDTH);
                    volumeView.setLayoutParams(l);
                    l.getPercentInfo().topMarginPercent = new PercentValue(0.245f, PercentBase.BASE_SCREEN_WIDTH);
                    l.getPercentInfo().startMarginPercent = new PercentValue(0.0f, PercentBase.BASE_SCREEN_WIDTH);
                }
                cameraView.setLayoutParams(l);
                leftSoundView.setLevelMax(63);
                rightSoundView.setLevelMax(63);
                break;
            case FRAME_4_3:
                if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                    l.width = ScreenUtils.getDefaultDisplay(mActivity).getHeight() * 4 / 3;
                    l.height = ScreenUtils.getDefaultDisplay(mActivity).getHeight();
                    l.getPercentInfo().widthPercent = new PercentValue(1.3333334f, PercentBase.BASE_SCREEN_HEIGHT);
                    volumeView.setLayoutParams(l);
                    l.getPercentInfo().topMarginPercent = new PercentValue(0.0f, PercentBase.BASE_SCREEN_HEIGHT);
                    l.getPercentInfo().startMarginPercent = new PercentValue(0.0f, PercentBase.BASE_SCREEN_HEIGHT);
                    cameraView.setLayoutParams(l);
                    leftSoundView.setLevelMax(63);
                    rightSoundView.setLevelMax(63);
                } else {
                    l.width = ScreenUtils.getDefaultDisplay(mActivity).getWidth();
                    l.height = ScreenUtils.getDefaultDisplay(mActivity).getWidth() * 4 / 3;
                    l.getPercentInfo().heightPercent = new PercentValue(1.3333334f, PercentBase.BASE_SCREEN_WIDTH);
                    volumeView.setLayoutParams(l);
                    l.getPercentInfo().topMarginPercent = new PercentValue(0.0f, PercentBase.BASE_SCREEN_WIDTH);
                    l.getPercentInfo().startMarginPercent = new PercentValue(0.0f, PercentBase.BASE_SCREEN_WIDTH);
                    cameraView.setLayoutParams(l);
                    leftSoundView.setLevelMax(84);
                    rightSoundView.setLevelMax(84);
                }
                break;
            case FRAME_WIDE:
            case FRAME_SQUARE:
            case FRAME_VERTICAL:
            case FRAME_16_9:
                if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                    l.width = ScreenUtils.getDefaultDisplay(mActivity).getHeight() * 16 / 9;
                    l.height = ScreenUtils.getDefaultDisplay(mActivity).getHeight();
                    l.getPercentInfo().heightPercent = new PercentValue(1.0f, PercentBase.BASE_SCREEN_HEIGHT);
                    l.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    l.getPercentInfo().widthPercent = new PercentValue(1.7777778f, PercentBase.BASE_SCREEN_HEIGHT);
                    volumeView.setLayoutParams(l);
                    l.getPercentInfo().topMarginPercent = new PercentValue(0.0f, PercentBase.BASE_SCREEN_HEIGHT);
                    l.getPercentInfo().startMarginPercent = new PercentValue(0.0f, PercentBase.BASE_SCREEN_HEIGHT);
                    cameraView.setLayoutParams(l);
                    leftSoundView.setLevelMax(63);
                    rightSoundView.setLevelMax(63);
                } else {
                    l.width = ScreenUtils.getDefaultDisplay(mActivity).getWidth();
                    l.height = ScreenUtils.getDefaultDisplay(mActivity).getWidth() * 16 / 9;
                    l.addRule(RelativeLayout.CENTER_VERTICAL);
                    l.getPercentInfo().heightPercent = new PercentValue(1.7777778f, PercentBase.BASE_SCREEN_WIDTH);
                    volumeView.setLayoutParams(l);
                    l.getPercentInfo().topMarginPercent = new PercentValue(0.0f, PercentBase.BASE_SCREEN_WIDTH);
                    l.getPercentInfo().startMarginPercent = new PercentValue(0.0f, PercentBase.BASE_SCREEN_WIDTH);
                    volumeView.setLayoutParams(l);
                    l.getPercentInfo().widthPercent = new PercentValue(1.0f, PercentBase.BASE_SCREEN_WIDTH);
                    cameraView.setLayoutParams(l);
                    leftSoundView.setLevelMax(112);
                    rightSoundView.setLevelMax(112);
                }
                break;
            default:
                break;
        }
        // After layout, the frame size and the camera capture size follow the ratio and the saved
        // resolution, 720p when unset.
        setFrameSize(ratio);
        CameraSize videoSize = VideoSettings.getVideoSize(ratio,
                PreferenceUtils.getDefaultInt("key_resolution", VideoSettings.VideoResolution.RESOLUTION_720P.getCode()));
        VideoSettings.applyCameraSize(cameraView, videoSize, ratio, orientationMode, true);
        if (menuPanel != null) {
            menuPanel.setFrameRatio(ratio);
        }
        cameraView.getFocusLayout().update();
    }

    /**
     * Callback of the menu panel. Unlike the filter and audio panel callbacks, it toggles the mode
     * row with setEnabled rather than setClickable, and restores the bottom settings view's
     * clickability only when not recording.
     */
    @Override
    public void onPanelShown(boolean animated, int containerHeight) {
        duoSwitchLayout.setVisibility(View.GONE);
        if (animated) {
            recordModeView.setVisibility(View.INVISIBLE);
            recordModeView.setEnabled(false);
            ViewTransitions.updateRecordButton(deviceName, animationButton, bottomLayout, smallRecordButton, vlogMode,
                    DURATION_ANIMATION, true, isRecording(), geekMode, initialStart, orientationMode);
        }
        handler.postDelayed(() -> {
            panelAnimating = false;
            if (!isRecording()) {
                bottomSettingsView.setClickable(true);
            }
            controlThird.setClickable(true);
            audioParamsView.setClickable(true);
        }, DURATION_ANIMATION);
        mActivity.sendBroadcast(new Intent("SmartMike_teleprompter_hide"));
    }

    /**
     * The dialog is made once. Nothing shows while the device manager reports busy or a dialog is
     * already up, and then the head notice stays queued. Type 100 marks the app update as shown so
     * checkUpdates stops asking for it.
     */
    private void showUpdateDialog(int type, int deviceIndex) {
        if (noticeDialog == null) {
            noticeDialog = new FirmwareUpdateDialog(mActivity);
        }
        if (DeviceManager.getInstance().isBusy()) {
            return;
        }
        if (noticeDialog.isShowing()) {
            return;
        }
        noticeDialog.setUpgradeType(type).setFirmwareIndex(deviceIndex).setDismissListener(noticeCallback).checkAndShow(false);
        if (type == 100) {
            KsongApplication.setUpdateShown(true);
        }
    }

    /**
     * Mirror of onPanelShown: the record button morphs back, the mode row returns after
     * DURATION_ANIMATION, clickability and panelAnimating are restored, and the teleprompter
     * shows.
     */
    @Override
    public void onPanelHidden(boolean animated, int containerHeight) {
        if (animated) {
            ViewTransitions.updateRecordButton(deviceName, animationButton, bottomLayout, smallRecordButton, vlogMode,
                    DURATION_ANIMATION, false, isRecording(), geekMode, initialStart, orientationMode);
            handler.postDelayed(() -> {
                recordModeView.setVisibility(View.VISIBLE);
                recordModeView.setEnabled(true);
            }, DURATION_ANIMATION);
        }
        handler.postDelayed(() -> {
            panelAnimating = false;
            if (!isRecording()) {
                bottomSettingsView.setClickable(true);
            }
            controlThird.setClickable(true);
            audioParamsView.setClickable(true);
        }, DURATION_ANIMATION);
        mActivity.sendBroadcast(new Intent("SmartMike_teleprompter_show"));
    }

    @Override
    protected void setTimerRunning(boolean timerRunning) {
    }

    @Override
    public void onRecordReady() {
    }

    /**
     * Receives face rectangles from the camera view while face detection is on and forwards them,
     * with the view bounds, to the BLE controller; the flag passed is true on the front camera. A
     * null face rectangle is forwarded as well and logged.
     */
    class FaceRectCallback implements CameraView.FaceDetectListener {
        @Override
        public void onFaceRect(Rect faceRect, Rect viewRect) {
            if (bleManager != null) {
                bleManager.moveToTarget(faceRect, viewRect, !cameraView.isBackCamera());
            }
            if (faceRect != null) {
                CameraLogger.log(TAG, "faceRect:" + faceRect.toString() +
                        ", viewRect:" + viewRect.toString());
            } else {
                CameraLogger.log(TAG, "faceRect:null, viewRect:" + viewRect.toString());
            }
        }

        @Override
        public void onFaceDetectModeStatus(CameraController.SupportLevel level) {
            CameraLogger.log(TAG, "onFaceDetectModeStatus:" + level);
        }
    }
}
