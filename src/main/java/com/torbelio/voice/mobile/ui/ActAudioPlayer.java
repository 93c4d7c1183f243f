/*
 * Plays one recorded audio file and lets the user rename, edit, delete or share it, and create and
 * edit its subtitles. The FileBean passed in the intent is read again from RecordingRepository by
 * reloadPlayer, which picks a Playback implementation by file extension. The player's onProgress
 * and onFinish callbacks then drive the seek bar, the time labels and the current subtitle line.
 * The state they share is position in milliseconds, progress on a 0–1000 scale and the playing
 * flag, which also decides whether the controls auto-hide and how audio is routed. reloadPlayer
 * must run before startPlayback, because startPlayback stops right after updating the UI state
 * when no player exists.
 */
package com.torbelio.voice.mobile.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.example.flac.EngineType;
import com.example.flac.RecognitionError;
import com.torbelio.library.percent.PercentRelativeLayout;
import com.torbelio.library.utils.AppNetUtil;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.library.utils.ScreenUtils;
import com.torbelio.library.utils.StatusBarUtils;
import com.torbelio.mike.R;
import com.torbelio.subtitle.SpeechLanguages;
import com.torbelio.subtitle.SrtUtils;
import com.torbelio.subtitle.SubtitleItem;
import com.torbelio.subtitle.SubtitleRecognizer;
import com.torbelio.voice.recording.RecordFileUtils;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.widget.AacController;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.torbelio.voice.mobile.widget.dialogs.LanguageDialog;
import com.torbelio.voice.mobile.widget.dialogs.SelectDialog;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.c.player.Playback;
import com.solvifen.c.player.impl.AacPlayer;
import com.solvifen.c.player.impl.Mp3Player;
import com.solvifen.c.player.impl.PcmPlayer;
import com.solvifen.c.player.impl.PlayerListener;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.util.AudioRouteManager;
import com.solvifen.util.DateUtils;
import com.solvifen.util.ResourceUtils;
import com.solvifen.util.ToastUtil;
import com.solvifen.media.util.VideoSettings;
import com.solvifen.device.AudioFocusHelper;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.core.command.DeviceCommand;
import com.solvifen.swiss.listener.FlagListener;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * mp3/wav/aac音频播放
 */
public class ActAudioPlayer extends BaseActivity implements View.OnClickListener, PlayerListener, AacController.ControllerListener {

    /**
     * Starts as the intent's object; reloadPlayer replaces it with the repository copy, and a
     * rename replaces it with the renamed record.
     */
    private FileBean fileBean;//当前播放的文件数据
    /**
     * Comes from the player when that reports a nonzero value, otherwise from the FileBean; it is
     * the divisor in every progress calculation.
     */
    private long duration;//文件时长
    private String filePath = "";//文件路径
    /**
     * Read by the seek bar, the double-tap handlers, onProgress and the subtitle lookup; each
     * writer clamps it against duration, and the left double-tap also clamps it at 0.
     */
    private long position;//当前播放位置
    /**
     * reloadPlayer releases it and creates a new one of a type that matches the file extension;
     * onPause also releases it when the activity finishes.
     */
    private Playback player;//音频播放器
    /**
     * Spins the cover image; pausing keeps the current angle, so resuming continues from there
     * instead of snapping back to 0.
     */
    private ObjectAnimator rotateAnimator;

    private TextView durationView, progressView, fileNameView;
    private ImageView coverView, playCenterButton;
    private SeekBar seekBar;//播放进度条
    private View controlView;//播放主控制布局
    private View renameView, editView, deleteView, sendView;//重命名，编辑，删除，分享按钮
    private View loadingView;//中间加载布局
    private CommonDialog renameDialog;//重命名弹窗
    private Dialog editDialog;//编辑字幕弹窗
    private TextView subtitleText;//字幕
    private AacController audioController;//控制器
    private View subtitleEditView;
    /**
     * Records whether DEVOCAL_OPEN has been sent, so setVocalMode sends each command once per
     * change of state rather than on every call.
     */
    boolean vocalModeOn = false;
    /**
     * True while the user drags the bar; onProgress and onFinish then leave the bar untouched so
     * the thumb does not jump under the finger.
     */
    boolean seeking = false;
    /**
     * Bar value out of 1000; for example, position 30000 of duration 120000 gives
     * 30000*1000/120000 = 250. startPlayback writes it back into the bar, and pausePlayback saves
     * it from the bar.
     */
    private long progress = 0;
    /**
     * Set from the matching SubtitleItem's own index field and then used by saveSubtitle as the
     * list index of the entry to overwrite.
     */
    private int currentSubtitleIndex;
    private List<SubtitleItem> subtitles;
    /**
     * Set when recognition starts, so the next refreshSubtitle parses the SRT file again instead
     * of using the cached list.
     */
    private boolean subtitlesStale = false;
    //用于隐藏控制布局
    private static final int MSG_HIDE_CONTROLS = 3;
    private static final int MSG_SHOW_CONTROLS = 4;
    /**
     * Shows the controls and restarts the hide countdown; it is sent on each controller touch.
     */
    private static final int MSG_AUTO_HIDE_TRIGGER = 5;
    private static final int HIDE_DELAY_MS = 3000;
    /**
     * Switches output between wired headset, speaker and normal mode; it is registered in onCreate
     * and unregistered only when the activity finishes.
     */
    private AudioRouteManager headsetManager;
        /**
         * Passed with each audio-focus request; losing focus pauses playback, while regaining it
         * does nothing.
         */
        private final AudioFocusHelper.PlaybackControl focusListener = new AudioFocusHelper.PlaybackControl() {
        @Override
        public void pause() {// 服务取到焦点后回调
            pausePlayback();
        }

        @Override
        public void start() {

        }
    };

    /**
     * 用于执行部分延迟ui修改
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Runs on the main looper, so all three messages only toggle controlView visibility.
        @Override
        public void handleMessage(Message msg) {
            // 处理消息
            switch (msg.what) {
                case MSG_HIDE_CONTROLS://隐藏主控制布局
                    controlView.setVisibility(View.GONE);
                    break;
                case MSG_SHOW_CONTROLS://显示主控制布局
                    // Drops any pending hide so that an older countdown cannot undo this show.
                    removeMessages(MSG_HIDE_CONTROLS);
                    controlView.setVisibility(View.VISIBLE);
                    break;

                case MSG_AUTO_HIDE_TRIGGER:
                    // 显示出来
                    sendEmptyMessage(MSG_SHOW_CONTROLS);
                    // 重置隐藏倒计时
                    postDelayed(() -> {
                        // Posting 10 ms later lets the queued show message run first; because show
                        // removes pending hides, a hide sent at once would be cancelled by it. The
                        // playing check keeps the controls visible when the touch happens while
                        // paused.
                        if (playing) {
                            sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, HIDE_DELAY_MS);
                        }
                    }, 10);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_audio_player);
        // Created before initData, because the startPlayback call inside initData already uses it
        // for routing.
        headsetManager = new AudioRouteManager();
        headsetManager.registerHeadsetReceiver(mActivity);
        initView();
        initData();
        StatusBarUtils.setStatusBarDarkMode(mActivity, false);
        // The jack listener acts only while playing: when enabled it switches to normal mode; when
        // disabled it routes to the wired headset if one is plugged in, otherwise to the speaker.
        BaseActivity.setOnJackStatusListener(new FlagListener() {
            @Override
            public void onEnabledChanged(boolean enabled, int nativeRef) {

                if (playing) {//播放时 才做处理，
                    if (enabled) {
                        //连接了有线耳机
                        headsetManager.changeToNormal(ActAudioPlayer.this.mActivity);
                    } else {
                        // 重新选择连接音频设备
                        if (headsetManager.isWiredHeadsetOn(ActAudioPlayer.this.mActivity)) {
                            headsetManager.changeToWiredHeadset(ActAudioPlayer.this.mActivity);
                        } else {
                            headsetManager.changeToSpeaker(ActAudioPlayer.this.mActivity);
                        }
                    }
                }
            }

            @Override
            public void onMuteChanged(boolean muted, int nativeRef) {

            }
        });
    }


    @Override
    public void onDeviceModify(String deviceName, boolean connected, int refIntData) {
        super.onDeviceModify(deviceName, connected, refIntData);
        if (TextUtils.isEmpty(deviceName)) {
            if (headsetManager.isWiredHeadsetOn(this.mActivity)) {
                headsetManager.changeToNormal(this.mActivity);
            } else {
                headsetManager.changeToSpeaker(this.mActivity);
            }
        }
    }

    @Override
    public void initView() {

        controlView = ApiUtils.findViewInActivity(mActivity, R.id.prl_control);
        fileNameView = findViewById(R.id.tv_file_name);
        progressView = (TextView) findViewById(R.id.tv_current_progress);
        durationView = (TextView) findViewById(R.id.tv_duration);
        coverView = findViewById(R.id.cover_iv);
        seekBar = (SeekBar) findViewById(R.id.sb_play);
        playCenterButton = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.btn_play_center);
        subtitleText = findViewById(R.id.sub_text);
        subtitleText.setOnClickListener(this);
        subtitleEditView = findViewById(R.id.sub_edit);
        subtitleEditView.setOnClickListener(this);
        audioController = findViewById(R.id.audio_controller);
        // Stretches the touch controller to the full default display size with a 16:9 frame, so
        // taps anywhere reach onControllerClick and the double-tap handlers.
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) audioController.getLayoutParams();
        params.width = ScreenUtils.getDefaultDisplay((Context) mActivity).getWidth();
        params.height = ScreenUtils.getDefaultDisplay((Context) mActivity).getHeight();
        audioController.setLayoutParams(params, VideoSettings.FrameRatio.FRAME_16_9,0);
        View getSubtitleView = ApiUtils.findViewInActivity(mActivity, R.id.get_t);
        getSubtitleView.setVisibility(View.VISIBLE);
        getSubtitleView.setOnClickListener(this);
        renameView = ApiUtils.findViewInActivity(mActivity, R.id.fl_rename);
        editView = ApiUtils.findViewInActivity(mActivity, R.id.fl_edit);
        deleteView = ApiUtils.findViewInActivity(mActivity, R.id.fl_delete);
        sendView = ApiUtils.findViewInActivity(mActivity, R.id.fl_send);
        loadingView = ApiUtils.findViewInActivity(mActivity, R.id.audio_loading);
        renameView.setOnClickListener(this);
        editView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        sendView.setOnClickListener(this);
        playCenterButton.setOnClickListener(this);
        ApiUtils.findViewInActivity(mActivity, R.id.iv_fullscreen).setVisibility(View.GONE);
        // 加载时拦截触摸
        loadingView.setOnTouchListener((v, event) -> {
            return true;
        });
        // One full turn every 5 s at constant speed, repeated without end; setPlayingState starts,
        // resumes and pauses it.
        rotateAnimator = ObjectAnimator.ofFloat(coverView, "rotation", 0f, 360f);
        rotateAnimator.setDuration(5000); // 设置动画持续时间
        rotateAnimator.setInterpolator(new LinearInterpolator()); // 设置匀速插值器
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE); // 设置无限重复
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART); // 设置重复模式

        // Shows the plug-in hint when the device is connected but neither headset flag is set.
        if (SwissDeviceManager.getInstance().isConnected() && (!BaseActivity.hasHeadset[0] && !BaseActivity.hasHeadset[1])) {
            ToastUtil.showResourceShort(R.string.str_headset_plug_tip);
        }
    }


    @Override
    public void initData() {
        // When the extra is missing, filePath stays the empty string it was given at declaration.
        fileBean = getIntent().getParcelableExtra("key_obj");
        if (fileBean != null) {
            filePath = fileBean.getFilePath();
            progressView.setText(DateUtils.formatElapsedTime(position));
            durationView.setText(DateUtils.formatElapsedTime(fileBean.getDuration()));
        }
        fileNameView.setText(RecordFileUtils.getSavedRecordName(filePath));
        // Loading comes before starting, because startPlayback needs a player to seek to the saved
        // position and begin.
        reloadPlayer();
        startPlayback();
        this.findViewById(R.id.fl_back).setOnClickListener(this);
        this.findViewById(R.id.fl_send).setOnClickListener(this);

        // A 1000-step bar maps to the file as position = progress * duration / 1000; the long
        // duration keeps the product in long arithmetic.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    ActAudioPlayer.this.progress = progress;
                    // For example, thumb at 500 with duration 90000 gives 500*90000/1000 = 45000.
                    // While dragging, only the labels change; the seek happens on release.
                    position = progress * duration / 1000;
                    if (position > duration) {
                        position = duration;
                    }
                    progressView.setText(DateUtils.formatElapsedTime(position));
                    durationView.setText(DateUtils.formatElapsedTime(fileBean.getDuration()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // onProgress checks this flag and stops moving the bar during the drag.
                seeking = true;
                // No auto-hide while dragging. It is queued again when the touch ends, if still playing.
                handler.removeMessages(MSG_HIDE_CONTROLS);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reads the bar again instead of the field, seeks to the clamped position and
                // refreshes the subtitle at once, even while paused.
                seeking = false;
                if (playing) handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, HIDE_DELAY_MS);
                int progress = ActAudioPlayer.this.seekBar.getProgress();
                position = progress * duration / 1000;

                if (position > duration) position = duration;
                seekTo(position);
                refreshSubtitle();
            }
        });
        audioController.setControlListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play_center:
                // The play and pause icon follows the playing flag through setPlayingState.
                togglePlayback();
                break;
            case R.id.fl_back:
                onBackCode();
                break;
            case R.id.fl_rename:
                EventTracker.trackFileRename(this);
                // Rename, edit, delete and share all pause first, so the dialog or screen they
                // open is not covered by running audio.
                if (playing) {
                    pausePlayback();
                }
                showRenameDialog();
                break;
            case R.id.fl_edit:
                if (playing) {
                    pausePlayback();
                }
                // When ActEdit reports RESULT_EDITED, onActivityResult calls reloadPlayer again.
                ActEdit.launch(mActivity, fileBean);
                break;
            case R.id.fl_delete:
                EventTracker.trackFileDelete(this);
                if (playing) {
                    pausePlayback();
                }
                confirmDelete();
                break;
            case R.id.fl_send:
                if (playing) {
                    pausePlayback();
                }
                // Without a subtitle file, the audio is shared directly. Otherwise a choice
                // appears: index 0 shares the audio and index 1 shares the subtitle file.
                if (!new File(fileBean.getSubtitlePath()).exists()) {
                    shareFile(filePath);
                } else {
                    SelectDialog.showSelectDialog(mActivity, getString(R.string.save_file), 9, -1, (position, content) -> {
                        switch (position) {
                            case 0:
                                shareFile(filePath);
                                break;
                            case 1://分享字幕
                                shareFile(fileBean.getSubtitlePath());
                                break;
                        }
                    });
                }
                break;
            case R.id.get_t:
                //免点击时间间隔函数
                if (!DateUtils.isThrottledA(800)) {
                    if (playing) {
                        pausePlayback();
                    }
                    // The local network check happens first and returns before the loading view
                    // appears, so nothing needs to be undone.
                    if (!AppNetUtil.isNetworkAvailable(this)) {
                        CommonDialog.showNoticeDialog(mActivity, getString(R.string.network_not_link), null);
                        return;
                    }
                    //显示加载动画
                    showLoading(true);

                    // The reachability check runs on a worker thread; reachable leads to the
                    // language list for the Google engine, unreachable to the two-option Ali
                    // dialog. showLoading posts itself to the UI thread from here.
                    new Thread(() -> {
                        if (AppNetUtil.isInternetReachable()) {
                            fileNameView.post(this::showLanguageChooser);
                        } else {
                            fileNameView.post(this::showSpeechLanguageDialog);
                        }
                        showLoading(false);
                    }).start();
                }
                break;
            case R.id.sub_text:
                // The first tap pauses and enters edit mode with a dotted box and the edit icon; a
                // second tap while the icon is visible opens the edit dialog.
                if (subtitleEditView.getVisibility() == View.VISIBLE) {
                    showEditDialog();
                } else {
                    if (playing) pausePlayback();
                    subtitleEditView.setVisibility(View.VISIBLE);
                    subtitleText.setBackgroundResource(R.drawable.dotted_box_write);
                }
                break;
            case R.id.sub_edit:
                showEditDialog();
                break;
        }

    }

    private void togglePlayback() {
        if (!playing) {
            startPlayback();
        } else {
            pausePlayback();
        }
    }

    /**
     * 后退10秒
     */
    @Override
    public void onDoubleTapLeft() {
        // Example: position 7000 becomes -3000, is clamped to 0 and gives progress 0. The UI work
        // is posted, which also leaves subtitle edit mode.
        position = position - 10000;
        if (position < 0) position = 0;
        progress = position * 1000 / duration;
        if (progress < 0) progress = 0;
        seekTo(position);
        ApiUtils.getAppHandler().post(() -> {
            subtitleEditView.setVisibility(View.GONE);
            subtitleText.setBackground(null);
            refreshSubtitle();
            progressView.setText(DateUtils.formatElapsedTime(position));
        });

    }

    //前进10秒
    @Override
    public void onDoubleTapRight() {
        // Example: position 115000 with duration 120000 becomes 125000, clamped to 120000, so
        // progress is 1000. This path also moves the bar directly.
        position = position + 10000;
        if (position > duration) position = duration;
        progress = position * 1000 / duration;
        if (progress > 1000) progress = 1000;
        seekTo(position);
        seekBar.setProgress((int) progress);
        ApiUtils.getAppHandler().post(() -> {
            subtitleEditView.setVisibility(View.GONE);
            subtitleText.setBackground(null);
            refreshSubtitle();
            progressView.setText(DateUtils.formatElapsedTime(position));
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file may have changed on disk, so the player is rebuilt; reloadPlayer seeks back to
        // the kept position.
        if (requestCode == ActEdit.REQUEST_CODE_EDIT && resultCode == ActEdit.RESULT_EDITED) {
            reloadPlayer();
        }
    }

    @Override
    public void onBackCode() {
        // If both flags are set, the second setResult replaces the first: the path goes under
        // "key_basic" after a delete and under "key_obj" after a rename.
        if (fileDeleted) {
            setResult(RESULT_OK, new Intent().putExtra("key_basic", filePath));
        }
        if (fileRenamed) {
            setResult(RESULT_OK, new Intent().putExtra("key_obj", filePath));
        }
        super.onBackCode();
    }

    /**
     * 后台录制回调
     */

    @Override
    public void onBackgroundRecord() {
        // Pauses playback when background recording begins, which also releases audio focus and
        // restores normal routing.
        super.onBackgroundRecord();
        if (playing) {
            pausePlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, not only on finish, so the device mode set at playback start is
        // always reset when the screen leaves the foreground.
        setVocalMode(true);
        // Releasing resources only when finishing keeps the player and the receivers alive across
        // temporary pauses.
        if (isFinishing()) {
            if (null != player) {
                player.release();
            }
            BaseActivity.setOnJackStatusListener(null);
            headsetManager.changeToNormal(mActivity);
            headsetManager.unregisterHeadsetReceiver(mActivity);
            audioFocusManager.abandonFocus();
            rotateAnimator.end();
            rotateAnimator = null;
        }
    }

    /**
     * 初始化播放器
     */

    public void reloadPlayer() {
        // The old player is released before a new one is built, so only one decoder holds the file
        // at a time.
        if (null != player) {
            player.release();
            player = null;
        }
        // Reading by id picks up name, path and subtitle changes made by a rename or in ActEdit.
        fileBean = RecordingRepository.getInstance().findById(this.fileBean.getId());
        filePath = fileBean.getFilePath();

        // A ".wav" file uses PcmPlayer and ".mp3" uses Mp3Player; any other extension falls
        // through to AacPlayer.
        if (fileBean.getFilePath().endsWith(".wav"))
            player = new PcmPlayer(this.filePath);
        else if (fileBean.getFilePath().endsWith(".mp3"))
            player = new Mp3Player(this.filePath);
        else
            player = new AacPlayer(this.filePath, 0);
        // When the player reports zero, the stored duration is used and pushed into the player, so
        // progress math and seeking share one length.
        if (player.getDuration() != 0) duration = player.getDuration();
        else {
            duration = fileBean.getDuration();
            player.setDuration(duration);
        }
        player.setListener(this);
        //加载完毕后跳转到当前播放位置
        this.seekTo(this.position);
    }

    public void startPlayback() {
        // Because && binds tighter than ||, rerouting happens when no headset flag is set or when
        // deviceName is empty.
        if (!BaseActivity.hasHeadset[0] && !BaseActivity.hasHeadset[1] || TextUtils.isEmpty(deviceName)) {
            if (headsetManager.isWiredHeadsetOn(this.mActivity)) {
                headsetManager.changeToWiredHeadset(this.mActivity);
            } else {
                headsetManager.changeToSpeaker(this.mActivity);
            }
        }

        // The mode and UI state change before the null check, so the screen shows playing even if
        // no player exists.
        setVocalMode(false);
        setPlayingState(true);
        if (player == null) {
            return;
        }
        seekBar.setProgress((int) progress);
        this.seekTo(this.position);
        // Focus is requested before start, so a focus loss arriving later can pause through
        // focusListener.
        audioFocusManager.requestFocus(focusListener);

        if (player != null) player.start();
    }

    public void pausePlayback() {
        headsetManager.changeToNormal(mActivity);
        //abandonAudioFocus
        audioFocusManager.abandonFocus();
        setPlayingState(false);
        // Saves the bar value so the next startPlayback restores the thumb at the same place.
        progress = seekBar.getProgress();
        if (player != null) player.stop();
    }

    public void seekTo(long time) {
        if (player != null) player.seekTo(time);
    }

    @Override
    public void onProgress(long curTime) {
        this.position = curTime;
        if (this.position > duration) this.position = duration;
        if (!playing) return;
        // Guards the division below when the duration is unknown.
        if (duration <= 0) return;
        long progress = (this.position * 1000 / duration);
        if (!seeking) {
            seekBar.setProgress((int) progress);
            this.progress = progress;
            // Label and subtitle work goes through the app handler; it also closes subtitle edit
            // mode on each tick.
            ApiUtils.getAppHandler().post(() -> {
                subtitleEditView.setVisibility(View.GONE);
                subtitleText.setBackground(null);
                refreshSubtitle();
                progressView.setText(DateUtils.formatElapsedTime(this.position));
                durationView.setText(DateUtils.formatElapsedTime(fileBean.getDuration()));
            });
        }
    }

    @Override
    public void onFinish() {
        headsetManager.changeToNormal(mActivity);
        setPlayingState(false);
        progress = 0;
        position = 0;
        if (!seeking) {
            ApiUtils.getAppHandler().post(() -> {
                progressView.setText(DateUtils.formatElapsedTime(this.position));
                durationView.setText(DateUtils.formatElapsedTime(fileBean.getDuration()));
                seekBar.setProgress(0);
            });
        }
        audioFocusManager.abandonFocus();
    }

    @Override
    public void onControllerClick() {//事件分发，触摸事件
        handler.sendEmptyMessage(MSG_AUTO_HIDE_TRIGGER);
    }

    private  void shareFile(String path) {
        EventTracker.trackFileShare(this);
        EventTracker.trackEvent(this, "event_clips_video_share");
        if (playing) {
            pausePlayback();
        }
        File shareFile = new File(path);
        // Pauses again here because the subtitle choice path reaches this method without the
        // earlier pause check.
        MediaFileUtils.shareFile(mActivity, shareFile);
    }

    private boolean fileDeleted = false;
    private boolean fileRenamed = false;//最初始是没有修改过


    /**  重命名 **/
    private void showRenameDialog() {
        // A name that matches a different record's name shows a toast and keeps the dialog open.
        // An unchanged name only dismisses it. A new name renames the record with its extension,
        // rebuilds the player and sets fileRenamed.
        renameDialog = CommonDialog.showEditDialog(mActivity, null, RecordFileUtils.getSavedRecordName(filePath), 28, (content) -> {
            boolean repeat = false;
            List<FileBean> files = RecordingRepository.getInstance().queryAll();
            for (FileBean file : files) {
                if (file.getName().equals(content) && !file.getId().equals(fileBean.getId())) {
                    repeat = true;
                    break;
                }
            }
            if (repeat) {
                ToastUtil.showResourceShort(R.string.str_file_rename_repeat);
            } else {
                if (!fileBean.getName().equals(content)) {
                    // The extension is kept on rename: ".mp3" for mp3 files, ".wav" for wav files,
                    // ".aac" for everything else.
                    String suffix  = !fileBean.getFilePath().endsWith(".mp3") ? !fileBean.getFilePath().endsWith(".wav") ? ".aac" : ".wav" : ".mp3";
                    fileBean= RecordingRepository.getInstance().rename(fileBean, content + suffix);
                    reloadPlayer();
                    fileNameView.setText(content);
                    fileRenamed = true;
                }
                renameDialog.dismiss();
            }
        }, false);
    }

    /**  删除 **/
    private void confirmDelete() {
        CommonDialog.showDangerDialog(mActivity, null, getString(R.string.str_delete_file), v -> {
            // After deleting by id, the screen leaves through onBackCode with fileDeleted set, so
            // the caller receives the path.
            RecordingRepository.getInstance().deleteRecording(fileBean.getId());
            fileDeleted = true;
            onBackCode();
        });
    }

    //显示语言选择对话框
    private void showLanguageChooser() {
        new LanguageDialog(this)
                .setTitleText(getString(R.string.choose_language))
                .setOnLanguageSelectedListener(v -> {
                    // 设置  选择回调
                    Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0) : getResources().getConfiguration().locale;
                    String localeCode = locale.getLanguage() + "-" + locale.getCountry();
                    String language;
                    // The UI locale picks which table the chosen index v is read from; the text
                    // before the first colon is passed on as the language code. Any locale other
                    // than zh-CN or zh-TW uses the EN_US table.
                    switch (localeCode) {
                        case "zh-CN":
                            language = SpeechLanguages.ZH_CN[v].split(":")[0];
                            break;
                        case "zh-TW":
                            language = SpeechLanguages.ZH_TW[v].split(":")[0];
                            break;
                        case "en-US":
                        default:
                            language = SpeechLanguages.EN_US[v].split(":")[0];
                            break;
                    }
                    recognizeSpeech(language, EngineType.google);
                })
                .showDialog();
    }

    private void showSpeechLanguageDialog() {
        SelectDialog.showSelectDialog(mActivity, getString(R.string.choose_language), 7, -1, (position, text) -> {
            // Index 0 selects "cmn_hans_cn"; any other index selects "en_us"; both use the Ali
            // engine.
            if (position == 0) {
                recognizeSpeech("cmn_hans_cn", EngineType.ali);
            } else {
                recognizeSpeech("en_us", EngineType.ali);
            }
        });
    }

    private void recognizeSpeech(String aliLanguageCode, EngineType engineType) {
        // Marked stale up front, so the SRT written by this run is parsed again on the next
        // refresh.
        subtitlesStale = true;
        if (aliLanguageCode.equals("cmn_hans_cn")) {
            // Language 0 is stored only for "cmn_hans_cn"; saveSubtitle later passes
            // recognitionLanguage == 0 as the first argument of writeSrt.
            fileBean.setRecognitionLanguage(Integer.valueOf(0));
            RecordingRepository.getInstance().save(fileBean);
        }
        CommonDialog progressDialog = CommonDialog.showProgressDialog(mActivity, getString(R.string.speech_title), 100);
        SubtitleRecognizer recognizer = new SubtitleRecognizer(mActivity, aliLanguageCode, engineType);
        recognizer.setCallback(new SubtitleRecognizer.RecognitionListener() {
            @Override
            public void onComplete(long result) {
                // A zero result leaves the saved record untouched, but the success message still
                // shows and the dialog closes after 2 s.
                if (result != 0) {
                    //更新数据库
                    fileBean.setRecognitionResult(result);
                    RecordingRepository.getInstance().save(fileBean);
                }
                fileNameView.post(() -> {
                    progressDialog.setMessage(getString(R.string.speech_success));
                    ApiUtils.getAppHandler().postDelayed(progressDialog::dismiss, 2000);
                    refreshSubtitle();
                });

            }

            @Override
            public void onProgress(int progress) {
                fileNameView.post(() -> progressDialog.setProgress(progress));
            }

            @Override
            public void onError(RecognitionError errorType, String message) {
                mActivity.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    // Only NO_SOUND and the two network-type errors show a notice; any other error
                    // type only closes the progress dialog.
                    switch (errorType) {
                        case NO_SOUND:
                            CommonDialog.showNoticeDialog(mActivity, getString(R.string.speech_no_sound), null);
                            break;
                        case UNKNOWN_ERROR:
                        case NETWORK_DIFFERENCE:
                            CommonDialog.showNoticeDialog(mActivity, getString(R.string.network_poor_link), null);
                            break;
                    }
                });

            }
        });
        // Reads the audio path and writes to the subtitle path, which refreshSubtitle and the
        // share choice then check for.
        recognizer.recognize(fileBean.getFilePath(), fileBean.getSubtitlePath());

    }

    //  字幕编辑弹窗
    private void showEditDialog() {
        // A bottom-anchored sheet; the width is set after show(), when the dialog window already
        // has its attributes, so it spans the display.
        editDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        View inflate = LayoutInflater.from(this).inflate(R.layout.layout_edit_audio_dialog, null);
        editDialog.addContentView(inflate, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = editDialog.getWindow();
        //设置显示位置
        dialogWindow.setGravity(Gravity.BOTTOM);
        //获取窗口属性
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        //设置X坐标
        lp.x = ResourceUtils.getScreenSize().x;
        //设置窗口属性参数
        editDialog.onWindowAttributesChanged(lp);
        editDialog.show();
        // 设置对话框宽度为窗口宽度
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = editDialog.getWindow().getAttributes();
        params.width = display.getWidth();
        editDialog.getWindow().setAttributes(params);
        initEditDialog(inflate);
    }

    private int baseWindowHeight;

    private void initEditDialog(View rootView) {


        EditText inputEditText = rootView.findViewById(R.id.edit_subtitle);
        // Enter on key-down saves the text and closes the dialog; returning false still lets the
        // key event through.
        inputEditText.setOnKeyListener((v, keyCode, event) -> {
            if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                String inputText = inputEditText.getText().toString();
                saveSubtitle(inputText);
                editDialog.cancel();
            }
            return false;
        });
        // Reset for each dialog. The first layout callback records the visible height, and any
        // later taller frame means the keyboard has closed, so the dialog closes too.
        baseWindowHeight = -1;
        // 键盘收起（窗口变高）时关闭弹窗
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            if (baseWindowHeight == -1) baseWindowHeight = rect.height();
            else if (rect.height() > baseWindowHeight) {
                if (editDialog.isShowing()) {
                    editDialog.cancel();
                }
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Removing the listener on dismiss stops listeners from piling up across repeated opens.
        editDialog.setOnDismissListener(d -> getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener));
        // A blank subtitle starts the input empty instead of showing the spaces placeholder.
        if (subtitleText.getText().toString().trim().equals("")) {
            inputEditText.setText("");
        } else {
            inputEditText.setText(subtitleText.getText());
        }
        showKeyboard(inputEditText);
    }

    private void refreshSubtitle() {
        // Without a subtitle file nothing is shown or cleared, so subtitleText keeps whatever it
        // held.
        if (!new File(fileBean.getSubtitlePath()).exists()) return;
        if (subtitlesStale || subtitles == null) {
            subtitles = SrtUtils.readSrt(fileBean.getSubtitlePath());
            subtitlesStale = false;
        }
        int currentUs = (int) this.position;
        if (subtitles == null) return;
        for (SubtitleItem subtitle : subtitles) {
            // Both bounds are strict: a cue from 1000 to 3000 shows at 2000 but not at exactly
            // 1000 or 3000. Each non-matching cue before a match clears and hides the text, and
            // the first match returns.
            if (subtitle.startTime < currentUs && subtitle.endTime > currentUs) {
                subtitleText.setVisibility(View.VISIBLE);
                if (subtitle.text.trim().equals("")) {
                    // Blank cue text becomes spaces so the tappable subtitle box stays visible and
                    // can still be edited.
                    subtitleText.setText("          ");
                } else {
                    subtitleText.setText(subtitle.text);
                }
                this.currentSubtitleIndex = subtitle.index;
                return;
            } else {
                subtitleText.setText("");
                subtitleText.setVisibility(View.GONE);
            }
        }
    }

    private void saveSubtitle(String text) {
        subtitleEditView.setVisibility(View.GONE);
        subtitleText.setBackground(null);
        subtitleText.setText(text);
        // Changes the cached entry and then rewrites the whole SRT file from the list.
        subtitles.get(this.currentSubtitleIndex).text = text;
        SrtUtils.writeSrt(fileBean.getRecognitionLanguage() == 0, fileBean.getSubtitlePath(), subtitles);
    }

    private void showKeyboard(EditText editText) {
        // The 50 ms delay gives the dialog window time to attach before focus and the keyboard are
        // requested; the cursor is placed at the end of the text.
        editText.postDelayed(() -> {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.setSelection(editText.getText().toString().length());
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editText, 0);
        }, 50);
    }


    /**
     * Read by the handler, the seek bar and the click handlers; only setPlayingState writes it.
     */
    private boolean playing = false;

    /**
     * 设置播放状态动画背景，隐藏主控制布局
     *
     * @param playing
     */
    private void setPlayingState(boolean playing) {
        // Playing queues a hide after HIDE_DELAY_MS and starts or resumes the spin. Paused pauses
        // the spin, cancels the hide and shows the controls.
        if (playing) {

            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, HIDE_DELAY_MS);
            if (rotateAnimator.isStarted()) {
                rotateAnimator.resume();
            } else {
                rotateAnimator.start();
            }
        } else {
            rotateAnimator.pause();
            // 移除自动隐藏控制栏的消息
            handler.removeMessages(MSG_HIDE_CONTROLS);
            handler.sendEmptyMessage(MSG_SHOW_CONTROLS);
        }

        ActAudioPlayer.this.playing = playing;
        // The icon change is posted; the lambda captures the parameter, so it shows the state
        // passed in even if the field changes again.
        ApiUtils.getAppHandler().post(() -> playCenterButton.setImageResource(playing ? R.mipmap.btn_pause_center : R.mipmap.btn_play_center));
    }


    private void setVocalMode(boolean on) {
        // on=false, from startPlayback, sends DEVOCAL_OPEN once. on=true, from onPause, sets
        // record mode 0 then 1 once. The flag skips calls that repeat the current state.
        if (!vocalModeOn && !on) {
            SwissDeviceManager.getInstance().sendCommand(DeviceCommand.DEVOCAL_OPEN);
            vocalModeOn = true;
        }
        if (vocalModeOn && on) {
            ParamterUtils.setRecordMode(0);
            ParamterUtils.setRecordMode(1);
            vocalModeOn = false;
        }
    }

    private void showLoading(boolean isShow) {
        // Runs directly on the main thread and otherwise hops to it, so both the click handler and
        // the worker thread can call it.
        if (Looper.getMainLooper().isCurrentThread()) {
            loadingView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        } else {
            runOnUiThread(() -> loadingView.setVisibility(isShow ? View.VISIBLE : View.GONE));
        }
    }

    @Override
    public void onBatteryValue(int level, int type) {
    }

}
