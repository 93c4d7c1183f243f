/*
 * Runs the audio-parameter panel of the recording screen. It finds views that are already inflated
 * in the host activity and fills the switches and seek bars from the values ParamterUtils holds.
 * When the user changes something, it writes the change back through ParamterUtils,
 * RecordingController and EventTracker. Clicks, seek-bar drags and press-and-hold touches all
 * arrive at this one object, which then recomputes dependent state through updateAudioMixState,
 * updateExtraGainState and updateGainState. The autoMode flag, persisted under key_auto_mode,
 * decides which manual controls appear, and setAutoMode is always passed its negation. Views must
 * be bound before any update method runs, so the constructor and setLayoutMode both call bindViews
 * before restoreParameters.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbelio.library.percent.PercentRelativeLayout;
import com.torbelio.library.percent.PercentLayoutHelper.PercentLayoutInfo.PercentBase;
import com.torbelio.library.percent.PercentLayoutHelper.PercentLayoutInfo.PercentValue;
import com.torbelio.library.ui.views.SwitchButton;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.library.utils.ScreenUtils;
import com.torbelio.mike.R;
import com.torbelio.voice.config.RecordMode;
import com.torbelio.voice.config.VolumeMonitor;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.torbelio.voice.mobile.widget.HearAidProgressView;
import com.torbelio.voice.recording.PreferenceUtils;
import com.torbelio.voice.recording.ViewTransitions;
import com.solvifen.recording.RecordingController;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.core.model.LightStyle;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.listener.FlagListener;
import com.solvifen.util.DeviceUtil;
import com.solvifen.util.ToastUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the single click, seek-bar and touch listener for the panel's views. Outside code can
 * add its own handlers: setSeekListener's listener is called before the internal seek handling,
 * and setClickListener's listener is called after the internal click handling.
 */
public class AudioParamPanel implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    public static final String TAG = AudioParamPanel.class.getSimpleName();
    /**
     * Every view lookup goes through this activity. setRecordMode casts it to RecordActivity, so
     * the panel expects to be built by that screen.
     */
    private Activity activity;
    private SeekBar gainSeekFirst;
    private SeekBar gainSeekSecond;

    private View micSwitchLayoutFirst;
    private View phoneMicLayout;
    private View micSwitchLayoutSecond;
    private SwitchButton micSwitchFirst;
    private SwitchButton micSwitchSecond;
    private SwitchButton autoSwitch;
    private SwitchButton musicMixSwitch;

    private SwitchButton phoneMicSwitch;

    private TextView deviceNameTip;
    private View headsetLayoutFirst;
    private View headsetLayoutSecond;
    private SwitchButton headsetSwitchFirst;
    private SwitchButton headsetSwitchSecond;
    private TextView gainFirstText;
    private SeekBar ansSeek;
    private TextView extraGainFirstText;
    private TextView extraGainSecondText;
    private TextView monitorFirstText;
    private SeekBar monitorSeekFirst;
    private SeekBar monitorSeekSecond;
    private TextView gainSecondText;
    private TextView monitorSecondText;
    private View panelMainFirst;
    private View panelMainSecond;
    private TextView mikeNameFirst;
    private TextView mikeNameSecond;

    private View settingsPanel;
    private View gainLayoutSecond;
    private View vocalLayoutFirst;
    private View vocalLayoutSecond;
    private View gainLayoutFirst;
    private SeekBar musicSeek;

    private SeekBar audioMixSeek;

    private SwitchButton agcSwitchFirst;
    private SwitchButton agcSwitchSecond;
    private View audioMixLayout;
    private View agcLayoutFirst;
    private View agcLayoutSecond;
    private View ansLayout;
    private View musicLayout;
    /**
     * Set by setMicDisabled. It is passed to every EventTracker call, and while it is true
     * refreshSwitches leaves the headset rows alone so they stay disabled.
     */
    private boolean disabledFlag;
    private View maskParameter;
    private View maskAll;
    private View audioMixTip;

    private ImageView audioMixGifTip;
    private TextView ansText;
    private TextView monitorLeftText;

    private ImageView extraGainFirstUp;
    private View extraGainLayoutFirst;
    private ImageView extraGainFirstDown;

    private ImageView extraGainSecondUp;
    private View extraGainLayoutSecond;
    private ImageView extraGainSecondDown;
    /**
     * True means automatic mode. bindViews loads it from preferences (default true), and the
     * prl_auto_switch click toggles and persists it.
     */
    private boolean autoMode;
    private View foundDeviceAutoFirst;
    private View foundDeviceAutoSecond;
    private View dividerMike;
    private View dividerSecondMike;

    private boolean videoMode;

    /**
     * Receives onPanelShown from showPanel and onPanelHidden from hidePanel.
     */
    private CameraSettingPanel.PanelListener panelListener;
    /**
     * Pushed into ParamterUtils by setRecordMode. restoreParameters replays it, so the last mode
     * survives a layout rebind.
     */
    private RecordMode recordMode = RecordMode.VLOG;
    private View.OnClickListener clickListener;
    private VolumeMonitor levelMeter;
    private SeekBar.OnSeekBarChangeListener seekListener;
    /**
     * The value 2 makes the panel slide horizontally from the right edge. Any other value slides
     * it vertically from the bottom. setLayoutMode rebinds the views only when this value changes.
     */
    private int layoutMode = 1;
    /**
     * Passed to every RecordingController.configure call made from onClick. It stays null until
     * setSessionId is called.
     */
    private String sessionId;

    private TextView musicText;
    /**
     * Holds the last argument to updateFoundDevices so that restoreParameters can replay it after
     * the views are rebound.
     */
    private boolean foundDeviceVisible=false;
    private View micPanelSecond;
    private View micPanelFirst;
    private HearAidProgressView hearAidView;
    /**
     * Time of the last monitor write, from SystemClock.elapsedRealtime. setMonitorLevel uses it to
     * allow live drag writes at most once every 100 ms.
     */
    private long lastMonitorTime = 0;

    /**
     * Dispatches on the id of the button that changed. Each case stores the new setting in
     * ParamterUtils and logs it. The AGC cases also call updateGainState, because AGC decides
     * whether a channel's manual gain slider is usable.
     */
    private CompoundButton.OnCheckedChangeListener musicMixListener = (buttonView, isChecked) -> {
        switch (buttonView.getId()) {
            case R.id.swb_music_mix: {
                ParamterUtils.setMusicMix(isChecked);
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_switch_music_mix", isChecked ? "open" : "close");
                break;
            }
            case R.id.swb_agc: {
                ParamterUtils.setAgc(isChecked, 0);
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_switch_automatic_gain_0", isChecked ? "open" : "close");
                updateGainState();
                break;
            }
            case R.id.swb_second_agc: {
                ParamterUtils.setAgc(isChecked, 1);
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_switch_automatic_gain_1", isChecked ? "open" : "close");
                updateGainState();
                break;
            }
        }
    };

    // Swallows every touch so the views underneath stay untouchable.
    private View.OnTouchListener consumeTouchListener= (v, event) -> true;
    /**
     * Called by the VolumeMonitor that startLevelMeter registers. It moves the music slider to
     * match the current volume.
     */
    private VolumeMonitor.VolumeListener meterCallback = new VolumeMonitor.VolumeListener() {
        @Override
        public void onVolumeChanged(int volume) {
            // The multiplication comes before the division so integer math keeps the percentage.
            // For example, volume 7 with a maximum of 15 gives 700 / 15 = 46, since the remainder
            // is dropped.
            musicSeek.setProgress(volume * 100 / levelMeter.getMaxVolume());
        }
    };

    /**
     * Receives the button ids that startRepeat posts from its background thread. Each message
     * moves one channel's extra gain by one step, within -12 to +12. The no-argument Handler binds
     * to the looper of the thread that builds the panel, so these view updates run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler repeatEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case R.id.extra_gain_induce: {
                    // Example: a stored value of -11 becomes -12. The label is refreshed, the down
                    // arrow is disabled and dimmed to 0.4, and the repeat stops, so holding the
                    // button cannot go past the lower limit.
                    int induce = ParamterUtils.getExtraGainValue(0) - 1;
                    ParamterUtils.setExtraGainValue(induce, 0);
                    extraGainFirstText.setText(ParamterUtils.getExtraGainRes(0));
                    if(induce==-12){
                        extraGainFirstDown.setEnabled(false);
                        extraGainFirstDown.setAlpha(0.4f);
                        stopRepeat();
                    }
                    // After a step down, the up arrow becomes usable again, since an earlier stop
                    // at +12 may have disabled it.
                    if(induce!=12){
                       extraGainFirstUp.setEnabled(true);
                       extraGainFirstUp.setAlpha(1f);
                    }

                    break;
                }
                case R.id.extra_gain_increase: {
                    // Mirrors the decrease case. Reaching +12 disables and dims the up arrow and
                    // cancels the repeat, and the down arrow is re-enabled because the value has
                    // moved up.
                    int increase = ParamterUtils.getExtraGainValue(0) + 1;
                    ParamterUtils.setExtraGainValue(increase, 0);
                    extraGainFirstText.setText(ParamterUtils.getExtraGainRes(0));
                    if(increase==12){
                        extraGainFirstUp.setEnabled(false);
                        extraGainFirstUp.setAlpha(0.4f);
                        stopRepeat();
                    }
                    if(increase!=-12){
                        extraGainFirstDown.setEnabled(true);
                        extraGainFirstDown.setAlpha(1f);
                    }

                    break;
                }
                // Same stepping rules as the channel 0 case, applied to the second channel's
                // value, label and arrows.
                case R.id.second_extra_gain_induce: {
                    int induce = ParamterUtils.getExtraGainValue(1) - 1;
                    ParamterUtils.setExtraGainValue(induce, 1);
                    extraGainSecondText.setText(ParamterUtils.getExtraGainRes(1));
                    if(induce==-12){
                        extraGainSecondDown.setEnabled(false);
                        extraGainSecondDown.setAlpha(0.4f);
                        stopRepeat();
                    }
                    if(induce!=12){
                        extraGainSecondUp.setEnabled(true);
                        extraGainSecondUp.setAlpha(1f);
                    }

                    break;
                }
                // Same stepping rules as the channel 0 increase, applied to the second channel.
                case R.id.second_extra_gain_increase: {
                    int increase = ParamterUtils.getExtraGainValue(1) + 1;
                    ParamterUtils.setExtraGainValue(increase, 1);
                    extraGainSecondText.setText(ParamterUtils.getExtraGainRes(1));
                    if(increase==12){
                        extraGainSecondUp.setEnabled(false);
                        extraGainSecondUp.setAlpha(0.4f);
                        stopRepeat();
                    }

                    if(increase!=-12){
                        extraGainSecondDown.setEnabled(true);
                        extraGainSecondDown.setAlpha(1f);
                    }

                    break;
                }
            }
        }
    };
    /**
     * Any message simply fades out the audio-mix tip. onClick posts message 0 with an 8000 ms
     * delay and removes pending ones before toggling, so only one auto-hide is ever pending.
     */
    @SuppressLint("HandlerLeak")
    private Handler hideEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideAudioMixTip();
        }
    };
    /**
     * Exists only while an extra-gain arrow is held. startRepeat creates it and stopRepeat shuts
     * it down and clears it back to null.
     */
    private ScheduledExecutorService repeatService;

    /**
     * bindViews must run first: restoreParameters and everything it calls write straight to the
     * bound view fields.
     */
    public AudioParamPanel(Activity activity) {
        this.activity = activity;
        bindViews();
        restoreParameters();
    }

    /**
     * The audio-mix tip button is handled first and returns early. That skips both the forwarding
     * to clickListener and the state refresh at the end of the method. Every other id goes through
     * the switch, is then forwarded, and then the mix and extra-gain state is recomputed and the
     * tip hidden.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.audio_mix_tip_click) {
            // Clears the pending auto-hide, so a tip shown again gets a fresh 8 second timer.
            hideEventHandler.removeMessages(0);
            if (audioMixTip.getVisibility()==View.VISIBLE){
                hideAudioMixTip();
                return;
            }

            // No tip is shown when only one source is open. This matches updateAudioMixState,
            // which disables the mix slider in that case.
            if (ParamterUtils.onlyOneOpen()) {
                return;
            }
            audioMixGifTip.setImageResource(ParamterUtils.isTwsMode()?R.mipmap.audio_mix_tip_mike: R.mipmap.audio_mix_tip_phone);
            PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) audioMixTip.getLayoutParams();
            // Moves the tip further down when the phone-mic row is visible: 15 percent of screen
            // height instead of 11 percent. That keeps it below the extra row.
            if (phoneMicLayout.getVisibility()==View.VISIBLE){
                params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.15f,PercentBase.BASE_SCREEN_HEIGHT);
            }else {
                params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.11f,PercentBase.BASE_SCREEN_HEIGHT);
            }
            audioMixTip.setLayoutParams(params);
            audioMixTip.setVisibility(View.VISIBLE);
            // Hides the tip by itself after 8 seconds unless the user taps again first.
            hideEventHandler.sendEmptyMessageDelayed(0, 8000);
            return;
        }
        switch (v.getId()) {
            // Toggles, then checks. The switch flips and the new state is stored. If ParamterUtils
            // then reports every source closed, the flip is undone, stored again, and a toast is
            // shown, so at least one input always stays open. Example: when the first mike is the
            // only open source, a tap briefly closes it, isAllClose is true, and the switch ends
            // up open again.
            case R.id.pl_mike_mic_switch: {
                // Logs the state the switch is about to take, read before the flip.
                EventTracker.trackGeekMikeOpen(activity,!micSwitchFirst.isChecked());
                micSwitchFirst.setChecked(!micSwitchFirst.isChecked());
                ParamterUtils.setMikeStatus(micSwitchFirst.isChecked(), 0);
                if (ParamterUtils.isAllClose()) {
                    micSwitchFirst.setChecked(!micSwitchFirst.isChecked());
                    ParamterUtils.setMikeStatus(micSwitchFirst.isChecked(), 0);
                    ToastUtil.showResourceShort(R.string.str_all_close_tip);
                } else {
                    // Only a successful change makes the channel 0 device twinkle and reconfigures
                    // recording. A rolled-back change touches neither.
                    ParamterUtils.setLightTwinkle(LightStyle.TWINKLE_1, 0);
                    EventTracker.trackSetting(activity,true,disabledFlag, "event_record_switch_smartmike_0", micSwitchFirst.isChecked() ? "open" : "close");

                    // Reads every source flag back from ParamterUtils rather than from the
                    // switches, so the recorder gets the full stored set: two mikes, two headsets,
                    // phone, and both mic-active flags.
                    RecordingController.getInstance().configure(sessionId,
                            ParamterUtils.isMikeOpen(0), ParamterUtils.isMikeOpen(1),
                            ParamterUtils.isHeadsetOpen(0), ParamterUtils.isHeadsetOpen(1),
                            ParamterUtils.isPhoneOpen(), BaseActivity.isMicActive[0],
                            BaseActivity.isMicActive[1], false);
                }
                break;
            }
            // Same toggle, check and undo sequence as the first mike, for channel 1, with its own
            // twinkle and event name.
            case R.id.pl_mike_mic_switch_second: {
                EventTracker.trackGeekMikeOpen(activity,!micSwitchSecond.isChecked());
                micSwitchSecond.setChecked(!micSwitchSecond.isChecked());
                ParamterUtils.setMikeStatus(micSwitchSecond.isChecked(), 1);
                if (ParamterUtils.isAllClose()) {
                    micSwitchSecond.setChecked(!micSwitchSecond.isChecked());
                    ParamterUtils.setMikeStatus(micSwitchSecond.isChecked(), 1);
                    ToastUtil.showResourceShort(R.string.str_all_close_tip);
                } else {
                    ParamterUtils.setLightTwinkle(LightStyle.TWINKLE_1, 1);
                    EventTracker.trackSetting(activity,true,disabledFlag, "event_record_switch_smartmike_1", micSwitchSecond.isChecked() ? "open" : "close");
                    RecordingController.getInstance().configure(sessionId,
                            ParamterUtils.isMikeOpen(0), ParamterUtils.isMikeOpen(1),
                            ParamterUtils.isHeadsetOpen(0), ParamterUtils.isHeadsetOpen(1),
                            ParamterUtils.isPhoneOpen(), BaseActivity.isMicActive[0],
                            BaseActivity.isMicActive[1], false);
                }
                break;
            }
            // The phone mic follows the same rule that one source must stay open. Unlike the mike
            // rows, it makes no device twinkle and sends no open event to trackGeekMikeOpen.
            case R.id.pl_phone_mic_switch: {
                phoneMicSwitch.setChecked(!phoneMicSwitch.isChecked());
                ParamterUtils.setPhoneStatus(phoneMicSwitch.isChecked());
                if (ParamterUtils.isAllClose()) {
                    phoneMicSwitch.setChecked(!phoneMicSwitch.isChecked());
                    ParamterUtils.setPhoneStatus(phoneMicSwitch.isChecked());
                    ToastUtil.showResourceShort(R.string.str_all_close_tip);
                } else {
                    EventTracker.trackSetting(activity,true,disabledFlag, "event_record_switch_phone_mic", phoneMicSwitch.isChecked() ? "open" : "close");
                    RecordingController.getInstance().configure(sessionId,
                            ParamterUtils.isMikeOpen(0), ParamterUtils.isMikeOpen(1),
                            ParamterUtils.isHeadsetOpen(0), ParamterUtils.isHeadsetOpen(1),
                            ParamterUtils.isPhoneOpen(), BaseActivity.isMicActive[0],
                            BaseActivity.isMicActive[1], false);
                }
                break;
            }
            // External mic on channel 0. Same check and undo guard. Success reconfigures
            // RecordingController but does not twinkle the device light.
            case R.id.pl_mike_headset_switch: {
                EventTracker.trackGeekMicOpen(activity,!headsetSwitchFirst.isChecked());
                headsetSwitchFirst.setChecked(!headsetSwitchFirst.isChecked());
                ParamterUtils.setHeadsetOpen(headsetSwitchFirst.isChecked(), 0);
                if (ParamterUtils.isAllClose()) {
                    headsetSwitchFirst.setChecked(!headsetSwitchFirst.isChecked());
                    ParamterUtils.setHeadsetOpen(headsetSwitchFirst.isChecked(), 0);
                    ToastUtil.showResourceShort(R.string.str_all_close_tip);
                } else {
                    EventTracker.trackSetting(activity,true,disabledFlag, "event_record_switch_external_mic_0", headsetSwitchFirst.isChecked() ? "open" : "close");
                    RecordingController.getInstance().configure(sessionId,
                            ParamterUtils.isMikeOpen(0), ParamterUtils.isMikeOpen(1),
                            ParamterUtils.isHeadsetOpen(0), ParamterUtils.isHeadsetOpen(1),
                            ParamterUtils.isPhoneOpen(), BaseActivity.isMicActive[0],
                            BaseActivity.isMicActive[1], false);
                }
                break;
            }
            // External mic on channel 1, handled exactly like channel 0.
            case R.id.pl_mike_headset_switch_second: {
                EventTracker.trackGeekMicOpen(activity,!headsetSwitchSecond.isChecked());
                headsetSwitchSecond.setChecked(!headsetSwitchSecond.isChecked());
                ParamterUtils.setHeadsetOpen(headsetSwitchSecond.isChecked(), 1);
                if (ParamterUtils.isAllClose()) {
                    headsetSwitchSecond.setChecked(!headsetSwitchSecond.isChecked());
                    ParamterUtils.setHeadsetOpen(headsetSwitchSecond.isChecked(), 1);
                    ToastUtil.showResourceShort(R.string.str_all_close_tip);
                } else {
                    EventTracker.trackSetting(activity,true,disabledFlag, "event_record_switch_external_mic_1", headsetSwitchSecond.isChecked() ? "open" : "close");
                    RecordingController.getInstance().configure(sessionId,
                            ParamterUtils.isMikeOpen(0), ParamterUtils.isMikeOpen(1),
                            ParamterUtils.isHeadsetOpen(0), ParamterUtils.isHeadsetOpen(1),
                            ParamterUtils.isPhoneOpen(), BaseActivity.isMicActive[0],
                            BaseActivity.isMicActive[1], false);
                }
                break;
            }
            // Tapping the AGC row flips its switch and stores it. updateGainState then locks or
            // unlocks the matching gain slider.
            case R.id.ll_agc: {
                agcSwitchFirst.setChecked(!agcSwitchFirst.isChecked());
                ParamterUtils.setAgc(agcSwitchFirst.isChecked(), 0);
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_switch_automatic_gain_0", agcSwitchFirst.isChecked() ? "open" : "close");
                updateGainState();
                break;
            }
            case R.id.ll_second_agc: {
                agcSwitchSecond.setChecked(!agcSwitchSecond.isChecked());
                ParamterUtils.setAgc(agcSwitchSecond.isChecked(), 1);
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_switch_automatic_gain_1", agcSwitchSecond.isChecked() ? "open" : "close");
                updateGainState();
                break;
            }
            // The normal and the auto-mode found-device rows both send TWINKLE_0 to the channel 0
            // device. They only trigger the light and change no stored setting.
            case R.id.ll_found_device:
            case R.id.ll_found_device_auto:{
                ParamterUtils.setLightTwinkle(LightStyle.TWINKLE_0,0);
                break;
            }
            // Same light action for the second device on channel 1.
            case R.id.ll_found_second_device:
            case R.id.ll_found_second_device_auto:{
                ParamterUtils.setLightTwinkle(LightStyle.TWINKLE_0,1);
                break;
            }

            // Flips automatic mode. Turning it on resets the mode parameters and reloads every
            // slider, switch and label from those defaults, and sets both the music slider and the
            // system volume to 50 percent. Turning it off keeps the current values. Either way
            // setAutoMode then shows or hides the manual controls, and the new mode is persisted.
            case R.id.prl_auto_switch:{
                autoMode = !autoMode;
                if (autoMode){
                    ParamterUtils.resetModeParameters();
                    // setProgress fires onProgressChanged with fromUser false, so the number
                    // labels follow. onStopTrackingTouch does not run, so nothing here is written
                    // back through the seek-bar path.
                    ansSeek.setProgress(ParamterUtils.getModeParameters(2,0));
                    monitorSeekFirst.setProgress(ParamterUtils.getModeParameters(1,0));
                    monitorSeekSecond.setProgress(ParamterUtils.getModeParameters(1,1));

                    gainSeekFirst.setProgress(ParamterUtils.getModeParameters(3,0));
                    gainSeekSecond.setProgress(ParamterUtils.getModeParameters(3,1));
                    audioMixSeek.setProgress(ParamterUtils.getAudioMix());

                    musicSeek.setProgress(50);
                    musicMixSwitch.setChecked(ParamterUtils.isMusicMix());

                    agcSwitchFirst.setChecked(ParamterUtils.getAgc(0));
                    agcSwitchSecond.setChecked(ParamterUtils.getAgc(1));
                    extraGainFirstText.setText(ParamterUtils.getExtraGainRes(0));
                    extraGainSecondText.setText(ParamterUtils.getExtraGainRes(1));

                    // Sets the system music volume to match the 50 set on the music slider above.
                    DeviceUtil.setVolumePercent(50);
                }
               setAutoMode(!autoMode);
               PreferenceUtils.putDefaultBoolean("key_auto_mode", autoMode);
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_switch_audio_param_mode", autoMode ? "自动" : "专业");
                break;
            }
        }
        // Forwarded after the internal handling, so an outside listener already sees the updated
        // stored state.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
        // Any toggle may change how many sources are open, so the mix slider and extra-gain rows
        // are recomputed after every click except the tip button.
        updateAudioMixState();
        hideAudioMixTip();
    }

    /**
     * Runs for user drags and for programmatic setProgress calls alike. Apart from the monitor
     * case, it only refreshes the number labels. Stored values are committed in
     * onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekListener!=null){
            seekListener.onProgressChanged(seekBar,progress,fromUser);
        }
        switch (seekBar.getId()) {
            case R.id.sb_gain: {
                gainFirstText.setText(String.valueOf(progress));
                break;
            }
            case R.id.sb_gain_second: {
                gainSecondText.setText(String.valueOf(progress));
                break;
            }
            case R.id.sb_music:
                musicText.setText(String.valueOf(progress));
                break;
            case R.id.sb_monitor: {
                // Only user drags are mirrored into the hearing-aid view. Programmatic updates,
                // such as the one inside setMonitorLevel, do not echo back into it.
                if (fromUser) {
                    if (hearAidView != null) {
                        hearAidView.setProgress(progress);
                    }
                }

                // In hearing-aid mode the monitor level is applied live during the drag. Passing
                // false makes setMonitorLevel throttle writes to one per 100 ms.
                if (ParamterUtils.enabledHearAid() && ParamterUtils.isHearAid() && fromUser) {
                    setMonitorLevel(progress, false);
                }

                monitorFirstText.setText(String.valueOf(progress));
                break;
            }
            case R.id.sb_monitor_second: {
                monitorSecondText.setText(String.valueOf(progress));
                break;
            }

            // Maps slider steps to labels: 0 close, 1 low, 2 middle, and any higher value high.
            case R.id.sb_ans: {
                if (progress == 0) {
                    ansText.setText(R.string.str_ans_close);
                } else if (progress == 1) {
                    ansText.setText(R.string.str_ans_low);
                } else if (progress == 2) {
                    ansText.setText(R.string.str_ans_middle);
                } else {
                    ansText.setText(R.string.str_ans_high);
                }

                break;
            }
        }
    }

    /**
     * Starting any drag hides the audio-mix tip before the outside listener is told.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        hideAudioMixTip();
        if (seekListener!=null){
            seekListener.onStartTrackingTouch(seekBar);
        }
    }

    /**
     * Commits the final value of the slider the user let go of. Most cases also log it, and the
     * gain and monitor cases twinkle the matching device.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekListener!=null){
            seekListener.onStopTrackingTouch(seekBar);
        }
        switch (seekBar.getId()) {
            case R.id.sb_monitor: {
                // In hearing-aid mode the end of a drag always goes through setMonitorLevel
                // unthrottled, which may also change noise suppression. Otherwise only the monitor
                // value is stored.
                if (ParamterUtils.enabledHearAid() && ParamterUtils.isHearAid()) {
                    setMonitorLevel(seekBar.getProgress(), true);
                } else {
                    ParamterUtils.setMonitor(seekBar.getProgress(), 0);
                }
                ParamterUtils.setLightTwinkle(LightStyle.TWINKLE_1, 0);
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_adjust_monitor_value_0", seekBar.getProgress());
                break;
            }
            case R.id.sb_music:
                // The music slider's 0 to 100 value becomes the system volume percent.
                DeviceUtil.setVolumePercent(seekBar.getProgress());
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_adjust_music_mix_value", seekBar.getProgress());
                break;
            case R.id.sb_monitor_second: {
                ParamterUtils.setMonitor(seekBar.getProgress(), 1);
                ParamterUtils.setLightTwinkle(LightStyle.TWINKLE_1, 1);
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_adjust_monitor_value_1", seekBar.getProgress());
                break;
            }
            case R.id.sb_gain: {
                EventTracker.trackGainValue(activity,disabledFlag, seekBar.getProgress());
                // applyGain stores the gain and may also move the noise-suppression slider, based
                // on both channels' gains.
                applyGain(seekBar.getProgress(), 0);
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_adjust_gain_value_0", seekBar.getProgress());
                ParamterUtils.setLightTwinkle(LightStyle.TWINKLE_1, 0);
                break;
            }
            case R.id.sb_gain_second: {
                EventTracker.trackGainValue(activity,disabledFlag, seekBar.getProgress());
                applyGain(seekBar.getProgress(), 1);
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_adjust_gain_value_1", seekBar.getProgress());
                ParamterUtils.setLightTwinkle(LightStyle.TWINKLE_1, 1);
                break;
            }
            case R.id.sb_ans: {
                EventTracker.trackNoiseSuppression(activity,disabledFlag, seekBar.getProgress());
                // NoiseLevel.fromProgress turns the 0 to 3 slider position into the level that is
                // stored.
                ParamterUtils.setAnsLevel(NoiseLevel.fromProgress(seekBar.getProgress()));
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_adjust_denoise_value", seekBar.getProgress());
                break;
            }
            case R.id.sb_mix: {
                ParamterUtils.setAudioMix(seekBar.getProgress());
                EventTracker.trackSetting(activity,true,disabledFlag, "event_record_adjust_mike_mix_value", seekBar.getProgress());
                break;
            }

        }
    }

    /**
     * Attached only to the four extra-gain arrows. Pressing starts a repeat that posts the pressed
     * arrow's id, and lifting or cancelling stops it. Returning true consumes the whole gesture,
     * so the arrows never get click events.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startRepeat(v.getId());
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            stopRepeat();
        }
        return true;
    }
    /**
     * Does nothing when the tip is already GONE. Otherwise it fades the tip out over 500 ms and
     * sets it to GONE only when the fade ends, so the tip stays laid out during the animation.
     */
    private void hideAudioMixTip() {
        if (audioMixTip.getVisibility() == View.GONE) {
            return;
        }

        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                audioMixTip.setVisibility(View.GONE);
            }
        });
        audioMixTip.startAnimation(animation);
    }
    /**
     * Looks up every panel view from the activity, attaches the listeners, and applies the
     * persisted auto mode. setLayoutMode calls it again, so the fields always point at the views
     * of the current layout.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        settingsPanel = ApiUtils.findViewInActivity(activity, R.id.fl_settings);
        micPanelFirst = ApiUtils.findViewInActivity(activity, R.id.pll_mike_first);
        micPanelSecond = ApiUtils.findViewInActivity(activity, R.id.pll_mike_second);
        dividerMike = ApiUtils.findViewInActivity(activity, R.id.divider_mike);
        dividerSecondMike = ApiUtils.findViewInActivity(activity, R.id.divider_second_mike);

        deviceNameTip = (TextView) ApiUtils.findViewInActivity(activity, R.id.parameter_device_name_tip);
        mikeNameFirst = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_mike_name);
        mikeNameSecond = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_mike_name_second);

        micSwitchLayoutFirst = ApiUtils.findViewInActivity(activity, R.id.pl_mike_mic_switch);
        micSwitchLayoutSecond = ApiUtils.findViewInActivity(activity, R.id.pl_mike_mic_switch_second);
        phoneMicLayout = ApiUtils.findViewInActivity(activity, R.id.pl_phone_mic_switch);
        headsetLayoutFirst = ApiUtils.findViewInActivity(activity, R.id.pl_mike_headset_switch);
        headsetLayoutSecond = ApiUtils.findViewInActivity(activity, R.id.pl_mike_headset_switch_second);

        micSwitchFirst = (SwitchButton) ApiUtils.findViewInActivity(activity, R.id.swb_mike_mic_switch);
        micSwitchSecond = (SwitchButton) ApiUtils.findViewInActivity(activity, R.id.swb_mike_mic_switch_second);
        phoneMicSwitch = (SwitchButton) ApiUtils.findViewInActivity(activity, R.id.swb_phone_mic_switch);
        headsetSwitchFirst = (SwitchButton) ApiUtils.findViewInActivity(activity, R.id.swb_headset_switch);
        headsetSwitchSecond = (SwitchButton) ApiUtils.findViewInActivity(activity, R.id.swb_headset_switch_second);
        autoSwitch = (SwitchButton) ApiUtils.findViewInActivity(activity, R.id.swb_auto_switch);
        // A headset row can only be tapped when BaseActivity marks that channel's mic active.
        // refreshSwitches and setMicDisabled later update the same rows.
        headsetLayoutFirst.setEnabled(BaseActivity.isMicActive[0]);
        headsetLayoutSecond.setEnabled(BaseActivity.isMicActive[1]);

        vocalLayoutFirst = ApiUtils.findViewInActivity(activity, R.id.pl_vocal);

        gainLayoutFirst = ApiUtils.findViewInActivity(activity, R.id.pl_gain);
        extraGainLayoutFirst = ApiUtils.findViewInActivity(activity, R.id.pl_extra_gain);
        extraGainLayoutSecond = ApiUtils.findViewInActivity(activity, R.id.pl_second_extra_gain);
        gainLayoutSecond = ApiUtils.findViewInActivity(activity, R.id.pl_gain_second);

        ansLayout = ApiUtils.findViewInActivity(activity, R.id.pl_ans);
        gainSeekFirst = (SeekBar) ApiUtils.findViewInActivity(activity, R.id.sb_gain);
        agcSwitchFirst = (SwitchButton) ApiUtils.findViewInActivity(activity, R.id.swb_agc);
        agcLayoutFirst = ApiUtils.findViewInActivity(activity, R.id.ll_agc);
        gainFirstText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_first);
        extraGainFirstText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_extra_gain);

        monitorSeekFirst = (SeekBar) ApiUtils.findViewInActivity(activity, R.id.sb_monitor);

        vocalLayoutSecond = ApiUtils.findViewInActivity(activity, R.id.pl_vocal_second);

        gainSecondText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_gain_second);
        extraGainSecondText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_second_extra_gain);

        gainSeekSecond = (SeekBar) ApiUtils.findViewInActivity(activity, R.id.sb_gain_second);
        agcSwitchSecond = (SwitchButton) ApiUtils.findViewInActivity(activity, R.id.swb_second_agc);
        agcLayoutSecond = ApiUtils.findViewInActivity(activity, R.id.ll_second_agc);
        monitorSeekSecond = (SeekBar) ApiUtils.findViewInActivity(activity, R.id.sb_monitor_second);
        monitorSecondText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_monitor_second);

        audioMixLayout = ApiUtils.findViewInActivity(activity, R.id.pl_audio_mix);

        musicSeek = (SeekBar) ApiUtils.findViewInActivity(activity, R.id.sb_music);
        musicMixSwitch = (SwitchButton) ApiUtils.findViewInActivity(activity, R.id.swb_music_mix);
        musicLayout = ApiUtils.findViewInActivity(activity, R.id.ll_music);

        audioMixSeek = (SeekBar) ApiUtils.findViewInActivity(activity, R.id.sb_mix);
        ansSeek = (SeekBar) ApiUtils.findViewInActivity(activity, R.id.sb_ans);
        musicText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_second);
        monitorFirstText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_third);
        monitorLeftText = (TextView) ApiUtils.findViewInActivity(activity, R.id.text_monitor_left);
        ansText = (TextView) ApiUtils.findViewInActivity(activity, R.id.tv_fourth);
        maskParameter = ApiUtils.findViewInActivity(activity, R.id.mask_parameter);

        maskAll = ApiUtils.findViewInActivity(activity, R.id.mask_all);
        audioMixTip = ApiUtils.findViewInActivity(activity, R.id.audio_mix_tip);
        audioMixGifTip = (ImageView) ApiUtils.findViewInActivity(activity, R.id.audio_mix_gif_tip);

        // The id names are odd: the up arrows are extra_gain_increase views and the down arrows
        // are extra_gain_induce views. repeatEventHandler switches on these same ids.
        extraGainFirstUp = (ImageView) ApiUtils.findViewInActivity(activity, R.id.extra_gain_increase);
        extraGainFirstDown = (ImageView) ApiUtils.findViewInActivity(activity, R.id.extra_gain_induce);
        extraGainSecondUp = (ImageView) ApiUtils.findViewInActivity(activity, R.id.second_extra_gain_increase);
        extraGainSecondDown = (ImageView) ApiUtils.findViewInActivity(activity, R.id.second_extra_gain_induce);

        foundDeviceAutoFirst = ApiUtils.findViewInActivity(activity, R.id.ll_found_device_auto);
        foundDeviceAutoSecond = ApiUtils.findViewInActivity(activity, R.id.ll_found_second_device_auto);
        micSwitchLayoutFirst.setOnClickListener(this);
        micSwitchLayoutSecond.setOnClickListener(this);
        phoneMicLayout.setOnClickListener(this);
        headsetLayoutFirst.setOnClickListener(this);
        headsetLayoutSecond.setOnClickListener(this);
        mikeNameFirst.setOnClickListener(this);
        mikeNameSecond.setOnClickListener(this);
        settingsPanel.setOnClickListener(this);

        foundDeviceAutoFirst.setOnClickListener(this);
        foundDeviceAutoSecond.setOnClickListener(this);

        // The arrows get a touch listener instead of a click listener, because holding an arrow
        // steps the value repeatedly.
        extraGainFirstUp.setOnTouchListener(this);
        extraGainFirstDown.setOnTouchListener(this);
        extraGainSecondUp.setOnTouchListener(this);
        extraGainSecondDown.setOnTouchListener(this);

        ApiUtils.findViewInActivity(activity, R.id.ll_found_device).setOnClickListener(this);
        ApiUtils.findViewInActivity(activity, R.id.ll_found_second_device).setOnClickListener(this);

        ApiUtils.findViewInActivity(activity, R.id.prl_auto_switch).setOnClickListener(this);
        ApiUtils.findViewInActivity(activity, R.id.audio_mix_tip_click).setOnClickListener(this);

        agcLayoutFirst.setOnClickListener(this);
        agcLayoutSecond.setOnClickListener(this);
        monitorSeekFirst.setOnSeekBarChangeListener(this);
        monitorSeekSecond.setOnSeekBarChangeListener(this);
        gainSeekFirst.setOnSeekBarChangeListener(this);
        gainSeekSecond.setOnSeekBarChangeListener(this);
        musicSeek.setOnSeekBarChangeListener(this);
        ansSeek.setOnSeekBarChangeListener(this);
        audioMixSeek.setOnSeekBarChangeListener(this);
        musicMixSwitch.setOnCheckedChangeListener(musicMixListener);

        // The tip and both masks swallow touches, so nothing underneath reacts while they cover
        // it.
        audioMixTip.setOnTouchListener(consumeTouchListener);
        maskAll.setOnTouchListener(consumeTouchListener);
        maskParameter.setOnTouchListener(consumeTouchListener);

        // Defaults to automatic mode when nothing is stored yet, then applies the negated flag as
        // setAutoMode expects.
        autoMode=PreferenceUtils.getDefaultBoolean("key_auto_mode",true);
        setAutoMode(!autoMode);

    }

    /**
     * A channel's gain row is usable only in manual mode and when ParamterUtils.gainEnabled allows
     * it. Inside a usable row, AGC being on disables and dims the slider and hides its number.
     * Example: manual mode, gainEnabled(0) true, AGC on gives row alpha 1, slider disabled at
     * alpha 0.4, and the value text invisible.
     */
    private void updateGainState() {
        boolean gainFirstEnabled=!autoMode&&ParamterUtils.gainEnabled(0);
        gainLayoutFirst.setEnabled(gainFirstEnabled);
        gainLayoutFirst.setAlpha(gainFirstEnabled?1f:0.4f);
        gainSeekFirst.setEnabled(gainFirstEnabled);
        agcLayoutFirst.setEnabled(gainFirstEnabled);

        // The AGC override only applies to a usable row. An unusable row keeps the disabled slider
        // set just above.
        if (gainFirstEnabled){
            gainSeekFirst.setEnabled(!ParamterUtils.getAgc(0));
            gainSeekFirst.setAlpha(ParamterUtils.getAgc(0)? 0.4f : 1f);
            gainFirstText.setVisibility(ParamterUtils.getAgc(0) ? View.INVISIBLE : View.VISIBLE);
        }

        boolean gainSecondEnabled=!autoMode&&ParamterUtils.gainEnabled(1);
        gainLayoutSecond.setEnabled(gainSecondEnabled);
        gainLayoutSecond.setAlpha(gainSecondEnabled?1f:0.4f);
        gainSeekSecond.setEnabled(gainSecondEnabled);
        agcLayoutSecond.setEnabled(gainSecondEnabled);
        if (gainSecondEnabled){
            gainSeekSecond.setEnabled(!ParamterUtils.getAgc(1));
            gainSeekSecond.setAlpha(ParamterUtils.getAgc(1) ? 0.4f : 1f);
            gainSecondText.setVisibility(ParamterUtils.getAgc(1) ? View.INVISIBLE : View.VISIBLE);
        }

        // The AGC rows are hidden on channels that do not support AGC, whatever the mode.
        agcLayoutFirst.setVisibility(ParamterUtils.supportAgc(0)?View.VISIBLE:View.GONE);
        agcLayoutSecond.setVisibility(ParamterUtils.supportAgc(1)?View.VISIBLE:View.GONE);

        // In automatic mode the gain rows are removed entirely, not just dimmed.
        gainLayoutFirst.setVisibility(autoMode?View.GONE:View.VISIBLE);
        gainLayoutSecond.setVisibility(autoMode?View.GONE:View.VISIBLE);
    }

    /**
     * A channel's extra-gain row appears only when its mike is open, its headset is open, its mic
     * is active, and the panel is in manual mode. When the row is hidden and that device is found,
     * ParamterUtils.setExtraGainInvaild is called for the channel. After that, the arrows are
     * enabled or dimmed from the stored values, whether or not the rows are visible.
     */
    private void updateExtraGainState() {
        boolean extraGainFirstEnabled = ParamterUtils.isMikeOpen(0) && ParamterUtils.isHeadsetOpen(0) && BaseActivity.isMicActive[0]&&!autoMode;
        if (extraGainFirstEnabled) {
            extraGainLayoutFirst.setVisibility(View.VISIBLE);
        } else {
            extraGainLayoutFirst.setVisibility(View.GONE);
            if(SwissDeviceManager.getInstance().isDeviceFound(0)){
                ParamterUtils.setExtraGainInvaild(0);
            }
        }

        boolean extraGainSecondEnabled = ParamterUtils.isMikeOpen(1) && ParamterUtils.isHeadsetOpen(1) && BaseActivity.isMicActive[1]&&!autoMode;
        if (extraGainSecondEnabled) {
            extraGainLayoutSecond.setVisibility(View.VISIBLE);
        } else {
            extraGainLayoutSecond.setVisibility(View.GONE);
            if(SwissDeviceManager.getInstance().isDeviceFound(1)){
                ParamterUtils.setExtraGainInvaild(1);
            }
        }

        // The arrows follow the limits that repeatEventHandler enforces: +12 disables up and -12
        // disables down. Any value in between enables both at full opacity.
        if(ParamterUtils.getExtraGainValue(0)==12){
            extraGainFirstUp.setEnabled(false);
            extraGainFirstUp.setAlpha(0.4f);
        }else {
            extraGainFirstUp.setEnabled(true);
            extraGainFirstUp.setAlpha(1f);
        }

        if(ParamterUtils.getExtraGainValue(0)==-12){
            extraGainFirstDown.setEnabled(false);
            extraGainFirstDown.setAlpha(0.4f);
        }else {
            extraGainFirstDown.setEnabled(true);
            extraGainFirstDown.setAlpha(1f);
        }

        if(ParamterUtils.getExtraGainValue(1)==12){
            extraGainSecondUp.setEnabled(false);
            extraGainSecondUp.setAlpha(0.4f);
        }else {
            extraGainSecondUp.setEnabled(true);
            extraGainSecondUp.setAlpha(1f);
        }

        if(ParamterUtils.getExtraGainValue(1)==-12){
            extraGainSecondDown.setEnabled(false);
            extraGainSecondDown.setAlpha(0.4f);
        }else {
            extraGainSecondDown.setEnabled(true);
            extraGainSecondDown.setAlpha(1f);
        }

    }

    /**
     * shutdownNow cancels the scheduled task, and the field is cleared so the next press creates a
     * new executor. Does nothing when no repeat is running. Messages already posted to the handler
     * are still delivered.
     */
    private void stopRepeat() {
        if (repeatService!=null){
            repeatService.shutdownNow();
            repeatService=null;
        }
    }


    /**
     * Fills the sliders from stored values, then writes the same values back through the setters.
     * As used here, the first argument of getModeParameters picks the music (0), monitor (1),
     * noise-suppression (2) or gain (3) value, and the second picks the channel.
     */
    public void restoreParameters() {
        musicSeek.setProgress(ParamterUtils.getModeParameters(0,0));
        gainSeekFirst.setProgress(ParamterUtils.getModeParameters(3,0));
        gainSeekSecond.setProgress(ParamterUtils.getModeParameters(3,1));
        monitorSeekFirst.setProgress(ParamterUtils.getModeParameters(1,0));
        monitorSeekSecond.setProgress(ParamterUtils.getModeParameters(1,1));

        ansSeek.setProgress(ParamterUtils.getModeParameters(2,0));
        audioMixSeek.setProgress(ParamterUtils.getAudioMix());
        extraGainFirstText.setText(ParamterUtils.getExtraGainRes(0));
        extraGainSecondText.setText(ParamterUtils.getExtraGainRes(1));

        agcSwitchFirst.setChecked(ParamterUtils.getAgc(0));
        agcSwitchSecond.setChecked(ParamterUtils.getAgc(1));

        // Resending the stored values keeps the outputs in step with what the sliders now show,
        // because setProgress alone commits nothing.
        ParamterUtils.setMonitor(ParamterUtils.getModeParameters(1,0), 0);
        ParamterUtils.setMonitor(ParamterUtils.getModeParameters(1,1), 1);
        ParamterUtils.setGain(ParamterUtils.getModeParameters(3,0), 0);
        ParamterUtils.setGain(ParamterUtils.getModeParameters(3,1), 1);
        ParamterUtils.setAnsLevel(NoiseLevel.fromProgress(ParamterUtils.getModeParameters(2,0)));
        ParamterUtils.setAudioMix(ParamterUtils.getAudioMix());
        // Replays the record mode and the switch state, then the found-device layout. Each of
        // these ends with updateAudioMixState.
        setRecordMode(recordMode);
        refreshSwitches();
        updateFoundDevices(foundDeviceVisible);
    }

    /**
     * Counts as shown only while the panel is VISIBLE. hidePanel keeps it visible until its
     * slide-out animation ends.
     */
    public boolean isPanelShown() {
        return settingsPanel != null && settingsPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Creates the volume monitor once and reuses it across start and stop calls. While registered,
     * it moves the music slider through meterCallback.
     */
    public void startLevelMeter() {
        if(levelMeter==null){
            levelMeter=new VolumeMonitor(activity);
        }
        levelMeter.setListener(meterCallback);
        levelMeter.register();
    }

    public void stopLevelMeter() {
        if (levelMeter!=null){
            levelMeter.unregister();
        }
    }

    /**
     * Resets the switch labels and checked states from ParamterUtils, then slides the panel in
     * over 500 ms, makes it visible, and tells panelListener. fromButton is passed through
     * unchanged.
     */
    public void showPanel(boolean fromButton) {
        agcSwitchFirst.setText(activity.getString(R.string.str_status_open), activity.getString(R.string.str_status_close));
        agcSwitchSecond.setText(activity.getString(R.string.str_status_open), activity.getString(R.string.str_status_close));
        musicMixSwitch.setText(activity.getString(R.string.str_status_open), activity.getString(R.string.str_status_close));

        headsetSwitchFirst.setChecked(ParamterUtils.isHeadsetOpen(0));
        headsetSwitchSecond.setChecked(ParamterUtils.isHeadsetOpen(1));

        musicMixSwitch.setChecked(ParamterUtils.isMusicMix());
        micSwitchFirst.setChecked(ParamterUtils.isMikeOpen(0));
        micSwitchSecond.setChecked(ParamterUtils.isMikeOpen(1));

        phoneMicSwitch.setChecked(ParamterUtils.isPhoneOpen());
        // With layoutMode 2 the panel starts one screen width to the right. Otherwise it starts
        // one screen height below. In both cases it ends at translation 0.
        ObjectAnimator anim =layoutMode==2 ? ObjectAnimator.ofFloat(settingsPanel, "translationX", new float[]{ScreenUtils.getDefaultDisplay((Context) activity).getWidth(), 0})
                : ObjectAnimator.ofFloat(settingsPanel, "translationY", new float[]{ScreenUtils.getDefaultDisplay((Context) activity).getHeight(), 0});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(anim);
        animatorSet.setDuration(500);
        animatorSet.start();

        settingsPanel.setVisibility(View.VISIBLE);
        if (panelListener != null) {
            panelListener.onPanelShown(fromButton, settingsPanel.getId());
        }
        // updateMonitorLabel runs last because in hearing-aid mode it overrides the gain state
        // that setAutoMode has just set up.
        setAutoMode(!autoMode);
        updateMonitorLabel();
    }

    /**
     * The mix slider only means something with two or more sources open, so with one open it is
     * disabled and dimmed to 0.4. The extra-gain state is then recomputed as well.
     */
    public void updateAudioMixState() {
        if (ParamterUtils.onlyOneOpen()) {
            audioMixSeek.setEnabled(false);
            audioMixLayout.setAlpha(0.4f);
        } else {
            audioMixSeek.setEnabled(true);
            audioMixLayout.setAlpha(1f);
        }

        updateExtraGainState();
    }

    /**
     * Syncs the mike and headset switches with ParamterUtils. Unless the mics are disabled, it
     * enables or dims the headset rows by mic activity. It reopens the first mike if every source
     * is closed, and pushes each channel's flags to RecordingController.
     */
    public void refreshSwitches() {
        micSwitchFirst.setChecked(ParamterUtils.isMikeOpen(0));
        micSwitchSecond.setChecked(ParamterUtils.isMikeOpen(1));

        headsetSwitchFirst.setChecked(ParamterUtils.isHeadsetOpen(0));
        headsetSwitchSecond.setChecked(ParamterUtils.isHeadsetOpen(1));

        if(!disabledFlag) {
            headsetLayoutFirst.setEnabled(BaseActivity.isMicActive[0]);
            headsetLayoutFirst.setAlpha(BaseActivity.isMicActive[0]? 1f : 0.4f);

            headsetLayoutSecond.setEnabled(BaseActivity.isMicActive[1]);
            headsetLayoutSecond.setAlpha(BaseActivity.isMicActive[1]? 1f : 0.4f);
        }

        // Keeps the rule that one source stays open, here by forcing channel 0's mike on rather
        // than undoing a toggle.
        if (ParamterUtils.isAllClose()) {
            ParamterUtils.setMikeStatus(true, 0);
            micSwitchFirst.setChecked(true);
        }

        RecordingController.getInstance().setChannelFlags(ParamterUtils.isMikeOpen(0),
                ParamterUtils.isHeadsetOpen(0), BaseActivity.isMicActive[0], 0);
        RecordingController.getInstance().setChannelFlags(ParamterUtils.isMikeOpen(1),
                ParamterUtils.isHeadsetOpen(1), BaseActivity.isMicActive[1], 1);

        updateExtraGainState();
        updateAudioMixState();
    }

    /**
     * Passing the current mode does nothing. A new mode rebinds every view field and restores all
     * values into the new views.
     */
    public void setLayoutMode(int layoutMode) {
        if (layoutMode != this.layoutMode) {
            this.layoutMode = layoutMode;
            bindViews();
            restoreParameters();
        }
    }

    /**
     * Locks the source switch rows and dims them to 0.4. The headset rows additionally need their
     * mic to be active before they are enabled again. The flag is stored so refreshSwitches does
     * not undo this.
     */
    public void setMicDisabled(boolean disabled) {
        disabledFlag = disabled;

        phoneMicLayout.setEnabled(!disabled);
        phoneMicLayout.setAlpha(disabled?0.4f:1f);

        micSwitchLayoutFirst.setEnabled(!disabled);
        micSwitchLayoutFirst.setAlpha(disabled?0.4f:1f);

        micSwitchLayoutSecond.setEnabled(!disabled);
        micSwitchLayoutSecond.setAlpha(disabled?0.4f:1f);

        headsetLayoutFirst.setEnabled(!disabled && BaseActivity.isMicActive[0]);
        headsetLayoutFirst.setAlpha((!disabled && BaseActivity.isMicActive[0])? 1f : 0.4f);

        headsetLayoutSecond.setEnabled(!disabled && BaseActivity.isMicActive[1]);
        headsetLayoutSecond.setAlpha((!disabled && BaseActivity.isMicActive[1])? 1f : 0.4f);

    }

    /**
     * Only stores the flag. Nothing in this class reads it.
     */
    public void setVideoMode(boolean v) {
        videoMode = v;
    }

    // Posts the pressed button's id every 150 ms until stopRepeat() is called.
    private void startRepeat(int res) {
        // Stopping first guarantees that only one repeat runs, even if a second press arrives
        // before the first is released.
        stopRepeat();
        repeatService = Executors.newSingleThreadScheduledExecutor();
        // The initial delay of 0 gives one step right at touch down. Later steps follow with 150
        // ms between the end of one post and the start of the next.
        repeatService.scheduleWithFixedDelay(() -> {
            Message msg=new Message();
            msg.what=res;
            repeatEventHandler.sendMessage(msg);
        }, 0, 150, TimeUnit.MILLISECONDS);
    }

    /**
     * When the second device is found, it shows the second mike panel and the found-device row.
     * The auto-mode found rows follow autoMode, matching setAutoMode, which also shows them only
     * in auto mode. Without a second device, the panel and the row are hidden.
     */
    public void updateFoundDevices(boolean isVisible) {
        foundDeviceVisible=isVisible;
        if (SwissDeviceManager.getInstance().isDeviceFound(1)) {
            micPanelSecond.setVisibility(View.VISIBLE);
            ApiUtils.findViewInActivity(activity, R.id.ll_found_device).setVisibility(View.VISIBLE);
            foundDeviceAutoFirst.setVisibility(autoMode?View.VISIBLE:View.GONE);
            foundDeviceAutoSecond.setVisibility(autoMode?View.VISIBLE:View.GONE);
        }

        if (!SwissDeviceManager.getInstance().isDeviceFound(1)) {
            micPanelSecond.setVisibility(View.GONE);
            ApiUtils.findViewInActivity(activity, R.id.ll_found_device).setVisibility(View.GONE);
        }

        // When the found-device state is not visible and no source is open, the first mike is
        // reopened so recording always has an input.
        if (!isVisible && ParamterUtils.isAllClose()) {
            ParamterUtils.setMikeStatus(true, 0);
            micSwitchFirst.setChecked(true);
        }

        // The first mike is labelled as the left one only when a second device exists.
        mikeNameFirst.setText(SwissDeviceManager.getInstance().isDeviceFound(1) ? R.string.str_mic_mike_left : R.string.str_mic_mike);
        updateAudioMixState();

        agcLayoutFirst.setVisibility(ParamterUtils.supportAgc(0)?View.VISIBLE:View.GONE);
        agcLayoutSecond.setVisibility(ParamterUtils.supportAgc(1)?View.VISIBLE:View.GONE);
    }

    // Called with the negated auto mode: true shows the manual controls.
    private void setAutoMode(boolean autoMode) {
        // The parameter here is true in manual mode. The auto switch is checked in manual mode,
        // and every row below is visible only then.
        autoSwitch.setChecked(autoMode);
        ansLayout.setVisibility(autoMode?View.VISIBLE:View.GONE);
        // Only the second channel's extra-gain row is set here. updateExtraGainState, called
        // below, then sets both extra-gain rows from their own conditions, so its result wins.
        extraGainLayoutSecond.setVisibility(autoMode?View.VISIBLE:View.GONE);
        vocalLayoutFirst.setVisibility(autoMode?View.VISIBLE:View.GONE);
        vocalLayoutSecond.setVisibility(autoMode?View.VISIBLE:View.GONE);
        audioMixLayout.setVisibility(autoMode?View.VISIBLE:View.GONE);
        musicLayout.setVisibility(autoMode?View.VISIBLE:View.GONE);
        dividerMike.setVisibility(autoMode?View.VISIBLE:View.GONE);
        dividerSecondMike.setVisibility(autoMode?View.VISIBLE:View.GONE);

        // Without a second device, the auto-mode found rows are left as they are.
        if(SwissDeviceManager.getInstance().isDeviceFound(1)) {
            foundDeviceAutoFirst.setVisibility(autoMode?View.GONE:View.VISIBLE);
            foundDeviceAutoSecond.setVisibility(autoMode?View.GONE:View.VISIBLE);
        }

        // In auto mode the arrows are enabled here, and updateExtraGainState then re-disables any
        // arrow that sits at a ±12 limit.
        if(!autoMode){
            extraGainFirstUp.setEnabled(true);
            extraGainFirstDown.setEnabled(true);
            extraGainSecondUp.setEnabled(true);
            extraGainSecondDown.setEnabled(true);
        }

        updateExtraGainState();
        updateGainState();
    }

    /**
     * In hearing-aid mode the monitor row is relabelled, and both channels' gain sliders and AGC
     * rows are locked and dimmed, with the gain numbers hidden. Otherwise the label goes back to
     * monitor, and updateGainState recomputes the normal gain state.
     */
    public void updateMonitorLabel() {
        if (ParamterUtils.enabledHearAid() && ParamterUtils.isHearAid()) {
            monitorLeftText.setText(R.string.str_hearing_aid);
            gainSeekFirst.setEnabled(false);

            agcLayoutFirst.setEnabled(false);
            gainLayoutFirst.setAlpha(0.4f);

            gainSeekSecond.setEnabled(false);
            gainLayoutSecond.setAlpha(0.4f);

            gainFirstText.setVisibility(View.INVISIBLE);
            gainSecondText.setVisibility(View.INVISIBLE);

            agcLayoutSecond.setEnabled(false);
        } else {
            monitorLeftText.setText(R.string.str_monitor);

            updateGainState();
        }
    }

    /**
     * Installs a static listener on BaseActivity that wraps the caller's listener, which may be
     * null. A mute change first runs refreshSwitches, so the switches and recorder flags reflect
     * the new jack state, and then forwards the event. Enabled changes are only forwarded.
     */
    public void setJackListener(FlagListener listener) {
        BaseActivity.setOnJackStatusListener(new FlagListener() {
            @Override
            public void onEnabledChanged(boolean enabled, int channel) {
                if (listener != null) {
                    listener.onEnabledChanged(enabled, channel);
                }
            }

            @Override
            public void onMuteChanged(boolean mute, int channel) {
                refreshSwitches();
                if (listener != null) {
                    listener.onMuteChanged(mute, channel);
                }
            }
        });
    }

    /**
     * Returns this, so the call can be chained after the constructor.
     */
    public AudioParamPanel setPanelListener(CameraSettingPanel.PanelListener listener) {
        this.panelListener = listener;
        return this;
    }

    /**
     * When the panel is visible, it slides out over 500 ms toward the right (layoutMode 2) or the
     * bottom, and becomes GONE once the animation finishes. panelListener is told in every case,
     * even when the panel was already hidden, with id 0 if there is no panel view.
     */
    public void hidePanel(boolean apply) {
        if (settingsPanel != null && settingsPanel.getVisibility() == View.VISIBLE) {
            ObjectAnimator anim = layoutMode == 2 ?  ObjectAnimator.ofFloat(settingsPanel, "translationX", new float[]{0, ScreenUtils.getDefaultDisplay((Context) activity).getWidth()})
                    : ObjectAnimator.ofFloat(settingsPanel, "translationY", new float[]{0, ScreenUtils.getDefaultDisplay((Context) activity).getHeight()});
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(anim);
            animatorSet.setDuration(500);
            animatorSet.start();
            // The listener is added after start, but AnimatorSet reports the end only after the
            // 500 ms run, so the GONE still happens.
            animatorSet.addListener(new ViewTransitions.AnimationEndListener() {
                @Override
                public void onAnimationDone() {
                    settingsPanel.setVisibility(View.GONE);
                }
            });

            hideAudioMixTip();
        }

        if (panelListener != null) {
            panelListener.onPanelHidden(apply, settingsPanel != null ?  settingsPanel.getId() : 0);
        }
    }

    public void setSeekListener(SeekBar.OnSeekBarChangeListener listener) {
        this.seekListener = listener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * A level equal to the stored channel 0 monitor is ignored. Otherwise the write happens always
     * at the end of a drag, and at most once per 100 ms during one. It moves the slider, stores
     * the monitor value, and derives noise suppression: below 33 off, 33 to 65 low, 66 and above
     * medium. Example: 50 gives LOW, and the noise-suppression slider moves only if the stored
     * level differs.
     */
    public void setMonitorLevel(int level, boolean seekBar) {
        if(level==ParamterUtils.getMonitor(0)) return ;
        if (seekBar || SystemClock.elapsedRealtime() - lastMonitorTime > 100) {
            lastMonitorTime = SystemClock.elapsedRealtime();
            // This setProgress re-enters onProgressChanged with fromUser false, so it does not
            // call setMonitorLevel again or move the hearing-aid view.
            monitorSeekFirst.setProgress(level);
            ParamterUtils.setMonitor(level, 0);

            NoiseLevel noiseLevel = level < 33 ? NoiseLevel.OFF : (level < 66 ? NoiseLevel.LOW : NoiseLevel.MEDIUM);
            if (noiseLevel != ParamterUtils.getAnsLevel()) {
                ParamterUtils.setAnsLevel(noiseLevel);
                ansSeek.setProgress(noiseLevel.getValue());
            }
        }
    }

    public void setHearAidView(HearAidProgressView hearAidView) {
        this.hearAidView = hearAidView;
    }

    /**
     * Stores the mode in ParamterUtils and reopens the first mike if the mode left every source
     * closed. It then asks RecordActivity to refresh the mic status and relabels the first mike by
     * whether a second device exists.
     */
    public void setRecordMode(RecordMode mode) {
        recordMode = mode;
        ParamterUtils.setRecordMode(recordMode);

        if(ParamterUtils.isAllClose()) {
            micSwitchFirst.setChecked(true);
            ParamterUtils.setMikeStatus(micSwitchFirst.isChecked(), 0);
        }

        ((RecordActivity)activity).refreshMicStatus();
        mikeNameFirst.setText(SwissDeviceManager.getInstance().isDeviceFound(1) ? R.string.str_mic_mike_left : R.string.str_mic_mike);
        updateAudioMixState();
    }

    /**
     * Stores the gain, then picks noise suppression from both channels' gains as read back by
     * getModeParameters(3, channel). Channel 1 counts only when a second device is found. Both at
     * 70 or above gives MEDIUM, both between 41 and 69 gives LOW, and both at 40 or below gives
     * OFF. Example: gains 75 and 50 with a second device match no branch, so noise suppression is
     * unchanged. Without a second device, 75 alone gives MEDIUM.
     */
    private void applyGain(int v, int channel) {
        ParamterUtils.setGain(v, channel);
        if (ParamterUtils.getModeParameters(3,0) >= 70 && (!SwissDeviceManager.getInstance().isDeviceFound(1) || ParamterUtils.getModeParameters(3,1)  >= 70)) {
            ansSeek.setProgress(2);
            ParamterUtils.setAnsLevel(NoiseLevel.MEDIUM);
        } else if (ParamterUtils.getModeParameters(3,0)  > 40 && ParamterUtils.getModeParameters(3,0)  < 70 && (!SwissDeviceManager.getInstance().isDeviceFound(1) || ParamterUtils.getModeParameters(3,1)   > 40 && ParamterUtils.getModeParameters(3,1)   < 70)) {
            ansSeek.setProgress(1);
            ParamterUtils.setAnsLevel(NoiseLevel.LOW);
        } else if (ParamterUtils.getModeParameters(3,0)  <= 40 && (!SwissDeviceManager.getInstance().isDeviceFound(1) || ParamterUtils.getModeParameters(3,1)   <= 40)) {
            ansSeek.setProgress(0);
            ParamterUtils.setAnsLevel(NoiseLevel.OFF);
        }

    }
}
