/*
 * Drives a recording-settings panel whose controls already sit in the host activity's layout. Each
 * option group is a set of TextViews: the selected entry is tinted with the red setting colour and
 * the rest are white. Choices are saved through PreferenceUtils and ParamterUtils and pushed to
 * the CameraView (grid, mirror, frame rate, beauty filter, preview mode, camera size), while the
 * activity, cast to RecordActivity, handles facings, preview readiness and the camera-type
 * control. initViews binds the views and calls refreshSettingStates to paint the stored state,
 * showPanel refreshes again and slides the panel in, and hidePanel slides it out. Several changes
 * wait for the camera to reopen through one-shot opened listeners, and resolution changes can hide
 * the preview behind a blurred snapshot while the camera is resized.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.CameraInfo;
import com.torbelio.cameraview.CameraListener;
import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.GridMode;
import com.torbelio.cameraview.engine.CameraController;
import com.torbelio.cameraview.filter.BeautyFilter;
import com.torbelio.cameraview.preview.CameraPreview.PreviewMode;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.library.utils.ParamterUtils.DualMode;
import com.torbelio.library.utils.ParamterUtils.FrameRate;
import com.torbelio.library.utils.ParamterUtils.VideoBitrate;
import com.torbelio.library.utils.ScreenUtils;
import com.torbelio.mike.R;
import com.torbelio.voice.config.AppConfig;
import com.torbelio.voice.recording.MediaUtil;
import com.torbelio.voice.recording.PreferenceUtils;
import com.torbelio.voice.recording.ViewTransitions;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.ui.ActAboutUs;
import com.torbelio.voice.mobile.ui.ActHelp;
import com.torbelio.voice.mobile.ui.ActSetting;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.solvifen.media.util.VideoSettings;
import com.solvifen.util.ToastUtil;
import com.solvifen.swiss.core.model.SwitchState;

public class CameraSettingPanel extends ActionSheetBuilder implements View.OnClickListener {
    /**
     * How long the blurred snapshot stays fully opaque before its 800 ms fade begins; both
     * blurred-snapshot paths use it.
     */
    private static final int BLUR_DELAY_MS = 800;
    private TextView gridOpenText;
    private TextView gridCloseText;
    private TextView mirrorOpenText;
    private TextView mirrorCloseText;
    private TextView lightTwinkleText;
    private TextView lightBreathingText;
    private TextView lightCloseText;
    private TextView resolution4kText;
    private TextView resolution4kTipText;
    private TextView resolution1080pText;
    private TextView resolution720pText;
    private TextView resolution540pText;
    private TextView beautyHighText;
    private TextView beautyMedText;
    private TextView beautyOffText;
    private TextView bitrateHighText;
    private TextView bitrateMediumText;
    private TextView bitrateLowText;
    private TextView dualNormalText;
    private TextView dualPinpText;
    private TextView dualOffText;
    private View lightLayout;
    private View resolution4kLayout;
    private View settingsLayout;
    private View issuesLayout;
    private View faqLayout;
    private View aboutUsLayout;
    private View feedbackLayout;
    private View antiShakeLayout;
    private TextView frameRate60Text;
    private TextView frameRate50Text;
    private TextView frameRate30Text;
    private TextView frameRate25Text;
    private TextView antiShakeOpenText;
    private TextView antiShakeCloseText;
    private TextView ptzOpenText;
    private TextView ptzCloseText;
    private TextView ratio11Text;
    private TextView ratio43Text;
    private TextView ratio169Text;
    private RatioListener ratioListener;
    private int orientation;
    private View panelView;
    private PanelListener panelListener;
    /**
     * Mirror state as last loaded or clicked, defaulting to true like the preference. The mirror
     * clicks compare against it, so tapping the active choice neither rewrites the preference nor
     * flips the view again.
     */
    private boolean mirrorOn = true;
    private boolean gridOpen;
    private int lightState;
    /**
     * A value of 2 makes the panel slide horizontally across the screen width, and any other value
     * slides it vertically by the screen height. The same value is also passed to
     * VideoSettings.applyCameraSize.
     */
    private int layoutMode = 1;
    private VideoSettings.FrameRatio frameRatio;
    /**
     * The chained assignment starts both ratio fields at 16:9. frameRatio is the panel's own
     * selection: it is reloaded from VideoSettings on refresh and reported to the RatioListener.
     * frameRatioValue changes only through setFrameRatio and is what applyResolution uses to size
     * the camera.
     */
    private VideoSettings.FrameRatio frameRatioValue = frameRatio = VideoSettings.FrameRatio.FRAME_16_9;
    protected Activity activity;
    private CameraView cameraView;
    /**
     * Overlay that shows the blurred frame during resolution changes. It is used without a null
     * check, so it must be set through setSnapshotView before a blurred path runs.
     */
    private ImageView snapshotView;

    /**
     * Needs a non-null camera view and an activity layout that holds every id looked up in
     * initViews, because construction already binds the views and paints the stored settings
     * through the camera.
     */
    public CameraSettingPanel(Activity context, CameraView cameraView) {
        super(context);
        activity = context;
        this.cameraView = cameraView;
        initViews();
    }

    /**
     * Paints the stored choice of each option group and pushes the grid setting to the camera.
     * With notifyMode true, a stored dual mode also switches the preview mode and opens both
     * lenses. showPanel passes false, so opening the panel does not restart the cameras. In the
     * grid, frame-rate, resolution, bitrate and light groups only the chosen entry is recoloured
     * here, and the other entries keep their current colour.
     */
    private void refreshSettingStates(boolean notifyMode) {
        gridOpen = PreferenceUtils.getDefaultBoolean("key_grid_open", false);
        if (gridOpen) {
            gridOpenText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
        } else {
            gridCloseText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
        }
        cameraView.setGridColor(activity.getResources().getColor(R.color.white));
        cameraView.setGrid(gridOpen ? GridMode.DRAW_3X3 : GridMode.OFF);
        FrameRate frameRate = ParamterUtils.getVideoFramerate();
        if (frameRate == FrameRate.FRAMERATE_60) {
            frameRate60Text.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
        } else if (frameRate == FrameRate.FRAMERATE_25) {
            frameRate25Text.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
        } else if (frameRate == FrameRate.FRAMERATE_50) {
            frameRate50Text.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
        } else {
            frameRate30Text.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
        }
        // The frame rate can only reach the preview once a camera is open, so it is reapplied from
        // the opened callback. The listener removes itself, so it fires once per registration.
        cameraView.addCameraOpenedListener(new CameraListener() {
            @Override
            public void onCameraOpened(@NonNull CameraInfo info) {
                super.onCameraOpened(info);
                applyFrameRate(ParamterUtils.getVideoFramerate(), false);
                cameraView.removeCameraOpenedListener(this);
            }
        });
        mirrorOn = PreferenceUtils.getDefaultBoolean("key_mirror_open", true);
        highlightOption(mirrorOn ? mirrorOpenText : mirrorCloseText, mirrorOn ? mirrorCloseText : mirrorOpenText);
        // When no resolution preference exists, the 720P code is used.
        VideoSettings.VideoResolution resolution = VideoSettings.VideoResolution.fromCode(PreferenceUtils.getDefaultInt("key_resolution", VideoSettings.VideoResolution.RESOLUTION_720P.getCode()));
        switch (resolution) {
            case RESOLUTION_4K:
                resolution4kText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                resolution4kTipText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                break;
            case RESOLUTION_1080P:
                resolution1080pText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                break;
            case RESOLUTION_720P:
                resolution720pText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                break;
            case RESOLUTION_540P:
                resolution540pText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                break;
        }
        VideoBitrate videoBitrate = ParamterUtils.getVideoBitrate();
        switch (videoBitrate) {
            case BITRATE_HIGH:
                bitrateHighText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                break;
            case BITRATE_MEDIUM:
                bitrateMediumText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                break;
            case BITRATE_LOW:
                bitrateLowText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                break;
        }
        lightState = ParamterUtils.getLightState();
        // Light states are stored as integers: 0 is twinkle, 1 is breathing, 2 is close. Any other
        // value leaves all three entries uncoloured.
        switch (lightState) {
            case 0:
                lightTwinkleText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                break;
            case 1:
                lightBreathingText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                break;
            case 2:
                lightCloseText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                break;
        }
        SwitchState ptzState = ParamterUtils.getPtzState();
        switch (ptzState) {
            case OPEN:
                highlightOption(ptzOpenText, ptzCloseText);
                break;
            case CLOSE:
                highlightOption(ptzCloseText, ptzOpenText);
                break;
        }
        SwitchState antishakeState = ParamterUtils.getAntishakeState();
        switch (antishakeState) {
            case OPEN:
                highlightOption(antiShakeOpenText, antiShakeCloseText);
                break;
            case CLOSE:
                highlightOption(antiShakeCloseText, antiShakeOpenText);
                break;
        }
        frameRatio = VideoSettings.getFrameRatio();
        switch (frameRatio) {
            case FRAME_16_9:
                highlightOption(ratio169Text, ratio43Text, ratio11Text);
                break;
            case FRAME_4_3:
                highlightOption(ratio43Text, ratio11Text, ratio169Text);
                break;
            case FRAME_1_1:
                highlightOption(ratio11Text, ratio43Text, ratio169Text);
                break;
        }
        // only these device models offer dual-camera recording
        if (!"JEF-AN00, JEF-AN20, JER-AN10, JER-AN20, SM-G977N, DT1901A, SM-G981B, SM-G9810, Redmi K30 Pro Zoom Edition, SM-N976N,  PBBT30"
                .contains(Build.MODEL)) {
            // On any model outside the list, dual mode is forced to OFF and saved, the two dual
            // entries are dimmed to 40% alpha and the ll_dual row is hidden, whatever was stored
            // before. The list is checked with String.contains against the whole comma-separated
            // text.
            highlightOption(dualOffText, dualPinpText, dualNormalText);
            ((RecordActivity) activity).hideCameraType(true);
            ParamterUtils.setDualMode(ParamterUtils.DualMode.OFF);
            dualNormalText.setAlpha(0.4f);
            dualPinpText.setAlpha(0.4f);
            ApiUtils.findViewInActivity(activity, R.id.ll_dual).setVisibility(View.GONE);
        } else {
            // On listed models the stored mode decides. Both dual modes show the camera-type
            // control, and when notifyMode is set they open the front and back lenses together
            // with the matching preview layout.
            DualMode dualMode = ParamterUtils.getDualMode();
            switch (dualMode) {
                case OFF:
                    highlightOption(dualOffText, dualPinpText, dualNormalText);
                    ((RecordActivity) activity).hideCameraType(true);
                    break;
                case UP_AND_DOWN:
                    highlightOption(dualNormalText, dualPinpText, dualOffText);
                    ((RecordActivity) activity).hideCameraType(false);
                    if (notifyMode) {
                        cameraView.setPreviewMode(PreviewMode.UAD_MODE);
                        ((RecordActivity) activity).setCameraFacings(new CameraFacing[]{CameraFacing.FRONT, CameraFacing.BACK_NORMAL}, 0, true);
                    }
                    break;
                case PIC_IN_PIC:
                    highlightOption(dualPinpText, dualOffText, dualNormalText);
                    ((RecordActivity) activity).hideCameraType(false);
                    if (notifyMode) {
                        cameraView.setPreviewMode(PreviewMode.PIP_MODE);
                        ((RecordActivity) activity).setCameraFacings(new CameraFacing[]{CameraFacing.FRONT, CameraFacing.BACK_NORMAL}, 0, true);
                    }
                    break;
            }
        }
    }

    /**
     * Covers the preview with a blurred copy of the current frame. It runs only when showTitle is
     * set and the view is not already blurring. The preview is marked not ready at once and ready
     * again after BLUR_DELAY_MS plus the duration that fadeAlpha returns.
     */
    private void captureBlurredFrame() {
        if (!showTitle || cameraView.isBlurring()) {
            return;
        }
        cameraView.captureSnapshot(new CameraView.SnapshotCallback() {
            @Override
            public void onSnapshot(Bitmap bitmap) {
                // The view updates are posted with runOnUiThread because they are issued from
                // inside the snapshot callback.
                activity.runOnUiThread(() -> {
                    ((RecordActivity) activity).setPreviewReady(false);
                    snapshotView.setImageBitmap(MediaUtil.blurBitmap(activity, bitmap, 0.1f, 25.0f));
                    snapshotView.setVisibility(View.VISIBLE);
                    snapshotView.postDelayed(() -> {
                        int duration = ViewTransitions.fadeAlpha(snapshotView, 1, 0, 800);
                        ApiUtils.getAppHandler().postDelayed(() -> ((RecordActivity) activity).setPreviewReady(true), duration);
                    }, BLUR_DELAY_MS);
                });
            }
        });
    }

    /**
     * Looks up every control by id in the host activity instead of an inflated layout, and routes
     * all clicks to onClick. Running it again from setLayoutMode rebinds the same views and
     * re-registers this listener. It ends with refreshSettingStates(true), so a stored dual mode
     * is reapplied to the camera.
     */
    private void initViews() {
        panelView = ApiUtils.findViewInActivity(activity, R.id.fl_settings_detail);
        gridOpenText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_grid_open);
        gridCloseText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_grid_close);
        mirrorOpenText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_mirror_open);
        mirrorCloseText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_mirror_close);
        lightTwinkleText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_light_twinkle);
        lightBreathingText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_light_breathing);
        lightCloseText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_light_close);
        lightLayout = ApiUtils.findViewInActivity(activity, R.id.ll_record_light);
        resolution4kText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_record_resolution_4k);
        resolution1080pText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_record_resolution_1080P);
        resolution720pText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_record_resolution_720P);
        resolution540pText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_record_resolution_540P);
        resolution4kLayout = ApiUtils.findViewInActivity(activity, R.id.ll_record_resolution_4k);
        resolution4kTipText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_record_resolution_4k_tip);
        bitrateHighText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_record_bitrate_high);
        bitrateMediumText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_record_bitrate_medium);
        bitrateLowText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_record_bitrate_low);
        frameRate25Text = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_record_frame_rate_25);
        frameRate30Text = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_record_frame_rate_30);
        frameRate50Text = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_record_frame_rate_50);
        frameRate60Text = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_record_frame_rate_60);
        beautyHighText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_beauty_high);
        beautyMedText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_beauty_med);
        beautyOffText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_beauty_off);
        dualNormalText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_dual_normal);
        dualPinpText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_dual_pinp);
        dualOffText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_dual_off);
        antiShakeLayout = ApiUtils.findViewInActivity(activity, R.id.ll_anti_shake);
        antiShakeOpenText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_anti_shake_open);
        antiShakeCloseText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_anti_shake_close);
        ptzOpenText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_ptz_open);
        ptzCloseText = (TextView) ApiUtils.findViewInActivity(activity, R.id.setting_ptz_close);
        ratio169Text = (TextView) ApiUtils.findViewInActivity(activity, R.id.video_ratio_16_9);
        ratio43Text = (TextView) ApiUtils.findViewInActivity(activity, R.id.video_ratio_4_3);
        ratio11Text = (TextView) ApiUtils.findViewInActivity(activity, R.id.video_ratio_1_1);
        issuesLayout = ApiUtils.findViewInActivity(activity, R.id.ll_issues);
        settingsLayout = ApiUtils.findViewInActivity(activity, R.id.ll_settings);
        faqLayout = ApiUtils.findViewInActivity(activity, R.id.ll_faq);
        feedbackLayout = ApiUtils.findViewInActivity(activity, R.id.ll_feedback);
        aboutUsLayout = ApiUtils.findViewInActivity(activity, R.id.ll_about_us);
        panelView.setOnClickListener(this);
        gridOpenText.setOnClickListener(this);
        gridCloseText.setOnClickListener(this);
        mirrorOpenText.setOnClickListener(this);
        mirrorCloseText.setOnClickListener(this);
        lightTwinkleText.setOnClickListener(this);
        lightBreathingText.setOnClickListener(this);
        lightCloseText.setOnClickListener(this);
        // The whole 4K row is the click target, so a tap on its tip text counts as a tap on the
        // label; onClick matches on the row id.
        resolution4kLayout.setOnClickListener(this);
        resolution1080pText.setOnClickListener(this);
        resolution720pText.setOnClickListener(this);
        resolution540pText.setOnClickListener(this);
        bitrateHighText.setOnClickListener(this);
        bitrateMediumText.setOnClickListener(this);
        bitrateLowText.setOnClickListener(this);
        frameRate25Text.setOnClickListener(this);
        frameRate30Text.setOnClickListener(this);
        frameRate50Text.setOnClickListener(this);
        frameRate60Text.setOnClickListener(this);
        beautyHighText.setOnClickListener(this);
        beautyMedText.setOnClickListener(this);
        beautyOffText.setOnClickListener(this);
        dualNormalText.setOnClickListener(this);
        dualPinpText.setOnClickListener(this);
        dualOffText.setOnClickListener(this);
        antiShakeOpenText.setOnClickListener(this);
        antiShakeCloseText.setOnClickListener(this);
        ptzOpenText.setOnClickListener(this);
        ptzCloseText.setOnClickListener(this);
        ratio169Text.setOnClickListener(this);
        ratio43Text.setOnClickListener(this);
        ratio11Text.setOnClickListener(this);
        issuesLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        faqLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        // Runs after all lookups because the refresh writes to many of the bound views.
        refreshSettingStates(true);
    }

    /**
     * Shared follow-up after entering either dual mode. It shows the camera-type control, rebuilds
     * the 4K row once the camera reports opened, refreshes the frame-rate entries and caps the
     * rate. Example: a stored 60 fps is 50 or more, so it drops to 30 and the 30 entry is
     * highlighted; 25 or 30 stay as they are.
     */
    private void resetAfterDualMode() {
        ((RecordActivity) activity).hideCameraType(false);
        cameraView.addCameraOpenedListener(new CameraListener() {
            @Override
            public void onCameraOpened(@NonNull CameraInfo info) {
                super.onCameraOpened(info);
                cameraView.removeCameraOpenedListener(this);
                applyFacingResolution(cameraView.isFourKSupported());
            }
        });
        updateFrameRateViews(ParamterUtils.getResolutionType());
        if (ParamterUtils.getVideoFramerate().getValue() >= ParamterUtils.FrameRate.FRAMERATE_50.getValue()) {
            applyFrameRate(ParamterUtils.FrameRate.FRAMERATE_30, false);
        }
    }

    /**
     * Slides the panel out over 500 ms, towards the right edge when layoutMode is 2 and otherwise
     * towards the bottom, and sets it GONE only when the animation ends, so isPanelShown reports
     * true during the slide. The listener is notified even when the panel was already hidden.
     */
    public void hidePanel(boolean anim) {
        if (panelView != null && panelView.getVisibility() == View.VISIBLE) {
            ObjectAnimator shiftOut = layoutMode == 2 ?
                    ObjectAnimator.ofFloat(panelView, "translationX", 0, ScreenUtils.getDefaultDisplay(activity).getWidth()) :
                    ObjectAnimator.ofFloat(panelView, "translationY", 0, ScreenUtils.getDefaultDisplay(activity).getHeight());
            AnimatorSet transitionSet = new AnimatorSet();
            transitionSet.play(shiftOut);
            transitionSet.setDuration(500L);
            transitionSet.start();
            transitionSet.addListener(new ViewTransitions.AnimationEndListener() {
                @Override
                public void onAnimationDone() {
                    panelView.setVisibility(View.GONE);
                }
            });
        }
        if (panelListener != null) {
            panelListener.onPanelHidden(anim, panelView.getId());
        }
    }

    /**
     * Rebuilds everything that depends on the current lens and the stored choices, then slides the
     * panel in from the same edge hidePanel uses. Passing false to refreshSettingStates leaves the
     * open cameras and the preview mode as they are. The anti-shake row is only made visible here
     * and never hidden.
     */
    public void showPanel(boolean anim) {
        boolean fourKSupported = cameraView.isFourKSupported();
        applyFacingResolution(fourKSupported);
        // Once a front lens has been seen supporting 4K (the flag applyFacingResolution writes),
        // the tip is hidden; until then it is shown.
        if (fourKSupported) {
            if (PreferenceUtils.getDefaultBoolean("KEY_FRONT_SUPPORT_4K", false)) {
                resolution4kTipText.setVisibility(View.GONE);
            } else {
                resolution4kTipText.setVisibility(View.VISIBLE);
            }
        }
        if (cameraView.isAntiShakeSupported()) {
            antiShakeLayout.setVisibility(View.VISIBLE);
        }
        updateFrameRateViews(ParamterUtils.getResolutionType());
        refreshResolutionViews(cameraView.isBlurring());
        refreshSettingStates(false);
        ObjectAnimator shiftIn = layoutMode == 2 ?
                ObjectAnimator.ofFloat(panelView, "translationX", ScreenUtils.getDefaultDisplay(activity).getWidth(), 0) :
                ObjectAnimator.ofFloat(panelView, "translationY", ScreenUtils.getDefaultDisplay(activity).getHeight(), 0);
        AnimatorSet showSet = new AnimatorSet();
        showSet.play(shiftIn);
        showSet.setDuration(500L);
        showSet.start();
        panelView.setVisibility(View.VISIBLE);
        if (panelListener != null) {
            panelListener.onPanelShown(anim, panelView.getId());
        }
    }

    /**
     * Fallback used when dual recording cannot start. On the UI thread it tells the user, saves
     * OFF, highlights the off entry, and rebuilds the 4K row and frame-rate entries for a single
     * lens.
     */
    public void onDualModeUnsupported() {
        activity.runOnUiThread(() -> {
            ToastUtil.showResourceShort(R.string.str_dual_unsupport);
            ParamterUtils.setDualMode(ParamterUtils.DualMode.OFF);
            highlightOption(dualOffText, dualPinpText, dualNormalText);
            applyFacingResolution(cameraView.isFourKSupported());
            updateFrameRateViews(ParamterUtils.getResolutionType());
            if (!"JEF-AN00, JEF-AN20, JER-AN10, JER-AN20, SM-G977N, DT1901A, SM-G981B, SM-G9810, Redmi K30 Pro Zoom Edition, SM-N976N,  PBBT30"
                    .contains(Build.MODEL)) {
                dualNormalText.setAlpha(0.4f);
                dualPinpText.setAlpha(0.4f);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Most option clicks first return when that choice is already active, then save it, update
        // the camera where needed and recolour the group. return and break behave the same here
        // because nothing follows the switch.
        switch (v.getId()) {
            case R.id.setting_grid_open:
                PreferenceUtils.putDefaultBoolean("key_grid_open", true);
                highlightOption(gridOpenText, gridCloseText);
                cameraView.setGrid(GridMode.DRAW_3X3);
                break;
            case R.id.setting_grid_close:
                PreferenceUtils.putDefaultBoolean("key_grid_open", false);
                highlightOption(gridCloseText, gridOpenText);
                cameraView.setGrid(GridMode.OFF);
                break;
            case R.id.setting_mirror_open:
                if (mirrorOn) {
                    return;
                }
                PreferenceUtils.putDefaultBoolean("key_mirror_open", true);
                highlightOption(mirrorOpenText, mirrorCloseText);
                mirrorOn = true;
                cameraView.setFlip(true);
                break;
            case R.id.setting_mirror_close:
                if (!mirrorOn) {
                    return;
                }
                PreferenceUtils.putDefaultBoolean("key_mirror_open", false);
                highlightOption(mirrorCloseText, mirrorOpenText);
                mirrorOn = false;
                cameraView.setFlip(false);
                break;
            case R.id.setting_light_twinkle:
                ParamterUtils.setLightState(0);
                highlightOption(lightTwinkleText, lightBreathingText, lightCloseText);
                break;
            case R.id.setting_light_breathing:
                ParamterUtils.setLightState(1);
                highlightOption(lightBreathingText, lightTwinkleText, lightCloseText);
                break;
            case R.id.setting_light_close:
                ParamterUtils.setLightState(2);
                highlightOption(lightCloseText, lightTwinkleText, lightBreathingText);
                break;
            case R.id.ll_record_resolution_4k:
                // Choosing the current resolution does nothing, so the snapshot and resize in
                // applyResolution run only on a real change. The labels are recoloured at once,
                // even though with showTitle set the resolution itself is saved later, from the
                // snapshot callback.
                if (ParamterUtils.getResolutionType() == VideoSettings.VideoResolution.RESOLUTION_4K.getCode()) {
                    return;
                }
                applyResolution(VideoSettings.VideoResolution.RESOLUTION_4K);
                resolution540pText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution720pText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution1080pText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution4kText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                resolution4kTipText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                return;
            case R.id.tv_record_resolution_1080P:
                if (ParamterUtils.getResolutionType() == VideoSettings.VideoResolution.RESOLUTION_1080P.getCode()) {
                    return;
                }
                applyResolution(VideoSettings.VideoResolution.RESOLUTION_1080P);
                resolution540pText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution720pText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution1080pText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                resolution4kText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution4kTipText.setTextColor(activity.getResources().getColor(R.color.white));
                return;
            case R.id.tv_record_resolution_720P:
                if (ParamterUtils.getResolutionType() == VideoSettings.VideoResolution.RESOLUTION_720P.getCode()) {
                    return;
                }
                applyResolution(VideoSettings.VideoResolution.RESOLUTION_720P);
                resolution540pText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution720pText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                resolution1080pText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution4kText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution4kTipText.setTextColor(activity.getResources().getColor(R.color.white));
                return;
            case R.id.tv_record_resolution_540P:
                if (ParamterUtils.getResolutionType() == VideoSettings.VideoResolution.RESOLUTION_540P.getCode()) {
                    return;
                }
                applyResolution(VideoSettings.VideoResolution.RESOLUTION_540P);
                resolution720pText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution1080pText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution4kText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution4kTipText.setTextColor(activity.getResources().getColor(R.color.white));
                resolution540pText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                return;
            case R.id.setting_beauty_high:
                // Beauty levels are saved as 2, 1 and 0 for high, medium and off. They map to
                // fixed smoothness and whiteness pairs: (0.81, 0.8), (0.56, 0.66), and a reset for
                // off.
                PreferenceUtils.putDefaultInt("key_beauty_level", 2);
                applyBeautyFilter(0.81f, 0.8f);
                highlightOption(beautyHighText, beautyMedText, beautyOffText);
                break;
            case R.id.setting_beauty_med:
                PreferenceUtils.putDefaultInt("key_beauty_level", 1);
                applyBeautyFilter(0.56f, 0.66f);
                highlightOption(beautyMedText, beautyHighText, beautyOffText);
                break;
            case R.id.setting_beauty_off:
                PreferenceUtils.putDefaultInt("key_beauty_level", 0);
                applyBeautyFilter(0, 0);
                highlightOption(beautyOffText, beautyMedText, beautyHighText);
                break;

            case R.id.setting_dual_normal:
                // Ignored when up-and-down is already active or the model is outside the list.
                // Coming from OFF, the record options are locked for 1.5 s while the second lens
                // starts. Both lenses are only opened when the view is not already running two
                // cameras.
                if (ParamterUtils.getDualMode() == ParamterUtils.DualMode.UP_AND_DOWN) {
                    return;
                }
                if (!"JEF-AN00, JEF-AN20, JER-AN10, JER-AN20, SM-G977N, DT1901A, SM-G981B, SM-G9810, Redmi K30 Pro Zoom Edition, SM-N976N,  PBBT30"
                        .contains(Build.MODEL)) {
                    ToastUtil.showResourceShort(R.string.str_dual_unsupport);
                    return;
                }
                if (ParamterUtils.getDualMode() == DualMode.OFF) {
                    setRecordOptionsEnabled(false);
                }
                cameraView.setPreviewMode(PreviewMode.UAD_MODE);
                if (!cameraView.isDualCameraActive()) {
                    ((RecordActivity) activity).setCameraFacings(new CameraFacing[]{CameraFacing.FRONT, CameraFacing.BACK_NORMAL}, 0, false);
                }
                ParamterUtils.setDualMode(ParamterUtils.DualMode.UP_AND_DOWN);
                highlightOption(dualNormalText, dualPinpText, dualOffText);
                resetAfterDualMode();
                break;
            // Follows the same steps as up-and-down but with the PIP preview mode. Switching
            // directly between the two dual modes leaves the options enabled, because the stored
            // mode is not OFF at that point.
            case R.id.setting_dual_pinp:
                if (ParamterUtils.getDualMode() == DualMode.PIC_IN_PIC) {
                    return;
                }
                if (!"JEF-AN00, JEF-AN20, JER-AN10, JER-AN20, SM-G977N, DT1901A, SM-G981B, SM-G9810, Redmi K30 Pro Zoom Edition, SM-N976N,  PBBT30"
                        .contains(Build.MODEL)) {
                    ToastUtil.showResourceShort(R.string.str_dual_unsupport);
                    return;
                }
                if (ParamterUtils.getDualMode() == DualMode.OFF) {
                    setRecordOptionsEnabled(false);
                }
                cameraView.setPreviewMode(PreviewMode.PIP_MODE);
                if (!cameraView.isDualCameraActive()) {
                    ((RecordActivity) activity).setCameraFacings(new CameraFacing[]{CameraFacing.FRONT, CameraFacing.BACK_NORMAL}, 0, false);
                }
                ParamterUtils.setDualMode(ParamterUtils.DualMode.PIC_IN_PIC);
                highlightOption(dualPinpText, dualNormalText, dualOffText);
                resetAfterDualMode();
                break;
            case R.id.setting_dual_off:
                if (ParamterUtils.getDualMode() == ParamterUtils.DualMode.OFF) {
                    return;
                }
                // Saves OFF first, reopens only the front lens and hides the camera-type control.
                // The 4K row is rebuilt when that lens reports opened, since 4K support depends on
                // the lens. Options are locked for 1.5 s while the camera restarts.
                ParamterUtils.setDualMode(DualMode.OFF);
                ((RecordActivity) activity).setCameraFacings(new CameraFacing[]{CameraFacing.FRONT}, 0, true);
                highlightOption(dualOffText, dualPinpText, dualNormalText);
                ((RecordActivity) activity).hideCameraType(true);
                cameraView.addCameraOpenedListener(new CameraListener() {
                    @Override
                    public void onCameraOpened(@NonNull CameraInfo info) {
                        super.onCameraOpened(info);
                        cameraView.removeCameraOpenedListener(this);
                        applyFacingResolution(cameraView.isFourKSupported());
                    }
                });
                updateFrameRateViews(ParamterUtils.getResolutionType());
                setRecordOptionsEnabled(false);
                break;
            case R.id.setting_anti_shake_close:
                ParamterUtils.setAntishakeState(SwitchState.CLOSE);
                highlightOption(antiShakeCloseText, antiShakeOpenText);
                break;
            case R.id.setting_anti_shake_open:
                ParamterUtils.setAntishakeState(SwitchState.OPEN);
                highlightOption(antiShakeOpenText, antiShakeCloseText);
                break;
            case R.id.setting_ptz_close:
                ParamterUtils.setPtzState(SwitchState.CLOSE);
                highlightOption(ptzCloseText, ptzOpenText);
                ((RecordActivity) activity).updatePtzConnection();
                break;
            case R.id.setting_ptz_open:
                // PTZ can only be turned on when the camera reports face detection as supported.
                // An unsupported or unknown level, or no camera view, shows a bottom dialog and
                // leaves the saved state unchanged.
                if (cameraView != null) {
                    switch (cameraView.getSupportFaceDetection()) {
                        case support:
                            ParamterUtils.setPtzState(SwitchState.OPEN);
                            highlightOption(ptzOpenText, ptzCloseText);
                            ((RecordActivity) activity).updatePtzConnection();
                            break;
                        case unSupport:
                            CommonDialog.showBottomDialogWithCancel(activity, activity.getString(R.string.str_cameraman_facedetection_unsupport), true, false, null, null, false);
                            break;
                        case unKnown:
                            CommonDialog.showBottomDialogWithCancel(activity, activity.getString(R.string.str_cameraman_facedetection_unknown), true, false, null, null, false);
                            break;
                    }
                } else {
                    CommonDialog.showBottomDialogWithCancel(activity, activity.getString(R.string.str_cameraman_facedetection_unknown), true, false, null, null, false);
                }
                break;

            case R.id.tv_record_bitrate_high:
                // Bitrate clicks only save the choice and recolour the group; nothing is pushed to
                // the camera here.
                if (ParamterUtils.getVideoBitrate() == VideoBitrate.BITRATE_HIGH) {
                    return;
                }
                ParamterUtils.setVideoBitrate(VideoBitrate.BITRATE_HIGH);
                highlightOption(bitrateHighText, bitrateMediumText, bitrateLowText);
                break;
            case R.id.tv_record_bitrate_medium:
                if (ParamterUtils.getVideoBitrate() == VideoBitrate.BITRATE_MEDIUM) {
                    return;
                }
                ParamterUtils.setVideoBitrate(VideoBitrate.BITRATE_MEDIUM);
                highlightOption(bitrateMediumText, bitrateHighText, bitrateLowText);
                break;
            case R.id.tv_record_bitrate_low:
                if (ParamterUtils.getVideoBitrate() == VideoBitrate.BITRATE_LOW) {
                    return;
                }
                ParamterUtils.setVideoBitrate(VideoBitrate.BITRATE_LOW);
                highlightOption(bitrateLowText, bitrateHighText, bitrateMediumText);
                break;
            case R.id.tv_record_frame_rate_25:
                // Frame-rate clicks save the rate, apply it to the preview and recolour through
                // applyFrameRate.
                if (ParamterUtils.getVideoFramerate() == FrameRate.FRAMERATE_25) {
                    return;
                }
                applyFrameRate(FrameRate.FRAMERATE_25, true);
                break;
            case R.id.tv_record_frame_rate_30:
                if (ParamterUtils.getVideoFramerate() == FrameRate.FRAMERATE_30) {
                    return;
                }
                applyFrameRate(FrameRate.FRAMERATE_30, true);
                break;
            case R.id.tv_record_frame_rate_50:
                if (ParamterUtils.getVideoFramerate() == FrameRate.FRAMERATE_50) {
                    return;
                }
                applyFrameRate(FrameRate.FRAMERATE_50, true);
                break;
            case R.id.tv_record_frame_rate_60:
                if (ParamterUtils.getVideoFramerate() == FrameRate.FRAMERATE_60) {
                    return;
                }
                applyFrameRate(FrameRate.FRAMERATE_60, true);
                break;
            case R.id.ll_settings:
                // The settings screen receives the face-detection support level as an int code
                // under "SupportFaceDetection". It stays unKnown when there is no camera view.
                CameraController.SupportLevel supportLevel = CameraController.SupportLevel.unKnown;
                if (cameraView != null) {
                    supportLevel = cameraView.getSupportFaceDetection();
                }
                EventTracker.trackSettingsGeekMode(activity);
                Intent intent = new Intent(activity, ActSetting.class);
                intent.putExtra("SupportFaceDetection", supportLevel.getCode());
                activity.startActivity(intent);
                break;
            case R.id.ll_faq:
                ApiUtils.openCommentWeb(activity, AppConfig.FAQ_URL, activity.getString(R.string.str_setting_faq));
                break;
            case R.id.ll_feedback:
                activity.startActivity(new Intent(activity, ActHelp.class));
                break;
            case R.id.ll_about_us:
                activity.startActivity(new Intent(activity, ActAboutUs.class));
                break;
            case R.id.video_ratio_16_9:
                // Ratio clicks only change frameRatio and notify the RatioListener. They neither
                // write VideoSettings nor touch frameRatioValue, which changes only through
                // setFrameRatio.
                if (frameRatio == VideoSettings.FrameRatio.FRAME_16_9) {
                    return;
                }
                frameRatio = VideoSettings.FrameRatio.FRAME_16_9;
                if (ratioListener != null) {
                    ratioListener.onFrameRatioChanged(frameRatio);
                }
                highlightOption(ratio169Text, ratio43Text, ratio11Text);
                break;
            case R.id.video_ratio_4_3:
                if (frameRatio == VideoSettings.FrameRatio.FRAME_4_3) {
                    return;
                }
                frameRatio = VideoSettings.FrameRatio.FRAME_4_3;
                if (ratioListener != null) {
                    ratioListener.onFrameRatioChanged(frameRatio);
                }
                highlightOption(ratio43Text, ratio169Text, ratio11Text);
                break;
            case R.id.video_ratio_1_1:
                if (frameRatio == VideoSettings.FrameRatio.FRAME_1_1) {
                    return;
                }
                frameRatio = VideoSettings.FrameRatio.FRAME_1_1;
                if (ratioListener != null) {
                    ratioListener.onFrameRatioChanged(frameRatio);
                }
                highlightOption(ratio11Text, ratio43Text, ratio169Text);
                break;
        }
    }

    /**
     * Enables or disables the resolution, frame-rate and dual controls. A false call schedules a
     * true call 1500 ms later on the app handler, so the lock lifts on its own. Example: false
     * calls at 0 ms and 1000 ms both schedule re-enables, and the first one fires at 1500 ms.
     */
    public void setRecordOptionsEnabled(boolean enabled) {
        resolution4kLayout.setEnabled(enabled);
        resolution540pText.setEnabled(enabled);
        resolution720pText.setEnabled(enabled);
        resolution1080pText.setEnabled(enabled);
        frameRate50Text.setEnabled(enabled);
        frameRate30Text.setEnabled(enabled);
        frameRate60Text.setEnabled(enabled);
        frameRate25Text.setEnabled(enabled);
        dualNormalText.setEnabled(enabled);
        dualOffText.setEnabled(enabled);
        dualPinpText.setEnabled(enabled);
        if (!enabled) {
            ApiUtils.getAppHandler().postDelayed(() -> setRecordOptionsEnabled(true), 1500L);
        }
    }

    /**
     * Told when the panel is shown or hidden, with the anim flag given to showPanel or hidePanel
     * and the id of the panel view.
     */
    public interface PanelListener {
        void onPanelShown(boolean fromRecall, int id);

        void onPanelHidden(boolean toRecall, int id);
    }

    /**
     * Receives a ratio only when the user picks a different one in the panel, not when a refresh
     * loads the stored one.
     */
    public interface RatioListener {
        void onFrameRatioChanged(VideoSettings.FrameRatio ratio);
    }

    /**
     * The setters return this so configuration calls can be chained.
     */
    public CameraSettingPanel setPanelListener(PanelListener listener) {
        panelListener = listener;
        return this;
    }

    public CameraSettingPanel setRatioListener(RatioListener listener) {
        ratioListener = listener;
        return this;
    }

    public void setOrientation(int display) {
        orientation = display;
    }

    /**
     * Rebuilds the 4K row for the current lens on the UI thread. With 4K available, a front lens
     * saves that the front supports 4K and hides the tip, while a back lens shows the tip until
     * that flag is set. The row is then shown and enabled, and its labels go white unless 4K is
     * stored. Without 4K the row is hidden, and a stored 4K falls back to 1080P: the camera is
     * resized and the beauty entries that 4K disabled are enabled again.
     */
    public void applyFacingResolution(final boolean isVideoOK) {
        activity.runOnUiThread(() -> {
            if (isVideoOK) {
                if (cameraView.getFacing()[0] == CameraFacing.FRONT) {
                    resolution4kTipText.setVisibility(View.GONE);
                    PreferenceUtils.putDefaultBoolean("KEY_FRONT_SUPPORT_4K", true);
                } else {
                    if (!PreferenceUtils.getDefaultBoolean("KEY_FRONT_SUPPORT_4K", false)) {
                        resolution4kTipText.setVisibility(View.VISIBLE);
                    }
                }
                resolution4kLayout.setVisibility(View.VISIBLE);
                resolution4kLayout.setEnabled(true);
                if (ParamterUtils.getResolutionType() != VideoSettings.VideoResolution.RESOLUTION_4K.getCode()) {
                    resolution4kText.setTextColor(activity.getResources().getColor(R.color.white));
                    resolution4kTipText.setTextColor(activity.getResources().getColor(R.color.white));
                }
            } else {
                resolution4kLayout.setVisibility(View.GONE);
                if (ParamterUtils.getResolutionType() == VideoSettings.VideoResolution.RESOLUTION_4K.getCode()) {
                    ParamterUtils.setResolution(VideoSettings.VideoResolution.RESOLUTION_1080P.getCode());
                    resolution1080pText.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
                    VideoSettings.applyCameraSize(cameraView, VideoSettings.getVideoSize(((RecordActivity) activity).resumeRecording(), VideoSettings.VideoResolution.RESOLUTION_1080P.getCode()), ((RecordActivity) activity).resumeRecording(), layoutMode, true);
                    beautyHighText.setEnabled(true);
                    beautyHighText.setAlpha(1.0f);
                    beautyMedText.setEnabled(true);
                    beautyMedText.setAlpha(1.0f);
                    // Smoothness is 0.81 for any non-zero level, and whiteness scales with the
                    // level. Example: level 50 gives whiteness 50 × 0.81 / 100 = 0.405, while
                    // level 0 passes 0, which resets the filter.
                    applyBeautyFilter(ParamterUtils.getBeautifyLevel() == 0 ? 0.0f : 0.81f, ParamterUtils.getBeautifyLevel() * 0.81f / 100.0f);
                }
            }
        });
    }

    /**
     * level 0 resets the view's beauty filter and ignores whitening.
     */
    private void applyBeautyFilter(float level, float whitening) {
        // With no camera view or no filter the call returns without effect, while callers still
        // save the level and move the highlight.
        if (cameraView == null) {
            return;
        }
        BeautyFilter beautyFilter = cameraView.getBeautyFilter();
        if (beautyFilter == null) {
            return;
        }
        if (level == 0) {
            beautyFilter.reset();
        } else {
            // The filter is initialised with the activity before every non-zero parameter change.
            beautyFilter.init(activity);
            beautyFilter.getParams().setSmoothness(level);
            beautyFilter.getParams().setWhiteness(whitening);
        }
    }

    @Override
    public CameraSettingPanel setFullWidth(boolean fullWidth) {
        showTitle = fullWidth;
        return this;
    }

    @Override
    public CameraSettingPanel setTitle(String text) {
        title = text;
        return this;
    }

    /**
     * Recomputes which frame-rate entries are offered for the stored resolution.
     */
    public void refreshResolutionViews(boolean resolutionChanged) {
        updateFrameRateViews(ParamterUtils.getResolutionType());
    }

    public boolean isPanelShown() {
        return panelView != null && panelView.getVisibility() == View.VISIBLE;
    }

    /**
     * Colours the first entry red and every other passed entry white. The group is whatever the
     * caller lists, so each call must name all siblings to clear the previous choice.
     */
    private void highlightOption(TextView active, TextView... others) {
        active.setTextColor(activity.getResources().getColor(R.color.color_setting_text_red));
        for (TextView tv : others) {
            tv.setTextColor(activity.getResources().getColor(R.color.white));
        }
    }

    /**
     * Ignores the mode it already has. A new mode re-runs initViews, which also reapplies the
     * stored settings with notifyMode true.
     */
    public void setLayoutMode(int mode) {
        if (mode != layoutMode) {
            layoutMode = mode;
            initViews();
        }
    }

    /**
     * For 4K the frame rate is capped at 30, and beauty is forced off, saved as 0, and its high
     * and medium entries disabled and dimmed. Other resolutions restore the filter from the stored
     * level and enable those entries again. With showTitle set, the change happens behind a
     * blurred snapshot: the resolution is saved and the camera resized inside the callback, the
     * overlay fades after BLUR_DELAY_MS, and the preview is marked ready after the fade. Without
     * it, only the saved resolution changes.
     */
    private void applyResolution(VideoSettings.VideoResolution res) {
        if (res == VideoSettings.VideoResolution.RESOLUTION_4K) {
            if (ParamterUtils.getVideoFramerate().getValue() >= ParamterUtils.FrameRate.FRAMERATE_50.getValue()) {
                applyFrameRate(ParamterUtils.FrameRate.FRAMERATE_30, false);
            }
            highlightOption(beautyOffText, beautyMedText, beautyHighText);
            applyBeautyFilter(0, 0);
            PreferenceUtils.putDefaultInt("key_beauty_level", 0);
            beautyHighText.setEnabled(false);
            beautyHighText.setAlpha(0.4f);
            beautyMedText.setEnabled(false);
            beautyMedText.setAlpha(0.4f);
        } else {
            applyBeautyFilter(ParamterUtils.getBeautifyLevel() == 0 ? 0 : 0.81f, ParamterUtils.getBeautifyLevel() * 0.81f / 100);
            beautyHighText.setEnabled(true);
            beautyHighText.setAlpha(1.0f);
            beautyMedText.setEnabled(true);
            beautyMedText.setAlpha(1.0f);
        }
        if (showTitle) {
            cameraView.captureSnapshot(new CameraView.SnapshotCallback() {
                @Override
                public void onSnapshot(Bitmap bitmap) {
                    activity.runOnUiThread(() -> {
                        ((RecordActivity) activity).setPreviewReady(false);
                        ((RecordActivity) activity).hideBlurPreview(false);
                        snapshotView.setImageBitmap(MediaUtil.blurBitmap(activity, bitmap, 0.1f, 25.0f));
                        snapshotView.setVisibility(View.VISIBLE);
                        ParamterUtils.setResolution(res.getCode());
                        // The camera size is chosen from frameRatioValue and the new resolution
                        // code.
                        VideoSettings.applyCameraSize(cameraView, VideoSettings.getVideoSize(frameRatioValue, res.getCode()), frameRatioValue, layoutMode, true);
                        snapshotView.postDelayed(() -> {
                            int duration = ViewTransitions.fadeAlpha(snapshotView, 1, 0, 800);
                            ApiUtils.getAppHandler().postDelayed(() -> {
                                ((RecordActivity) activity).setPreviewReady(true);
                            }, duration);
                            // Frame-rate entries are refreshed only after the resize, because 4K
                            // hides 50 and 60.
                            updateFrameRateViews(ParamterUtils.getResolutionType());
                        }, BLUR_DELAY_MS);
                    });
                }
            });
        } else {
            ParamterUtils.setResolution(res.getCode());
        }
    }

    /**
     * 50 and 60 fps are offered only when the first facing is BACK_NORMAL, the resolution is not
     * 4K and the camera reports high-frame-rate support. Otherwise they are hidden, and a stored
     * rate above 30 moves only the highlight to 30, leaving the stored rate as it is. Example: a
     * front lens with 60 stored shows 30 highlighted.
     */
    private void updateFrameRateViews(int resolution) {
        CameraFacing[] facing = cameraView.getFacing();
        if (facing[0] == CameraFacing.BACK_NORMAL) {
            if (resolution != VideoSettings.VideoResolution.RESOLUTION_4K.getCode()) {
                frameRate60Text.setVisibility(cameraView.isHighFrameRateSupported() ? View.VISIBLE : View.GONE);
                frameRate50Text.setVisibility(cameraView.isHighFrameRateSupported() ? View.VISIBLE : View.GONE);
            } else {
                frameRate60Text.setVisibility(View.GONE);
                frameRate50Text.setVisibility(View.GONE);
                if (ParamterUtils.getVideoFramerate().getValue() > ParamterUtils.FrameRate.FRAMERATE_30.getValue()) {
                    highlightOption(frameRate30Text, frameRate60Text, frameRate25Text, frameRate50Text);
                }
            }
        } else {
            frameRate60Text.setVisibility(View.GONE);
            frameRate50Text.setVisibility(View.GONE);
            if (ParamterUtils.getVideoFramerate().getValue() > ParamterUtils.FrameRate.FRAMERATE_30.getValue()) {
                highlightOption(frameRate30Text, frameRate60Text, frameRate25Text, frameRate50Text);
            }
        }
    }

    /**
     * Called when a lens has opened: the 4K row follows what that lens supports.
     */
    public void setBackCamera(boolean backCamera) {
        applyFacingResolution(cameraView.isFourKSupported());
    }

    /**
     * Called with the options of the lens just opened: the anti-shake row shows only when it can
     * stabilize, and the frame rates follow the resolution it records.
     */
    public void setCameraOptions(CameraInfo options) {
        antiShakeLayout.setVisibility(options.supportsVideoStabilization() ? View.VISIBLE : View.GONE);
        updateFrameRateViews(ParamterUtils.getResolutionType());
    }

    /**
     * Sets the ratio that applyResolution uses to size the camera; the highlighted ratio in the
     * panel does not change.
     */
    public void setFrameRatio(VideoSettings.FrameRatio ratio) {
        frameRatioValue = ratio;
    }

    @Override
    protected CameraSettingPanel setMessage(String text) {
        message = text;
        return this;
    }

    /**
     * The same instance, by equals, is a no-op; otherwise the overlay is replaced.
     */
    public CameraSettingPanel setSnapshotView(ImageView view) {
        if (snapshotView != null) {
            if (snapshotView.equals(view)) {
                return this;
            }
        }
        snapshotView = view;
        return this;
    }

    /**
     * Replacing the view moves no listeners or state from the old camera view; later calls simply
     * use the new one.
     */
    public CameraSettingPanel setCameraView(CameraView view) {
        if (cameraView != null) {
            if (cameraView.equals(view)) {
                return this;
            }
        }
        cameraView = view;
        return this;
    }

    /**
     * Saves the rate, pushes it to the preview and highlights it. Any rate other than 60, 50 or 25
     * highlights the 30 entry.
     */
    public void applyFrameRate(final FrameRate frameRate, boolean needLabel) {
        saveFrameRate(frameRate);
        if (frameRate == FrameRate.FRAMERATE_60) {
            highlightOption(frameRate60Text, frameRate25Text, frameRate30Text, frameRate50Text);
        } else if (frameRate == FrameRate.FRAMERATE_50) {
            highlightOption(frameRate50Text, frameRate25Text, frameRate30Text, frameRate60Text);
        } else if (frameRate == FrameRate.FRAMERATE_25) {
            highlightOption(frameRate25Text, frameRate50Text, frameRate30Text, frameRate60Text);
        } else {
            highlightOption(frameRate30Text, frameRate50Text, frameRate25Text, frameRate60Text);
        }
    }

    /**
     * The saved rate and the preview rate are set together, so they stay in step.
     */
    private void saveFrameRate(FrameRate framerate) {
        ParamterUtils.setVideoFramerate(framerate);
        cameraView.setPreviewFrameRate(framerate.getValue());
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return null;
    }
}
