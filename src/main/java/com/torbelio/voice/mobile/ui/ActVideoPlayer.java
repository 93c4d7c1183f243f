/*
 * Plays one recorded video with a seek bar, a tap-revealed control overlay and timed subtitles
 * read from an SRT file, and offers rename, edit, delete, share, save-to-gallery and
 * speech-to-subtitle actions on the same record. playHandler, on the main looper, acts as the
 * clock: MSG_PROGRESS re-posts itself every 100 ms to advance playPosition, the seek bar and the
 * visible subtitle, while pause, completion and control messages stop that loop or toggle the
 * overlay. fileBean is the shared record; prepareVideo reloads it from RecordingRepository, and
 * the rest of the class reads its paths, duration, frame type and subtitle style from it. An
 * orientation change swaps the layout, re-binds the views through initView, and re-prepares the
 * video, resuming playback if it was playing. onCreate must call initView before initData, because
 * initData writes into the bound views.
 */
package com.torbelio.voice.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

import com.example.flac.EngineType;
import com.torbelio.library.percent.PercentLayoutHelper.PercentLayoutInfo.PercentBase;
import com.torbelio.library.percent.PercentLayoutHelper.PercentLayoutInfo.PercentValue;
import com.torbelio.library.percent.PercentRelativeLayout;
import com.torbelio.library.utils.AppNetUtil;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.library.utils.ScreenUtils;
import com.torbelio.mike.R;
import com.torbelio.subtitle.SpeechLanguages;
import com.torbelio.subtitle.SrtUtils;
import com.torbelio.subtitle.SubtitleExporter;
import com.torbelio.subtitle.SubtitleItem;
import com.torbelio.subtitle.SubtitleRecognizer;
import com.torbelio.subtitle.WordArtTextView;
import com.torbelio.subtitle.dialog.EditDialog;
import com.torbelio.subtitle.dialog.StyleDialog;
import com.torbelio.voice.KsongApplication;
import com.torbelio.voice.recording.RecordFileUtils;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.widget.AacController;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.torbelio.voice.mobile.widget.dialogs.LanguageDialog;
import com.torbelio.voice.mobile.widget.dialogs.SelectDialog;
import com.solvifen.peldetia.audio.util.AudioUtils;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.util.MediaUtils;
import com.solvifen.media.util.VideoSettings;
import com.solvifen.util.AudioRouteManager;
import com.solvifen.util.DateUtils;
import com.solvifen.util.DisplayUtils;
import com.solvifen.util.ToastUtil;
import com.solvifen.util.WakeLockManager;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.core.command.DeviceCommand;
import com.solvifen.swiss.listener.FlagListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Activity that owns the VideoView, both subtitle views and all dialogs for one FileBean; it also
 * receives controller taps and double taps, seek bar drags and clicks on every action button
 * through the three implemented interfaces.
 */
public class ActVideoPlayer extends BaseActivity implements View.OnClickListener, AacController.ControllerListener, SeekBar.OnSeekBarChangeListener {
    public static final String TAG = ActVideoPlayer.class.getSimpleName();
    /**
     * Message codes for playHandler; each "what" value selects one case in handleMessage.
     */
    private static final int MSG_PROGRESS = 0;
    private static final int MSG_PAUSE = 1;
    private static final int MSG_COMPLETE = 2;
    private static final int MSG_HIDE_CONTROLS = 3;
    private static final int MSG_SHOW_CONTROLS = 4;
    private static final int MSG_CONTROL_TIMEOUT = 5;
    /**
     * Delay before the overlay hides again after it is shown while playing, in milliseconds.
     */
    private static final int CONTROL_HIDE_DELAY_MS = 3000;
    /**
     * Period of the MSG_PROGRESS loop; it is also the delay before MSG_COMPLETE is handled after
     * the player reports completion.
     */
    private static final int PROGRESS_INTERVAL_MS = 100;
    /**
     * Seek bar range. Progress is position / duration * 100, so 45000 ms of a 90000 ms video gives
     * 50.
     */
    private static final int PROGRESS_MAX = 100;

    /**
     * Orientation of the layout currently inflated; onConfigurationChanged compares it with the
     * new configuration to decide whether to rebuild the screen.
     */
    protected int screenOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * True once the style dialog was opened from the subtitle editor; while it is set, clicks on
     * the mirror subtitle open the style dialog instead of the editor. onKeyboardSwitch clears it.
     */
    private boolean subtitleEditorOpen = false;
    /**
     * Set when the fullscreen button forces landscape. While it is true, the orientation listener
     * ignores upright tilts, so the screen does not snap back to portrait; tilting to either
     * landscape side clears it.
     */
    private boolean fullscreenRequested = false;
    private TextView progressText;
    private TextView durationText;
    private SeekBar progressBar;
    private ImageView playButton;

    /**
     * Last known playback position in milliseconds. Progress ticks only ever move it forward;
     * seeks, double taps and pauses set it directly, and completion resets it to 0.
     */
    private int playPosition = 0;
    private VideoView videoView;
    private ImageView fullscreenButton;
    private AacController videoController;

    private String filePath = "";

    /**
     * Tracks whether setRecordMode has already switched the connected device to playback, so each
     * transition command is sent only once.
     */
    private boolean recordModeActive = false;
    //总时间
    private long videoDuration = -1;
    /**
     * Forces refreshSubtitle to re-read the SRT file on its next call; extractSubtitles sets it
     * before recognition writes a new file.
     */
    private boolean subtitlesDirty = false;
    /**
     * Subtitle drawn over the video; its placement depends on subtitlePosition.
     */
    private WordArtTextView subtitleText;
    /**
     * Second view that shows the same cue text; clicking it opens the editor or the style dialog.
     */
    private WordArtTextView subtitleMirrorText;
    private View subtitleLayout;
    private OrientationEventListener orientationListener;
    private View subtitleMirrorEdit;
    /**
     * Subtitle placement code used by applySubtitlePosition: 0 places the subtitle at the top, 1
     * centres it vertically and 2 places it at the bottom.
     */
    private int subtitlePosition = 2;
    /**
     * False until the VideoView reports prepared. setRequestedOrientation drops every request
     * while it is false, and onConfigurationChanged clears it again before re-preparing.
     */
    private boolean prepared = false;
    /**
     * Set when playback finishes, so the next startPlayback seeks even though playPosition is 0,
     * overriding the 1000 ms seek done on completion.
     */
    private boolean completed = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so every case below may touch views.
     */
    @SuppressLint("HandlerLeak")
    Handler playHandler = new Handler() {
        // Set on pause or completion and never cleared. The progress case returns early only when
        // this is set and videoView is also null.
        boolean finished = false;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Progress tick: fetch the duration lazily, advance the position, redraw the bar,
                // the time and the subtitle, then re-post itself until MSG_PAUSE or MSG_COMPLETE
                // removes it.
                case MSG_PROGRESS:
                    if (finished && videoView == null) {
                        return;
                    }
                    // videoDuration starts at -1 and stays there until the player or the delayed
                    // metadata read in initData supplies a positive value.
                    if (videoDuration <= 0) {
                        videoDuration = videoView.getDuration();
                    }
                    // A reading lower than playPosition is ignored, so a stale position reported
                    // just after a seek cannot pull the bar backwards.
                    if (videoView.getCurrentPosition() >= playPosition) {
                        playPosition = videoView.getCurrentPosition();
                    }
                    // While the user drags the bar, the tick leaves the bar and the text alone so
                    // it does not fight the finger; onStopTrackingTouch takes over.
                    if (!seeking) {
                        // The division is done in double to avoid integer truncation: 30000 /
                        // 120000 * 100 gives 25; integer division would give 0.
                        progressBar.setProgress((int) ((double) playPosition / videoDuration * PROGRESS_MAX));
                        progressText.setText(DateUtils.formatElapsedTime(playPosition));
                        refreshSubtitle();
                    }
                    sendEmptyMessageDelayed(MSG_PROGRESS, PROGRESS_INTERVAL_MS);
                    break;
                // Pause: stop the tick loop and any pending auto-hide, keep the overlay visible
                // and release the wake lock taken in startPlayback.
                case MSG_PAUSE:
                    finished = true;
                    this.removeMessages(MSG_PROGRESS);
                    this.removeMessages(MSG_HIDE_CONTROLS);
                    this.sendEmptyMessage(MSG_SHOW_CONTROLS);
                    updatePlayIcon(false);
                    WakeLockManager.getInstance().releaseWakeLock();
                    break;
                // Completion: stop the loop, show the controls, rewind the state and the bar to 0
                // and mark completed. The VideoView is then seeked to 1000 ms directly, bypassing
                // the equality check in seekTo.
                case MSG_COMPLETE:
                    finished = true;
                    this.removeMessages(MSG_PROGRESS);
                    this.removeMessages(MSG_HIDE_CONTROLS);
                    this.sendEmptyMessage(MSG_SHOW_CONTROLS);
                    playPosition = 0;
                    Log.e(TAG, "handleMessage: TAG_END");
                    seekTo(playPosition);
                    progressBar.setProgress(0);
                    progressText.setText(DateUtils.formatElapsedTime(playPosition));
                    updatePlayIcon(false);
                    completed = true;
                    videoView.seekTo(1000);
                    WakeLockManager.getInstance().releaseWakeLock();
                    break;

                // Hiding uses INVISIBLE rather than GONE, so the controls keep their space in the
                // layout.
                case MSG_HIDE_CONTROLS:
                    setControlsVisibility(View.INVISIBLE);
                    break;
                case MSG_SHOW_CONTROLS:
                    setControlsVisibility(View.VISIBLE);
                    break;
                // A tap on the controller shows the overlay and, only while playing, schedules it
                // to hide again after CONTROL_HIDE_DELAY_MS; when paused the overlay stays up.
                case MSG_CONTROL_TIMEOUT:
                    this.sendEmptyMessage(MSG_SHOW_CONTROLS);
                    if (videoView != null) {
                        if (videoView.isPlaying())
                            this.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROL_HIDE_DELAY_MS);
                    }
                    break;
            }
        }
    };

    //标识Mp4文件是否被重命名
    boolean fileRenamed = false;
    /**
     * Set after a confirmed delete; onBackCode then returns the file path under "key_basic".
     */
    boolean fileDeleted = false;
    FileBean fileBean;
    TextView fileNameText;
    /**
     * Holds whichever dialog was shown last: delete confirmation, network notice or a progress
     * dialog. Each new dialog replaces the reference.
     */
    CommonDialog progressDialog;
    /**
     * Container of the overlay controls; setControlsVisibility looks up its children by id and
     * updateVideoLayout reads its height.
     */
    private View controlLayout;
    private AudioRouteManager audioRouter;
    /**
     * Frame type code read from fileBean and decoded with VideoSettings.FrameRatio.fromCode in
     * every layout calculation.
     */
    private int frameMode;
    /**
     * Index of the cue last shown by refreshSubtitle; showSubtitleText uses it as a position in
     * subtitles when storing edited text.
     */
    private int currentSubtitleIndex;
    /**
     * Rotation stored on the record, or null. When it is null, videoRotation comes from the file
     * itself and applyFrameMode uses the landscape ratios (4:3, 16:9) instead of their inverses.
     */
    private Integer fileRotation;
    /**
     * Rotation index; applyFrameMode passes videoRotation * 90 to the controller, so 1 and 3 mean
     * 90 and 270 degrees, the sideways cases checked throughout the layout code.
     */
    private int videoRotation;
    StyleDialog subtitleStyleDialog;
    private List<SubtitleItem> subtitles;
    /**
     * Working style values refreshed from fileBean on every subtitle refresh and updated by the
     * style dialog's live preview.
     */
    private int subtitleSize;
    private String subtitleColor;
    /**
     * Remembers across a rotation whether playback was running, so the prepared callback after the
     * layout swap can restart it.
     */
    private boolean resumeAfterRotate = false;
    /**
     * Player handed over by the VideoView's prepared callback.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; the progress tick skips redrawing
     * while it is set.
     */
    boolean seeking = false;
    /**
     * Live preview for the style dialog. Size, colour and alignment changes apply only to the
     * views; onCancel restores the views from fileBean, and only onConfirm writes to fileBean and
     * the SRT.
     */
    private StyleDialog.StyleListener listener = new StyleDialog.StyleListener() {
        @Override
        public void onTextSizeChanged(int textSize) {
            // The mirror view follows the preview size only for a 16:9 frame turned sideways with
            // bottom placement, the case where applySubtitlePosition hides the main subtitle;
            // otherwise the mirror keeps its own size.
            subtitleText.setTextSize(textSize);
            subtitleSize = textSize;
            if (VideoSettings.FrameRatio.fromCode(frameMode) == VideoSettings.FrameRatio.FRAME_16_9 && (videoRotation == 1 || videoRotation == 3)) {
                if (subtitlePosition == 2) {
                    subtitleMirrorText.setTextSize(textSize);
                }
            }
        }

        @Override
        public void onCancel() {
            // Undo the preview: restore the top bar and controls hidden by updateVideoLayout,
            // re-run applyFrameMode to return the video to full size, and reapply the persisted
            // style, since previews never touched fileBean.
            findViewById(R.id.fl_top).setVisibility(View.VISIBLE);
            setControlsVisibility(View.VISIBLE);
            applyFrameMode(frameMode);
            subtitleText.setTextSize(fileBean.getSubtitleTextSize());
            subtitleText.setTextColor(Color.parseColor(fileBean.getSubtitleTextColor()));
            applySubtitlePosition(fileBean.getSubtitlePosition());
            if (VideoSettings.FrameRatio.fromCode(frameMode) == VideoSettings.FrameRatio.FRAME_16_9 && (videoRotation == 1 || videoRotation == 3)) {
                if (subtitlePosition == 2) {
                    subtitleMirrorText.setTextSize(fileBean.getSubtitleTextSize());
                    subtitleMirrorText.setTextColor(Color.parseColor(fileBean.getSubtitleTextColor()));
                } else {
                    // Outside the sideways 16:9 bottom case, the mirror falls back to a fixed 14
                    // sp white text.
                    subtitleMirrorText.setTextSize(14);
                    subtitleMirrorText.setTextColor(Color.parseColor("white"));
                }
            } else {
                subtitleMirrorText.setTextSize(14);
                subtitleMirrorText.setTextColor(Color.parseColor("white"));
            }
        }

        @Override
        public void onAlignmentChanged(int position) {
            applySubtitlePosition(position);
        }

        @Override
        public void onColorChanged(String color) {
            subtitleText.setTextColor(Color.parseColor(color));
            subtitleColor = color;
            if (VideoSettings.FrameRatio.fromCode(frameMode) == VideoSettings.FrameRatio.FRAME_16_9 && (videoRotation == 1 || videoRotation == 3)) {
                if (subtitlePosition == 2) {
                    subtitleMirrorText.setTextColor(Color.parseColor(color));
                }
            }
        }

        @Override
        public void onConfirm(int finalSize, String finalColor, int finalPos) {
            // The size is stored before writeSrt because writeSrt reads it back from fileBean;
            // with the steps swapped, the SRT would carry the old size.
            fileBean.setSubtitleTextSize(finalSize);
            // The boolean passed to writeSrt is whether recognitionLanguage is 0, which
            // extractSubtitles sets for the "cmn_hans_cn" code.
            SrtUtils.writeSrt(fileBean.getRecognitionLanguage() == 0, fileBean.getSubtitleTextSize(), fileBean.getSubtitlePath(), subtitles);
            fileBean.setSubtitleTextColor(finalColor);
            fileBean.setSubtitlePosition(finalPos);
            RecordingRepository.getInstance().save(fileBean);
            // After saving, the same restore as onCancel runs, then the repository's deleteMedia
            // is called for the record, as after every subtitle text edit.
            findViewById(R.id.fl_top).setVisibility(View.VISIBLE);
            setControlsVisibility(View.VISIBLE);
            applyFrameMode(frameMode);
            RecordingRepository.getInstance().deleteMedia(fileBean.getId());
        }

        @Override
        public void onKeyboardSwitch() {
            // Clears the flag so later mirror clicks open the editor again, and reopens the editor
            // now.
            subtitleEditorOpen = false;
            showSubtitleEditor();
        }
    };
    /**
     * Last orientation passed to the framework. It starts as sensor portrait, so a first request
     * for that same value is dropped by the override below.
     */
    private int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    private EditDialog subtitleEditor;
    private CommonDialog renameDialog;
    private View loadingView;

    /**
     * Builds the language picker. The selected index is resolved against the list for the current
     * locale, and the part of that entry before the first colon becomes the recognition code
     * passed to extractSubtitles.
     */
    private void chooseSubtitleLanguage() {

        new LanguageDialog(this).setTitleText(getString(R.string.choose_language)).setOnLanguageSelectedListener(which -> {
            String languageCode;
            // From API 24 the first locale of the configuration's locale list is used; older
            // versions read the single locale field.
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    getResources().getConfiguration().getLocales().get(0) :
                    getResources().getConfiguration().locale;
            //判断当前语言环境
            String language = locale.getLanguage() + "-" + locale.getCountry();
            switch (language) {
                case "zh-CN":
                    // An entry shaped "code:label" yields only the code; `which` is used directly
                    // as an index into the list matching the locale.
                    languageCode = SpeechLanguages.zhCnList[which].split(":")[0];
                    break;
                case "zh-TW":
                    languageCode = SpeechLanguages.zhTwList[which].split(":")[0];
                    break;
                default:
                    languageCode = SpeechLanguages.defaultList[which].split(":")[0];
                    break;
            }
            extractSubtitles(languageCode, EngineType.google);
        }).showDialog();

    }

    /**
     * Shows the cue under the current position. It returns at once when no SRT file exists,
     * re-reads the file when it is dirty or not loaded yet, and fills in a default style on first
     * use. It then scans cues in order, hiding every view for each non-matching cue and returning
     * on the first match.
     */
    final void refreshSubtitle() {
        if (!new File(fileBean.getSubtitlePath()).exists()) return;
        // Reading is lazy: the file is parsed once and kept in subtitles until extractSubtitles
        // marks it dirty.
        if (subtitlesDirty || subtitles == null) {
            subtitles = SrtUtils.readSrt(fileBean.getSubtitlePath());
            subtitlesDirty = false;
        }
        // Records without a style get 14 sp, white, bottom placement (2), saved once so later
        // reads find values.
        if (fileBean.getSubtitleTextSize() == null) {
            fileBean.setSubtitleTextSize(14);
            fileBean.setSubtitleTextColor("#FFFFFF");
            fileBean.setSubtitlePosition(2);
            RecordingRepository.getInstance().save(fileBean);
        }
        subtitleColor = fileBean.getSubtitleTextColor();
        subtitleSize = fileBean.getSubtitleTextSize();
        // A parse that yields null leaves the subtitle views as they were and ends the refresh.
        if (subtitles == null) {
            return;
        }
        int currentTime = videoView.getCurrentPosition();
        for (SubtitleItem item : subtitles) {
            // The bounds are strict, so at exactly startTime or endTime nothing is shown. With
            // cues 0–2000 and 2500–4000 at 3000 ms, the first cue hides the views and the second
            // shows and returns.
            if (item.startTime < currentTime && item.endTime > currentTime) {
                //设置字体大小和颜色，显示字幕控件
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.setTextSize(fileBean.getSubtitleTextSize());
                subtitleText.setTextColor(Color.parseColor(fileBean.getSubtitleTextColor()));
                subtitleMirrorText.setVisibility(View.VISIBLE);
                subtitleMirrorEdit.setVisibility(View.VISIBLE);
                // Same mirror rule as the style listener: the mirror copies the real style only
                // for sideways 16:9 with bottom placement.
                if (VideoSettings.FrameRatio.fromCode(frameMode) == VideoSettings.FrameRatio.FRAME_16_9 && (videoRotation == 1 || videoRotation == 3)) {
                    if (subtitlePosition == 2) {
                        subtitleMirrorText.setTextSize(fileBean.getSubtitleTextSize());
                        subtitleMirrorText.setTextColor(Color.parseColor(fileBean.getSubtitleTextColor()));
                    } else {
                        subtitleMirrorText.setTextSize(14);
                        subtitleMirrorText.setTextColor(Color.parseColor("white"));
                    }

                } else {
                    subtitleMirrorText.setTextSize(14);
                    subtitleMirrorText.setTextColor(Color.parseColor("white"));
                }
                // Placement is reapplied on every match because position 2 may hide the main
                // subtitle again after it was made visible above.
                applySubtitlePosition(fileBean.getSubtitlePosition());
                // A blank cue gets a run of spaces rather than an empty string, so the views still
                // hold text while they are visible.
                if (item.text.trim().equals("")) {
                    subtitleText.setText("          ");
                    subtitleMirrorText.setText("          ");
                } else {
                    subtitleText.setText(item.text);
                    subtitleMirrorText.setText(item.text);
                }

                // The cue's own index is stored; showSubtitleText treats it as a list position,
                // which relies on each cue's index matching its place in subtitles.
                currentSubtitleIndex = item.index;
                return;
            } else {
                subtitleText.setText("");
                subtitleText.setVisibility(View.GONE);
                subtitleMirrorText.setText("");
                subtitleMirrorText.setVisibility(View.GONE);
                subtitleMirrorEdit.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Starts or resumes playback: schedule the auto-hide, route audio, take audio focus and a wake
     * lock, seek to the saved position, switch the device to playback, then start the view and the
     * tick loop.
     */
    private void startPlayback() {
        playHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROL_HIDE_DELAY_MS);
        subtitleText.setBackground(null);
        // The condition reads as (neither inherited hasHeadset flag set) or (deviceName empty).
        // Only then does the output route move to the wired headset, if one is plugged in, or else
        // to the speaker.
        if (!hasHeadset[0] && !hasHeadset[1] || TextUtils.isEmpty(deviceName)) {
            if (audioRouter.isWiredHeadsetOn(mActivity)) {
                audioRouter.changeToWiredHeadset(mActivity);
            } else {
                audioRouter.changeToSpeaker(mActivity);
            }
        }
        audioFocusManager.requestFocus(null);
        WakeLockManager.getInstance().acquireWakeLock(mActivity);
        // A fresh start at 0 skips the seek; after completion the seek runs even at 0 to override
        // the 1000 ms seek done on completion.
        if (playPosition > 0 || completed) {
            seekTo(playPosition);
        }
        // The false argument switches the connected device to playback mode; onPause switches it
        // back with true.
        setRecordMode(false);
        videoView.start();
        playHandler.sendEmptyMessage(MSG_PROGRESS);
        updatePlayIcon(true);
    }

    /**
     * Single entry for the centre button and the first start from initData; the VideoView's
     * playing state decides the direction.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * Confirms deletion. On confirm, the record is removed from the repository, fileDeleted is set
     * so onBackCode returns the path, and the activity leaves. Nothing happens when fileBean is
     * null.
     */
    private void confirmDelete(){
        progressDialog = CommonDialog.showDangerDialog(mActivity, null, getString(R.string.str_delete_file), v -> {
            if(fileBean != null){
                RecordingRepository.getInstance().deleteRecording(fileBean.getId());
                fileDeleted = true;
                onBackCode();
                EventTracker.trackEvent(this, "event_video_delete");
            }
        });
    }

    /**
     * Rename dialog seeded with the saved name. The typed name is checked against every other
     * record's name; a duplicate shows a toast and leaves the dialog open.
     */
    private void showRenameDialog() {
        renameDialog = CommonDialog.showEditDialog(mActivity, null, RecordFileUtils.getSavedRecordName(filePath), 28, editString -> {
            boolean mp4Exist = false;

            for (FileBean item : RecordingRepository.getInstance().queryAll()) {
                if (item.getName().equals(editString) && !item.getId().equals(fileBean.getId())) {
                    mp4Exist = true;
                    break;
                }
            }

            if (mp4Exist) {//名字已存在
                ToastUtil.showResourceShort(R.string.str_file_rename_repeat);
            } else {
                // Renaming to the current name skips all work and just closes the dialog.
                if (!fileBean.getName().equals(editString)) {
                    // The repository returns the renamed record, stored with ".mp4" appended.
                    // prepareVideo then reloads it by id and points the VideoView at the new path.
                    fileBean = RecordingRepository.getInstance().rename(fileBean, editString + ".mp4");
                    prepareVideo(null);
                    fileNameText.setText(editString);
                    // Height switches to wrap content so a longer name can take more lines.
                    ViewGroup.LayoutParams params = fileNameText.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    fileNameText.setLayoutParams(params);
                    fileRenamed = true;
                    EventTracker.trackEvent(this, "event_video_rename");
                }
                renameDialog.dismiss();
            }

        }, false);
    }

    /**
     * Editor dialog seeded with the subtitle currently shown. Confirming stores the text through
     * showSubtitleText; asking for style sets subtitleEditorOpen and opens the style dialog.
     */
    private void showSubtitleEditor() {
        subtitleEditor = new EditDialog(this);
        subtitleEditor.setText(subtitleText.getText().toString());
        subtitleEditor.setListener(new EditDialog.EditListener() {
            @Override
            public void onTextConfirmed(String textString) {
                showSubtitleText(textString);
            }

            @Override
            public void onStyleRequested() {
                subtitleEditorOpen = true;
                showSubtitleStyle();
            }
        });
    }

    /**
     * Reuses one StyleDialog per layout, seeds it with the persisted style and attaches the
     * preview listener. The video resize is posted to run after the dialog is shown, because
     * updateVideoLayout needs the dialog's content height.
     */
    private void showSubtitleStyle() {
        if (subtitleStyleDialog == null) {
            subtitleStyleDialog = new StyleDialog(this);
        }
        subtitleStyleDialog.applyTextSize(fileBean.getSubtitleTextSize());
        subtitleStyleDialog.setColor(fileBean.getSubtitleTextColor());
        subtitleStyleDialog.setAlignment(fileBean.getSubtitlePosition());
        subtitleStyleDialog.setListener(listener);
        subtitleStyleDialog.show();
        controlLayout.post(this::updateVideoLayout);
    }


    /**
     * Loads the record from the "key_obj" extra, resolves the rotation and frame layout, prepares
     * the video and starts playback at once. Duration comes from the record first and is corrected
     * from file metadata 300 ms later.
     */
    @Override
    public void initData() {
        fileBean = getIntent().getParcelableExtra("key_obj");
        if (fileBean != null) {
            filePath = fileBean.getFilePath();
            fileRotation = fileBean.getOrientation();
            // Without a stored rotation, the rotation index is read from the media file at
            // filePath.
            if (fileRotation == null) {
                videoRotation = MediaUtils.getRotationIndex(filePath);
            } else {
                videoRotation = fileRotation;
            }
            frameMode = fileBean.getFrameType();
            applyFrameMode(frameMode);
            progressText.setText(DateUtils.formatElapsedTime(playPosition));
            durationText.setText(DateUtils.formatElapsedTime(fileBean.getDuration()));
        }
        fileNameText.setText(RecordFileUtils.getSavedRecordName(filePath));
        prepareVideo(null);
        if (videoView != null) {
            playHandler.postDelayed(() -> {
                // Metadata duration replaces the -1 placeholder; a positive value is persisted
                // only when it differs from the record, via saveDuration.
                videoDuration = MediaUtils.getDuration(filePath);

                if (videoDuration > 0) {
                    saveDuration(videoDuration);
                    durationText.setText(DateUtils.formatElapsedTime(videoDuration));
                }
            }, 300);
        }

        // The view has only just been given its path, so it is not playing and this call starts
        // playback.
        togglePlayback();

        // The seek bar listener is attached last, after the initial progress is written.
        progressBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Binds every view field to the layout now inflated. It runs again after each orientation
     * change, since setContentView replaces the whole view tree and old references would point at
     * detached views.
     */
    @Override
    public void initView() {
        controlLayout = ApiUtils.findViewInActivity(mActivity, R.id.prl_control);
        videoController = (AacController) ApiUtils.findViewInActivity(mActivity, R.id.video_controller);
        videoView = findViewById(R.id.videoView);
        fileNameText = findViewById(R.id.tv_file_name);
        progressText = findViewById(R.id.tv_current_progress);
        durationText = findViewById(R.id.tv_duration);
        playButton = findViewById(R.id.btn_play_center);
        loadingView = findViewById(R.id.video_loading);
        fullscreenButton = findViewById(R.id.iv_fullscreen);
        progressBar = findViewById(R.id.sb_play);
        progressBar.setMax(PROGRESS_MAX);

        subtitleLayout = findViewById(R.id.subtitle_layout);
        subtitleText = findViewById(R.id.sub_text);
        subtitleMirrorText = findViewById(R.id.subtitle_mirror_text);
        subtitleMirrorText.setOnClickListener(this);
        subtitleMirrorEdit = findViewById(R.id.subtitle_mirror_edit);
        subtitleMirrorEdit.setOnClickListener(this);
        // The subtitle recognition button is made visible here, for both layouts.
        View subtitleButton = ApiUtils.findViewInActivity(mActivity, R.id.get_t);
        subtitleButton.setVisibility(View.VISIBLE);
        subtitleButton.setOnClickListener(this);

        findViewById(R.id.fl_back).setOnClickListener(this);
        playButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);

        ApiUtils.findViewInActivity(mActivity, R.id.fl_rename).setOnClickListener(this);
        ApiUtils.findViewInActivity(mActivity, R.id.fl_edit).setOnClickListener(this);
        ApiUtils.findViewInActivity(mActivity, R.id.fl_send).setOnClickListener(this);
        ApiUtils.findViewInActivity(mActivity, R.id.fl_delete).setOnClickListener(this);
        View saveButton = ApiUtils.findViewInActivity(mActivity, R.id.fl_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);

        videoController.setControlListener(this);

        // Dropping the old dialog makes showSubtitleStyle build a new one for the new layout.
        subtitleStyleDialog = null;
        // Returning true consumes every touch, so nothing under the loading view can be tapped
        // while it is showing.
        loadingView.setOnTouchListener((v, event) -> {
            //禁止触摸事件
            return true;
        });
    }

    /**
     * When ActEdit reports an edit, the video is re-prepared so the record and file are reloaded
     * from the repository.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActEdit.REQUEST_CODE_EDIT && resultCode == ActEdit.RESULT_EDITED) {
            prepareVideo(null);
        }
    }

    /**
     * Sets the result before leaving. A delete returns the path under "key_basic" and a rename
     * under "key_obj"; if both flags are set, the second setResult wins.
     */
    @Override
    public void onBackCode() {
        if (fileDeleted) {
            Intent data = new Intent().putExtra("key_basic", filePath);
            setResult(RESULT_OK, data);
        }
        if (fileRenamed) {
            Intent data = new Intent().putExtra("key_obj", filePath);
            setResult(RESULT_OK, data);
        }
        super.onBackCode();
    }

    @Override
    public void onClick(View v) {
        // Every action except back, play and fullscreen pauses playback first, so dialogs and
        // shares never run over a playing video.
        switch (v.getId()) {
            case R.id.fl_back:
                onBackCode();
                break;
            case R.id.btn_play_center:
                togglePlayback();
                break;
            case R.id.fl_rename:
                EventTracker.trackFileRename(this);
                if (videoView.isPlaying()) {
                    pausePlayback();
                }
                showRenameDialog();
                break;
            case R.id.fl_edit:
                if (videoView.isPlaying()) {
                    pausePlayback();
                }

                ActEdit.launch(mActivity, fileBean);
                break;
            case R.id.fl_save:
                if (videoView.isPlaying()) {
                    pausePlayback();
                }
                // The original file path is copied to the gallery, not the subtitled export.
                saveToGallery(mActivity, fileBean.getFilePath());
                break;
            case R.id.fl_send:

                if (videoView.isPlaying()) {
                    pausePlayback();
                }

                // With no SRT file, the video is shared directly; otherwise a chooser offers the
                // plain video (0), the video with subtitles burned in (1) or the SRT itself (2).
                if (!new File(fileBean.getSubtitlePath()).exists()) {
                    shareFile(filePath);
                } else {
                    SelectDialog.showSelectDialog(mActivity, getString(R.string.save_file), 8, -1, (which, dialog) -> {

                        switch (which) {
                            case 0:
                                shareFile(filePath);
                                break;
                            case 1:
                                // An existing export is reused; otherwise an export runs with a
                                // wake lock and a progress dialog capped at 100, passing the
                                // record's frame type and subtitle style.
                                if (new File(fileBean.getMp4Path()).exists()) {
                                    shareFile(fileBean.getMp4Path());
                                } else {
                                    WakeLockManager.getInstance().acquireWakeLock(mActivity);
                                    progressDialog = CommonDialog.showProgressDialog(mActivity, getString(R.string.composite_title), 100);
                                    SubtitleExporter exporter = new SubtitleExporter(mActivity);
                                    exporter.setListener(new SubtitleCallback(this));
                                    exporter.exportWithSubtitles(fileBean.getFilePath(), fileBean.getFrameType(), fileBean.getSubtitlePath(), fileBean.getMp4Path(), fileBean.getSubtitleTextSize(), fileBean.getSubtitleTextColor(), fileBean.getSubtitlePosition());
                                }
                                break;
                            case 2:
                                shareFile(fileBean.getSubtitlePath());
                                break;
                        }
                    });
                }

                break;

            case R.id.fl_delete:
                EventTracker.trackFileDelete(this);
                if (videoView.isPlaying()) {
                    pausePlayback();
                }
                confirmDelete();
                break;

            case R.id.get_t:
                // Clicks within 800 ms of the previous one are ignored.
                if (DateUtils.isThrottled(800)) return;
                if (videoView.isPlaying()) {
                    pausePlayback();
                }
                // The quick local connectivity check runs on the main thread; the slower
                // reachability probe runs on a worker thread below.
                if (!AppNetUtil.isNetworkAvailable(this)) {
                    progressDialog = CommonDialog.showNoticeDialog(mActivity, getString(R.string.network_not_link), null);
                    return;
                }
                setLoadingVisible(true);

                // When the internet is reachable, the locale-based picker (chooseSubtitleLanguage)
                // is used; otherwise the two-option list (showLanguageChoice) appears. post moves
                // both onto the main thread.
                new Thread(() -> {
                    if (AppNetUtil.isInternetReachable()) {
                        fileNameText.post(this::chooseSubtitleLanguage);
                    } else {
                        fileNameText.post(this::showLanguageChoice);
                    }
                    // Called from the worker thread; setLoadingVisible posts the change to the UI
                    // thread itself.
                    setLoadingVisible(false);
                }).start();

                break;

            // Both mirror views share this routing; only a click on the text also pauses playback.
            case R.id.subtitle_mirror_edit:

                if (subtitleEditorOpen) {
                    showSubtitleStyle();
                } else {
                    showSubtitleEditor();
                }
                break;
            case R.id.subtitle_mirror_text:
                if (subtitleEditorOpen) {
                    showSubtitleStyle();
                } else {
                    showSubtitleEditor();
                }
                if (videoView.isPlaying()) {
                    pausePlayback();
                }
                break;
            case R.id.iv_fullscreen:
                // The flag is set before the request so the orientation listener will not undo
                // landscape on the next upright reading; the request itself is dropped if the
                // video is not prepared.
                fullscreenRequested = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }
    }

    /**
     * Rebuilds the screen for a new orientation: pause and remember playing, inflate the matching
     * layout, re-bind views, redraw progress, then after 500 ms reapply the frame layout and
     * re-prepare, resuming in the prepared callback.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int newOrientation = newConfig.orientation;

        if (screenOrientation != newOrientation) {

            EventTracker.trackVideoMode(this, screenOrientation, false);

            // Clearing prepared blocks further orientation requests until the new VideoView is
            // prepared.
            prepared = false;
            releaseStyleDialog();
            resumeAfterRotate = false;
            // Playback is paused before the view tree is replaced, and resumeAfterRotate records
            // that it should restart.
            if (videoView != null && videoView.isPlaying()) {
                resumeAfterRotate = true;
                pausePlayback();
            }
            screenOrientation = newConfig.orientation;

            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(R.layout.act_video_player);
            } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setContentView(R.layout.act_video_player_land);
            }

            initView();

            // By now initView has nulled subtitleStyleDialog, so this dismisses the editor; the
            // style dialog was already dismissed by releaseStyleDialog above.
            releaseSubtitleEditor();
            progressText.setText(DateUtils.formatElapsedTime(playPosition));
            durationText.setText(DateUtils.formatElapsedTime(fileBean.getDuration()));
            fileNameText.setText(RecordFileUtils.getSavedRecordName(filePath));
            // The bar is rebuilt from playPosition, computed the same way as in the tick: 15000 ms
            // of 60000 ms gives 25.
            progressBar.setProgress((int) ((double) playPosition / videoDuration * PROGRESS_MAX));
            progressBar.setOnSeekBarChangeListener(this);
            // Layout and preparation are delayed so the freshly inflated views have been laid out
            // first.
            progressBar.postDelayed(() -> {
                applyFrameMode(frameMode);
                prepareVideo(mediaPlayer -> {
                    if (resumeAfterRotate) {
                        startPlayback();
                    }
                    // The flag is cleared after use so a later prepare, such as one after a
                    // rename, does not restart playback.
                    resumeAfterRotate = false;
                });

            }, 500);

        }

    }

    /**
     * Picks the landscape layout when either the configuration says landscape or the real screen
     * is wider than tall, and records that as the current orientation. It then binds views, loads
     * data and installs the jack and orientation listeners.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.syncScreenBrightness(mActivity);
        screenOrientation = getResources().getConfiguration().orientation;
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE || ScreenUtils.getRealWidth(mActivity) > ScreenUtils.getRealHeight(mActivity)) {
            setContentView(R.layout.act_video_player_land);
            screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            setContentView(R.layout.act_video_player);
        }
        // From API 28 the window is told never to extend into the display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(lp);
        }

        // The headset receiver is registered here and unregistered in onPause once the activity is
        // finishing.
        audioRouter = new AudioRouteManager();
        audioRouter.registerHeadsetReceiver(mActivity);
        initView();
        initData();
        if (SwissDeviceManager.getInstance().isConnected()) {
            ToastUtil.showResourceShort(R.string.str_headset_plug_tip);
        }
        // Jack changes re-route audio only while playing: with the flag on, the route returns to
        // normal; with it off, it goes to a wired headset if one is plugged in, else to the
        // speaker.
        setOnJackStatusListener(new FlagListener() {
            @Override
            public void onEnabledChanged(boolean mLeftOn, int id) {
                if (videoView == null || !videoView.isPlaying()) return;

                if (mLeftOn) {//耳机
                    audioRouter.changeToNormal(mActivity);
                } else {//无耳机
                    if (audioRouter.isWiredHeadsetOn(mActivity)) {
                        audioRouter.changeToWiredHeadset(mActivity);
                    } else {
                        audioRouter.changeToSpeaker(mActivity);
                    }
                }
            }

            @Override
            public void onMuteChanged(boolean mRightMute, int id) {

            }
        });

        // Maps sensor angles to orientation requests using 20-degree windows around 0, 90, 180 and
        // 270; angles between windows, such as 45, change nothing, so the screen does not flip
        // near boundaries.
        orientationListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                if (orientation > 350 || orientation < 10) { //0度，用户竖握设备
                    if (!fullscreenRequested) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }

                } else if (orientation > 80 && orientation < 100) { //90度,用户右侧横屏
                    // Both landscape windows clear fullscreenRequested, so after the user
                    // physically turns the device, upright tilts may return to portrait again.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    fullscreenRequested = false;
                } else if (orientation > 170 && orientation < 190) { //180度，用户反向竖握设备
                    if (!fullscreenRequested) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                } else if (orientation > 260 && orientation < 280) { //270度,用户左侧横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    fullscreenRequested = false;
                }
            }
        };

        // The listener is enabled only when the sensor can report orientation.
        if (orientationListener.canDetectOrientation() == true) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }

        // With the external device connected, the plug tip is shown again only when neither
        // headset flag is set.
        if (SwissDeviceManager.getInstance().isConnected()) {
            if (!hasHeadset[0] && !hasHeadset[1]) {
                ToastUtil.showResourceShort(R.string.str_headset_plug_tip);
            }
        }

    }

    /**
     * Stops pending ticks (what 0 is MSG_PROGRESS), releases the wake lock and gives up audio
     * focus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        playHandler.removeMessages(0);
        WakeLockManager.getInstance().releaseWakeLock();
        audioFocusManager.abandonFocus();
    }


    /**
     * An empty site code means the device is absent or disconnected; the route becomes normal if a
     * wired headset is plugged in, else speaker.
     */
    @Override
    public void onDeviceModify(String siteCode, boolean isSwiss, int id) {
        super.onDeviceModify(siteCode, isSwiss, id);
        //设备未连接，或者断开的状态下
        if (TextUtils.isEmpty(siteCode)) {
            if (audioRouter.isWiredHeadsetOn(mActivity)) {
                audioRouter.changeToNormal(mActivity);
            } else {
                audioRouter.changeToSpeaker(mActivity);
            }
        }
    }

    @Override
    public void onBatteryValue(int level, int voltage) {

    }

    /**
     * Returns the device to record mode and pauses. Listener and receiver teardown happens only
     * when the activity is finishing, so a temporary pause keeps them registered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setRecordMode(true);
        if (videoView != null && videoView.isPlaying()) {
            pausePlayback();
        }
        if (isFinishing()) {
            setOnJackStatusListener(null);
            audioRouter.changeToNormal(mActivity);
            audioRouter.unregisterHeadsetReceiver(mActivity);
            orientationListener.disable();
        }
    }

    /**
     * Only user drags update the shown time; the position is worked out in long arithmetic, so bar
     * 40 of a 90000 ms video gives 36000 ms.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            playPosition = (int) (progress * videoDuration / PROGRESS_MAX);
            progressText.setText(DateUtils.formatElapsedTime(playPosition));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A position of 0 is raised to 1 before seeking.
        if (playPosition <= 1) playPosition = 1;
        seekTo(playPosition);
    }

    /**
     * Setting seeking freezes tick redraws, and removing the pending hide keeps the controls up
     * during the drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
        playHandler.removeMessages(MSG_HIDE_CONTROLS);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The early return needs both conditions to hold: not seeking and no view.
        if (!seeking && videoView == null) {
            return;
        }
        if (videoView.isPlaying()) {
            playHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROL_HIDE_DELAY_MS);
        }
        seeking = false;
        // The duration is refetched and the position recomputed from the bar, so bar 25 of 120000
        // ms seeks to 30000 ms.
        videoDuration = videoView.getDuration();
        playPosition = (int) (videoDuration * progressBar.getProgress() / PROGRESS_MAX);
        seekTo(playPosition);
        if (videoView.isPlaying()) {
            videoView.start();
        }
        // The subtitle is refreshed at once rather than waiting for the next tick, which may not
        // run while paused.
        refreshSubtitle();
    }

    /**
     * Drops repeated requests and any request before the video is prepared. A dropped request does
     * not update the stored value, so the same request can go through later.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (this.requestedOrientation != requestedOrientation) {
            // 视频准备好之后才切换方向
            if (prepared) {
                this.requestedOrientation = requestedOrientation;
                super.setRequestedOrientation(requestedOrientation);
            }
        }

    }


    /**
     * Places the main subtitle: 1 centres it vertically, 2 pins it to the bottom and 0 to the top,
     * with a margin of 0.032 of screen width for the last two. Position 2 never makes the view
     * visible; refreshSubtitle has already done that before calling here.
     */
    private void applySubtitlePosition(int position) {
        subtitlePosition = position;
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) subtitleText.getLayoutParams();
        switch (position) {
            case 1:
                subtitleText.setVisibility(View.VISIBLE);
                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case 2:
                VideoSettings.FrameRatio frameRatio = VideoSettings.FrameRatio.fromCode(frameMode);

                // For a sideways 16:9 frame at the bottom, the main subtitle is hidden and the
                // mirror shows the cue with the real style instead.
                if (frameRatio == VideoSettings.FrameRatio.FRAME_16_9 && (videoRotation == 1 || videoRotation == 3)) {
                    subtitleText.setVisibility(View.GONE);
                }
                // For a sideways 4:3 frame, the main subtitle is hidden when the mirror's top lies
                // above the video's bottom on screen: mirror at y 900, video at y 200 with height
                // 800 gives 900 − 1000 = −100, so it hides.
                if (frameRatio == VideoSettings.FrameRatio.FRAME_4_3 && (videoRotation == 1 || videoRotation == 3)) {
                    int[] xy = new int[2];
                    subtitleMirrorText.getLocationOnScreen(xy);
                    int xxxx = xy[1];

                    xy = new int[2];
                    videoView.getLocationOnScreen(xy);
                    int yyyy = xy[1];

                    // 镜像字幕与视频重叠时隐藏字幕
                    if (xxxx - (yyyy + videoView.getHeight()) < 0) {
                        subtitleText.setVisibility(View.GONE);
                    }
                }


                params.removeRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.getPercentLayoutInfo().bottomMarginPercent = new PercentValue(0.032F, PercentBase.BASE_SCREEN_WIDTH);
                break;
            case 0:
                subtitleText.setVisibility(View.VISIBLE);
                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.removeRule(RelativeLayout.CENTER_VERTICAL);
                params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.032F, PercentBase.BASE_SCREEN_WIDTH);
                break;
        }
        // The params object was edited in place; setting it back requests a new layout pass.
        subtitleText.setLayoutParams(params);
    }

    /**
     * Callable from worker threads; runOnUiThread runs the change at once when already on the UI
     * thread.
     */
    private void updatePlayIcon(boolean isPlaying) {
        runOnUiThread(() -> playButton.setImageResource(isPlaying ? R.mipmap.btn_pause_center : R.mipmap.btn_play_center));
    }

    // value为false时切换设备到回播状态，为true时恢复录音模式
    private void setRecordMode(boolean value) {
        // Each direction acts only when the flag shows the device is in the other mode, so
        // repeated calls with the same value send nothing.
        if (!recordModeActive && !value) {
            SwissDeviceManager.getInstance().sendCommand(DeviceCommand.DEVOCAL_OPEN);
            recordModeActive = true;
        }
        if (recordModeActive && value) {
            // Restoring record mode sets mode 0 and then mode 1, then marks playback mode
            // inactive.
            ParamterUtils.setRecordMode(0);
            ParamterUtils.setRecordMode(1);
            recordModeActive = false;
        }
    }

    /**
     * Safe to call from the recognition and save worker threads: off the main thread, the
     * visibility change is posted through runOnUiThread.
     */
    private void setLoadingVisible(boolean visible) {

        if (Looper.getMainLooper().isCurrentThread()) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            runOnUiThread(() -> loadingView.setVisibility(visible ? View.VISIBLE : View.GONE));
        }

    }

    /**
     * Dismisses both subtitle dialogs before a layout swap; either reference may be null.
     */
    private void releaseSubtitleEditor() {
        if (subtitleEditor != null) {
            subtitleEditor.dismiss();
        }
        if (subtitleStyleDialog != null) {
            subtitleStyleDialog.dismiss();
        }
    }

    private void releaseStyleDialog() {
        if (subtitleStyleDialog != null) {
            subtitleStyleDialog.dismiss();
        }
    }

    /**
     * Routes audio back to normal, pauses, captures the exact position, then queues MSG_PAUSE,
     * which stops the tick loop on the next main-looper turn.
     */
    private void pausePlayback() {
        audioRouter.changeToNormal(mActivity);
        if (videoView != null) {
            videoView.pause();
            playPosition = videoView.getCurrentPosition();
        }
        playHandler.sendEmptyMessage(MSG_PAUSE);
        audioFocusManager.abandonFocus();
    }

    //确保上下字幕位置合理，不会盖住视频
    private void updateVideoLayout() {
        int top_margin;
        //控制器的高度
        int controller_height = controlLayout.getHeight();
        int dialog_height = subtitleStyleDialog.getContentHeight();
        // Controls are hidden while the dialog is up; onCancel and onConfirm show them again.
        setControlsVisibility(View.INVISIBLE);

        top_margin = DisplayUtils.dpToPxInt(0);
        // Clears the upward shift that applyFrameMode gives the subtitle for upright 16:9 in
        // portrait.
        subtitleText.setTranslationY(top_margin);
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) videoView.getLayoutParams();

        VideoSettings.FrameRatio frameRatio = VideoSettings.FrameRatio.fromCode(frameMode);
        switch (frameRatio) {
            case FRAME_VERTICAL:
            case FRAME_16_9:
                if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (videoRotation != 1 && videoRotation != 3) {
                        params.removeRule(RelativeLayout.CENTER_VERTICAL);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        float ratio = (controller_height - dialog_height + 0.00F) / controller_height;
                        // For an upright video in landscape, the ratio sets the height and 9/16 of
                        // it sets the width: 0.6 gives a width of 0.3375 of screen height.
                        params.getPercentLayoutInfo().widthPercent = new PercentValue(9 * ratio / 16, PercentBase.BASE_SCREEN_HEIGHT);
                        params.getPercentLayoutInfo().heightPercent = new PercentValue(ratio, PercentBase.BASE_SCREEN_HEIGHT);
                        if (KsongApplication.tallScreen) {
                            params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, PercentBase.BASE_SCREEN_WIDTH);
                        } else {
                            params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, PercentBase.BASE_SCREEN_WIDTH);
                        }
                        break;
                    }

                    params.removeRule(RelativeLayout.CENTER_VERTICAL);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    float ratio = (controller_height - dialog_height + 0.00F) / controller_height;
                    params.getPercentLayoutInfo().heightPercent = new PercentValue(ratio, PercentBase.BASE_SCREEN_HEIGHT);
                    // For a sideways video in landscape, the width is 16/9 of the height ratio,
                    // still measured against screen height.
                    params.getPercentLayoutInfo().widthPercent = new PercentValue(16 * ratio / 9, PercentBase.BASE_SCREEN_HEIGHT);
                    if (KsongApplication.tallScreen) {

                        params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, PercentBase.BASE_SCREEN_HEIGHT);
                    } else {
                        params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, PercentBase.BASE_SCREEN_HEIGHT);
                    }
                    break;


                } else {
                    // Portrait with an upright video reuses the ratio formulas; a sideways video
                    // below falls back to fixed fractions of screen width.
                    if (videoRotation != 1 && videoRotation != 3) {

                        params.removeRule(RelativeLayout.CENTER_VERTICAL);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        float ratio = (controller_height - dialog_height + 0.00F) / controller_height;
                        params.getPercentLayoutInfo().widthPercent = new PercentValue(9 * ratio / 16, PercentBase.BASE_SCREEN_HEIGHT);
                        params.getPercentLayoutInfo().heightPercent = new PercentValue(ratio, PercentBase.BASE_SCREEN_HEIGHT);
                        if (KsongApplication.tallScreen) {
                            params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.080F, PercentBase.BASE_SCREEN_WIDTH);
                        } else {
                            params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, PercentBase.BASE_SCREEN_WIDTH);
                        }
                        break;
                    }
                    params.removeRule(RelativeLayout.CENTER_VERTICAL);
                    params.getPercentLayoutInfo().heightPercent = new PercentValue(0.5625f, PercentBase.BASE_SCREEN_WIDTH);
                    if (KsongApplication.tallScreen) {

                        params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.28f, PercentBase.BASE_SCREEN_WIDTH);
                    } else {
                        params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.149f, PercentBase.BASE_SCREEN_HEIGHT);
                    }
                    break;
                }

            case FRAME_4_3:
                if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    // Landscape 4:3 picks 4/3 or 3/4 of the height ratio for the width, depending
                    // on whether the video is sideways.
                    if (videoRotation != 0 && videoRotation != 2) {
                        float ratio = (controller_height - dialog_height + 0.00F) / controller_height;
                        params.getPercentLayoutInfo().heightPercent = new PercentValue(ratio, PercentBase.BASE_SCREEN_HEIGHT);
                        params.getPercentLayoutInfo().widthPercent = new PercentValue(4 * ratio / 3, PercentBase.BASE_SCREEN_HEIGHT);
                        params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, PercentBase.BASE_SCREEN_HEIGHT);

                    } else {
                        float ratio = (controller_height - dialog_height + 0.00F) / controller_height;
                        params.getPercentLayoutInfo().heightPercent = new PercentValue(ratio, PercentBase.BASE_SCREEN_HEIGHT);
                        params.getPercentLayoutInfo().widthPercent = new PercentValue(3 * ratio / 4, PercentBase.BASE_SCREEN_HEIGHT);
                        params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, PercentBase.BASE_SCREEN_HEIGHT);
                    }

                    break;
                } else {
                    if (videoRotation == 1 || videoRotation == 3) {
                        params.getPercentLayoutInfo().heightPercent = new PercentValue(0.75f, PercentBase.BASE_SCREEN_WIDTH);
                        if (KsongApplication.tallScreen) {
                            params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.28f, PercentBase.BASE_SCREEN_WIDTH);
                        } else {
                            params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.096f, PercentBase.BASE_SCREEN_HEIGHT);
                        }
                        break;
                    }
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.getPercentLayoutInfo().widthPercent = new PercentValue(0.4605f, PercentBase.BASE_SCREEN_HEIGHT);
                    params.getPercentLayoutInfo().heightPercent = new PercentValue(0.614f, PercentBase.BASE_SCREEN_HEIGHT);
                    if (KsongApplication.tallScreen) {
                        params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.14f, PercentBase.BASE_SCREEN_WIDTH);
                    } else {
                        params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, PercentBase.BASE_SCREEN_WIDTH);
                    }
                    break;
                }
            case FRAME_SQUARE:
            case FRAME_1_1:
                // Square frames in landscape take the ratio for both sides, giving a square video.
                if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    float ratio = (controller_height - dialog_height + 0.00F) / controller_height;
                    params.getPercentLayoutInfo().widthPercent = new PercentValue(ratio, PercentBase.BASE_SCREEN_HEIGHT);
                    params.getPercentLayoutInfo().heightPercent = new PercentValue(ratio, PercentBase.BASE_SCREEN_HEIGHT);
                    params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, PercentBase.BASE_SCREEN_HEIGHT);
                    break;
                } else {
                    params.getPercentLayoutInfo().heightPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_WIDTH);
                }
                if (KsongApplication.tallScreen) {
                    params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.28f, PercentBase.BASE_SCREEN_WIDTH);
                } else {
                    params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.026f, PercentBase.BASE_SCREEN_HEIGHT);
                }
                break;
            case FRAME_WIDE:
                params.getPercentLayoutInfo().heightPercent = new PercentValue(0.562f, PercentBase.BASE_SCREEN_WIDTH);
                params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.140f, PercentBase.BASE_SCREEN_WIDTH);
                break;
            default:
                break;
        }
        // The same params object goes to both views, so the subtitle layer always covers exactly
        // the video's box.
        videoView.setLayoutParams(params);
        subtitleLayout.setLayoutParams(params);
    }

    /**
     * Offline fallback picker: position 0 recognizes with "cmn_hans_cn", any other position with
     * "en_us", both on the same engine type.
     */
    private void showLanguageChoice() {
        SelectDialog.showSelectDialog(mActivity, getString(R.string.choose_language), 7, -1, (position, dialog) -> {
            if (position == 0) {
                extractSubtitles("cmn_hans_cn", EngineType.ali);
            } else {
                extractSubtitles("en_us", EngineType.ali);
            }
        });
    }

    /**
     * Skips ahead 10 s. Going past the end wraps to 0 and pauses if playing: 55000 ms in a 60000
     * ms video becomes 65000, then 0.
     */
    @Override
    public void onDoubleTapRight() {
        playPosition += 10000;
        if (playPosition > videoDuration) playPosition = 0;
        seekTo(playPosition);
        if (videoView.isPlaying()) {
            if (playPosition == 0) {
                pausePlayback();
            }
        }
        // Bar, time and subtitle are redrawn immediately, since ticks may not be running while
        // paused.
        progressBar.setProgress((int) ((double) playPosition / videoDuration * PROGRESS_MAX));
        progressText.setText(DateUtils.formatElapsedTime(playPosition));
        refreshSubtitle();
    }

    /**
     * Looks up the children through controlLayout on each call, so it keeps working after initView
     * re-binds a new layout.
     */
    private void setControlsVisibility(int visibility) {
        controlLayout.findViewById(R.id.fl_top).setVisibility(visibility);
        controlLayout.findViewById(R.id.btn_play_center).setVisibility(visibility);
        controlLayout.findViewById(R.id.ll_edit).setVisibility(visibility);
        controlLayout.findViewById(R.id.fl_seek).setVisibility(visibility);
    }

    /**
     * Stores edited cue text in both views and in the cue list, rewrites the SRT with the record's
     * size, then calls the repository's deleteMedia for the record, as onConfirm does.
     */
    private void showSubtitleText(String finalText) {
        subtitleText.setBackground(null);
        subtitleText.setText(finalText);
        subtitleMirrorText.setText(finalText);
        subtitles.get(currentSubtitleIndex).text = finalText;
        SrtUtils.writeSrt(fileBean.getRecognitionLanguage() == 0, fileBean.getSubtitleTextSize(), fileBean.getSubtitlePath(), subtitles);
        RecordingRepository.getInstance().deleteMedia(fileBean.getId());
    }

    /**
     * Controller taps go through the handler so showing and scheduled hiding share one message
     * queue.
     */
    @Override
    public void onControllerClick() {
        playHandler.sendEmptyMessage(MSG_CONTROL_TIMEOUT);
    }

    /**
     * API 29+ save: insert a pending MediaStore video named after the record, stream the file into
     * it on a worker thread, then publish it. On a copy failure the inserted item is deleted and a
     * failure toast is shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void copyToMediaStore(Activity activity, String sourcePath) {
        new Thread(() -> {
            Uri toUri = MediaFileUtils.insertVideoToMediaStore(activity, fileBean.getName());
            File sourceFile = new File(sourcePath);
            ContentValues values = new ContentValues();
            ContentResolver resolver = activity.getContentResolver();
            try (OutputStream outputStream = resolver.openOutputStream(toUri);
                 InputStream inputStream = new FileInputStream(sourceFile)) {
                // Copies in 1 KB chunks; the loop ends when read returns -1 at end of file.
                byte[] buff = new byte[1024];
                int len;
                while ((len = inputStream.read(buff)) >= 0) {
                    outputStream.write(buff, 0, len);
                }

            } catch (IOException e) {
                e.printStackTrace();
                setLoadingVisible(false);
                showToast(R.string.str_file_falute_tip);
                resolver.delete(toUri, null, null);
                return;
            }
            // Clearing IS_PENDING makes the inserted item visible to other apps. It runs only
            // after a successful copy.
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(toUri, values, null, null);
            setLoadingVisible(false);
            showToast(R.string.save_success);
        }).start();

    }

    /**
     * Persists a new duration only when it differs from the stored one, sparing a repository save
     * on every completion.
     */
    public void saveDuration(long various) {
        if (various != fileBean.getDuration()) {
            fileBean.setDuration(various);
            RecordingRepository.getInstance().save(fileBean);
        }
    }

    /**
     * Shows loading, reloads the record by id so renames and edits are picked up, points the
     * VideoView at the stored path, and installs the prepared, completion and error callbacks. The
     * optional listener runs after the built-in prepared handling.
     */
    private void prepareVideo(MediaPlayer.OnPreparedListener listener) {
        loadingView.setVisibility(View.VISIBLE);
        fileBean = RecordingRepository.getInstance().findById(fileBean.getId());
        filePath = fileBean.getFilePath();
        videoView.setVideoPath(filePath);
        // The position is applied before preparation and again once prepared, so the restored
        // position still holds after the player reaches the prepared state.
        seekTo(playPosition);
        videoView.setOnPreparedListener(mp -> {

            // From here on, orientation requests are accepted.
            prepared = true;

            mediaPlayer = mp;
            seekTo(playPosition);
            loadingView.setVisibility(View.GONE);
            if (listener != null) {
                listener.onPrepared(mp);
            }
        });
        videoView.setOnCompletionListener(mp -> {
            // Completion is handled 100 ms later through MSG_COMPLETE. Meanwhile the duration is
            // saved and playPosition is reset to 0.
            playHandler.sendEmptyMessageDelayed(MSG_COMPLETE, PROGRESS_INTERVAL_MS);
            if (videoDuration > 0) {
                saveDuration(videoDuration);
            }
            progressText.setText(DateUtils.formatElapsedTime(playPosition));
            durationText.setText(DateUtils.formatElapsedTime(fileBean.getDuration()));
            playPosition = 0;
        });
        // On any playback error the activity shows a toast and leaves. Returning true marks the
        // error as handled, so the completion callback is not invoked for it.
        videoView.setOnErrorListener((mp, what, extra) -> {
            ToastUtil.showResourceShort(R.string.str_file_falute_tip);
            onBackCode();
            return true;
        });
    }

    /**
     * Skips back 10 s and clamps at 0: 4000 ms becomes −6000, then 0. Unlike the right tap, it
     * never pauses.
     */
    @Override
    public void onDoubleTapLeft() {
        playPosition -= 10000;
        if (playPosition < 0) playPosition = 0;
        seekTo(playPosition);
        progressBar.setProgress((int) ((double) playPosition / videoDuration * PROGRESS_MAX));
        progressText.setText(DateUtils.formatElapsedTime(playPosition));
        refreshSubtitle();


    }

    /**
     * Ignores a missing view and a seek to the exact current position; the long position is
     * narrowed to int for VideoView.
     */
    private void seekTo(long position) {
        if (videoView == null) {
            return;
        }
        if (videoView.getCurrentPosition() == position) {
            return;
        }
        videoView.seekTo((int) position);
    }

    /**
     * Sizes the video for the frame type, screen orientation and rotation, filling both pixel
     * sizes and percent values. The final params are shared by the VideoView, the subtitle layer
     * and the controller, which also receives the rotation in degrees.
     */
    public void applyFrameMode(int frame) {

        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) videoView.getLayoutParams();
        params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        params.removeRule(RelativeLayout.CENTER_VERTICAL);
        VideoSettings.FrameRatio frameRatio = VideoSettings.FrameRatio.fromCode(frame);
        // The base ratio is width over height, or its inverse when the record stores a rotation;
        // 16:9 frames replace it below with 16/9 or 9/16.
        float videoRatio = fileRotation == null ? (4.0f / 3.0f) : (3.0f / 4.0f);
        switch (frameRatio) {
            case FRAME_1_1:
            case FRAME_SQUARE:
                if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    params.width = ScreenUtils.getDefaultDisplay(mActivity).getWidth();
                    params.height = ScreenUtils.getDefaultDisplay(mActivity).getWidth();
                    params.getPercentLayoutInfo().heightPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_WIDTH);
                    params.getPercentLayoutInfo().widthPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_WIDTH);
                    params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.245f, PercentBase.BASE_SCREEN_WIDTH);

                } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.width = ScreenUtils.getDefaultDisplay(mActivity).getHeight();
                    params.height = ScreenUtils.getDefaultDisplay(mActivity).getHeight();
                    params.getPercentLayoutInfo().widthPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_HEIGHT);
                    params.getPercentLayoutInfo().heightPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_HEIGHT);
                    params.getPercentLayoutInfo().leftMarginPercent = new PercentValue(0.245f, PercentBase.BASE_SCREEN_HEIGHT);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                }

                videoView.setLayoutParams(params);
                break;
            case FRAME_VERTICAL:
            case FRAME_16_9:
                videoRatio = fileRotation == null ? (16.0f / 9.0f) : (9.0f / 16.0f);

                if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (videoRotation == 1 || videoRotation == 3) {
                        params.width = ScreenUtils.getDefaultDisplay(mActivity).getWidth();
                        // Sideways 16:9 in portrait: height is width times the ratio, so a 1080 px
                        // screen gives 1920 px with ratio 16/9.
                        params.height = (int) (ScreenUtils.getDefaultDisplay(mActivity).getWidth() * videoRatio);
                        params.addRule(RelativeLayout.CENTER_VERTICAL);
                        params.getPercentLayoutInfo().heightPercent = new PercentValue(videoRatio, PercentBase.BASE_SCREEN_WIDTH);
                        params.getPercentLayoutInfo().widthPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_WIDTH);
                        params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.46f, PercentBase.BASE_SCREEN_WIDTH);
                        break;
                    }
                    params.width = ScreenUtils.getDefaultDisplay(mActivity).getWidth();
                    // Upright 16:9 in portrait: height is width divided by the ratio, so 1080 px
                    // gives 607 px.
                    params.height = (int) (ScreenUtils.getDefaultDisplay(mActivity).getWidth() * (1.0f / videoRatio));
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.getPercentLayoutInfo().heightPercent = new PercentValue(1 / videoRatio, PercentBase.BASE_SCREEN_WIDTH);
                    params.getPercentLayoutInfo().widthPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_WIDTH);
                    params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, PercentBase.BASE_SCREEN_WIDTH);

                    // 调整字幕联动VideoView
                    int top = -DisplayUtils.dpToPxInt(128);
                    // The subtitle is shifted up 128 dp; updateVideoLayout resets this shift to 0.
                    subtitleText.setTranslationY(top);
                    break;

                } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    if (videoRotation != 0 && videoRotation != 2) {
                        // Sideways in landscape: the width divides the real screen height by the
                        // ratio, so 1080 px with 16/9 gives 607 px.
                        params.width = (int) (ScreenUtils.getRealHeight(mActivity) * (1.0f / videoRatio));
                        params.height = ScreenUtils.getDefaultDisplay(mActivity).getHeight();
                        params.getPercentLayoutInfo().widthPercent = new PercentValue(1 / videoRatio, PercentBase.BASE_SCREEN_HEIGHT);
                        params.getPercentLayoutInfo().heightPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_HEIGHT);
                    } else {
                        params.width = (int) (ScreenUtils.getDefaultDisplay(mActivity).getHeight() * videoRatio);
                        params.height = ScreenUtils.getDefaultDisplay(mActivity).getHeight();
                        params.getPercentLayoutInfo().widthPercent = new PercentValue(videoRatio, PercentBase.BASE_SCREEN_HEIGHT);
                        params.getPercentLayoutInfo().heightPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_HEIGHT);
                    }
                    params.getPercentLayoutInfo().leftMarginPercent = new PercentValue(0f, PercentBase.BASE_SCREEN_HEIGHT);

                }
                break;
            case FRAME_4_3:

                if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (videoRotation == 1 || videoRotation == 3) {
                        params.width = ScreenUtils.getDefaultDisplay(mActivity).getWidth();
                        params.height = (int) (ScreenUtils.getDefaultDisplay(mActivity).getWidth() * videoRatio);
                        params.getPercentLayoutInfo().heightPercent = new PercentValue(videoRatio, PercentBase.BASE_SCREEN_WIDTH);
                        params.getPercentLayoutInfo().widthPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_WIDTH);
                        if (KsongApplication.tallScreen) {
                            params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.28f, PercentBase.BASE_SCREEN_WIDTH);
                        } else {
                            // On a regular screen the top margin is 0 when the ratio exceeds 1 (no
                            // stored rotation) and 0.28 of width otherwise.
                            params.getPercentLayoutInfo().topMarginPercent = new PercentValue(videoRatio > 1 ? 0f : 0.28f, PercentBase.BASE_SCREEN_WIDTH);
                        }

                        break;
                    }
                    params.width = ScreenUtils.getDefaultDisplay(mActivity).getWidth();
                    params.height = (int) (ScreenUtils.getDefaultDisplay(mActivity).getWidth() * (1.0f / videoRatio));
                    params.getPercentLayoutInfo().heightPercent = new PercentValue(1 / videoRatio, PercentBase.BASE_SCREEN_WIDTH);
                    params.getPercentLayoutInfo().widthPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_WIDTH);
                    params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.28f, PercentBase.BASE_SCREEN_WIDTH);

                } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    if (videoRotation == 1 || videoRotation == 3) {
                        // Landscape 4:3 sideways: width is height divided by the ratio, so 1080 px
                        // with 4/3 gives 810 px.
                        params.width = (int) (ScreenUtils.getDefaultDisplay(mActivity).getHeight() * (1.0f / videoRatio));
                        params.height = ScreenUtils.getDefaultDisplay(mActivity).getHeight();
                        params.getPercentLayoutInfo().widthPercent = new PercentValue(1 / videoRatio, PercentBase.BASE_SCREEN_HEIGHT);
                        params.getPercentLayoutInfo().heightPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_HEIGHT);


                    } else {

                        params.width = (int) (ScreenUtils.getDefaultDisplay(mActivity).getHeight() * videoRatio);
                        params.height = ScreenUtils.getDefaultDisplay(mActivity).getHeight();
                        params.getPercentLayoutInfo().widthPercent = new PercentValue(videoRatio, PercentBase.BASE_SCREEN_HEIGHT);
                        params.getPercentLayoutInfo().heightPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_HEIGHT);

                    }

                }
                break;
            case FRAME_WIDE:
                if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    params.width = ScreenUtils.getDefaultDisplay(mActivity).getWidth();
                    // Integer arithmetic: 1080 × 9 / 16 gives 607 px.
                    params.height = (ScreenUtils.getDefaultDisplay(mActivity).getWidth() * 9 / 16);
                    params.getPercentLayoutInfo().heightPercent = new PercentValue(0.562f, PercentBase.BASE_SCREEN_WIDTH);
                    params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.46f, PercentBase.BASE_SCREEN_WIDTH);
                } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.width = ScreenUtils.getDefaultDisplay(mActivity).getHeight() * 16 / 9;
                    params.height = ScreenUtils.getDefaultDisplay(mActivity).getHeight();
                    params.getPercentLayoutInfo().widthPercent = new PercentValue(16f / 9f, PercentBase.BASE_SCREEN_HEIGHT);
                    params.getPercentLayoutInfo().leftMarginPercent = new PercentValue(0.46f, PercentBase.BASE_SCREEN_HEIGHT);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                }
                videoView.setLayoutParams(params);
                break;
            default:
                break;
        }


        // Whatever branch ran, including default, the params are applied to all three views here.
        videoView.setLayoutParams(params);
        subtitleLayout.setLayoutParams(params);
        videoController.setLayoutParams(params, frameRatio, videoRotation * 90);

    }

    /**
     * Toast wrapper callable from the worker threads used for saving.
     */
    private void showToast(@StringRes int resId) {
        runOnUiThread(() -> ToastUtil.showResourceShort(resId));
    }

    /**
     * Records a share event, choosing the subtitle event when the path ends in "srt", pauses
     * playback and hands the file to MediaFileUtils.
     */
    void shareFile(String filePath) {
        EventTracker.trackFileShare(this);
        if (filePath != null && filePath.endsWith("srt")) {
            EventTracker.trackEvent(this, "event_video_extract_subtitle");
        } else {
            EventTracker.trackEvent(this, "event_video_share");
        }

        if (videoView.isPlaying()) {
            pausePlayback();
        }
        File file = new File(filePath);
        MediaFileUtils.shareFile(mActivity, file);
    }

    /**
     * Starts speech recognition. It marks the SRT dirty, stores recognitionLanguage 0 for
     * "cmn_hans_cn" (other codes leave it as it was), and shows a progress dialog. A worker thread
     * then prepares the audio and recognizes it into the subtitle path.
     */
    private void extractSubtitles(String languageCode, EngineType engineType) {
        subtitlesDirty = true;
        if (languageCode.equals("cmn_hans_cn")) {
            fileBean.setRecognitionLanguage(0);
            RecordingRepository.getInstance().save(fileBean);
        }
        progressDialog = CommonDialog.showProgressDialog(mActivity, getString(R.string.speech_title), PROGRESS_MAX);

        SubtitleRecognizer recognizer = new SubtitleRecognizer(mActivity, languageCode, engineType);
        new Thread(() -> {
            // AudioUtils.appendAudioTracks receives the video path, the headset audio path and the
            // audio path; recognition runs on the audio path only when it returns true.
            boolean success = AudioUtils.appendAudioTracks(fileBean.getFilePath(), fileBean.getHeadsetAudioPath(), fileBean.getAudioPath());
            if (success) {
                recognizer.setCallback(new SpeechCallback(this));
                recognizer.recognize(fileBean.getAudioPath(), fileBean.getSubtitlePath());
            } else {
                // On failure the toast is posted to the main thread and the progress dialog is
                // dismissed.
                fileNameText.post(() -> ToastUtil.showResourceShort(R.string.str_file_falute_tip));

                progressDialog.dismiss();
            }

        }).start();
    }

    /**
     * Shows loading and copies the original file to the gallery: through MediaStore from API 29,
     * otherwise with MediaUtils on a worker thread. Both paths hide loading and report success
     * when done.
     */
    private void saveToGallery(Activity activity, String filePath) {
        setLoadingVisible(true);
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            copyToMediaStore(activity, filePath);
            return;
        }
        new Thread(() -> {
            MediaUtils.copyToGalleryAndScan(activity, filePath);

            setLoadingVisible(false);
            showToast(R.string.save_success);

        }).start();

    }
}
