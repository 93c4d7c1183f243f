/*
 * Opens one recording passed in the launch intent, plays it through an AudioEditor (plus a
 * VideoView for video recordings), and lets the user change the mike, phone, headset and ans
 * levels before saving. onCreate sets up audio routing, then initView binds views and listeners,
 * then initData reads the FileBean, builds the AudioProcessor and AudioEditor and starts playback;
 * that order must hold because each step reads fields the one before sets. The playback position
 * is shared between the seek bar, the editor and the video view as a per-mille of durationMs.
 * Saving runs on a worker thread that mixes the phone and mike AAC stems into a cache file and
 * reports through handler messages. Those messages update the UI on the main thread, store the new
 * levels and return RESULT_EDITED.
 */
package com.torbelio.voice.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbelio.library.percent.PercentLayoutHelper.PercentLayoutInfo.PercentBase;
import com.torbelio.library.percent.PercentLayoutHelper.PercentLayoutInfo.PercentValue;
import com.torbelio.library.percent.PercentRelativeLayout;
import com.torbelio.library.utils.ScreenUtils;
import com.torbelio.library.utils.StatusBarUtils;
import com.torbelio.mike.R;
import com.torbelio.voice.adapter.ThumbnailAdapter;
import com.torbelio.voice.recording.AudioEditor;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.widget.ThumbnailView;
import com.solvifen.peldetia.audio.util.AudioUtils;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.peldetia.views.AudioWave;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.audiosink.AacSink;
import com.solvifen.audiosink.AudioSink;
import com.solvifen.codec.source.AacFileSource;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.c.player.impl.ReadCallback;
import com.solvifen.util.AudioRouteManager;
import com.solvifen.util.DateUtils;
import com.solvifen.util.LogUtils;
import com.solvifen.util.ToastUtil;
import com.solvifen.media.util.VideoSettings;
import com.solvifen.device.AudioFocusHelper.PlaybackControl;
import com.solvifen.swiss.audio.AudioProcessor;
import com.solvifen.swiss.listener.FlagListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class ActEdit extends BaseActivity implements View.OnClickListener, android.widget.SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    /**
     * Intent extra key under which launch puts the FileBean that initData reads back.
     */
    public static final String EXTRA_FILE = "intent_to_edit";
    /**
     * launch starts this screen with REQUEST_CODE_EDIT; RESULT_EDITED is set only after a
     * successful save, 800 ms before leaving.
     */
    public static final int REQUEST_CODE_EDIT = 1002;
    public static final int RESULT_EDITED = 1003;
    /**
     * True while the user drags playSeekBar, so editor progress callbacks do not move the thumb
     * under the finger.
     */
    boolean seeking = false;
    private View loadingView;
    private ThumbnailAdapter thumbAdapter;
    private String filePath = "";
    private ThumbnailView thumbnailView;
    /**
     * Video playback position in ms; saved on pause and on completion, and restored by
     * startPlayback and onResume.
     */
    private int playPositionMs = 0;
    /**
     * Last play seek bar value in per-mille (0 to 1000), used as the resume point for the editor
     * and for audio-only playback.
     */
    private int seekProgress = 0;
    private SeekBar mixProgressBar;
    private boolean playing = false;
    private static final int PROGRESS_INTERVAL_MS = 500;
    private ImageView playButton;
    private SeekBar playSeekBar;
    private RecyclerView thumbList;
    private View saveView;
    private View backView;
    private View playView;
    private AudioProcessor audioProcessor;
    private AudioWave audioView;
    private VideoView videoView;
    private View thumbnailLayout;
    /**
     * Thumbnail bitmaps filled by the background task in extractThumbnails and handed to the
     * adapter on the main thread after MSG_FRAMES_READY.
     */
    private List<Bitmap> frames = new ArrayList<>();
    private int frameCount;
    /**
     * Handler message codes; MSG_PROGRESS reposts itself every PROGRESS_INTERVAL_MS until removed,
     * while the others are sent once per event.
     */
    private final int MSG_PROGRESS = 0;
    private final int MSG_FRAMES_READY = 1;
    private final int MSG_SAVE_SUCCESS = 2;
    private final int MSG_SAVE_FAILED = 3;
    private final int MSG_MIX_PROGRESS = 4;
    private View exactLoadingView;
    FileBean fileBean;
    /**
     * Length in ms; set first from the FileBean, then replaced by the value AudioEditor.load
     * returns, and used as the divisor for the per-mille conversions.
     */
    private long durationMs;
    private SeekBar mikeSeekBar;
    private SeekBar phoneSeekBar;
    private SeekBar headsetSeekBar;
    private SeekBar ansSeekBar;
    private TextView mikeText;
    private TextView phoneText;
    private TextView headsetText;
    private TextView ansText;
    private TextView progressText;
    private TextView fileNameText;

    private AudioEditor audioEditor;
    private boolean dualInput = false;
    private AudioRouteManager headsetRouter;
    /**
     * Trim bounds in ms taken from the thumbnail borders; trimEndMs starts at the full duration.
     */
    private int trimStartMs;
    private int trimEndMs;
    /**
     * Created on the main thread, so the messages it handles and the runnables posted to it run
     * there; worker threads and editor callbacks use it to touch views.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    // A negative duration is filled from the video view before the ratio is taken.
                    if (durationMs < 0) {
                        durationMs = videoView.getDuration();
                    }
                    int position = videoView.getCurrentPosition();
                    // Example: position 30000 ms of 120000 ms gives 30000 * 1000 / 120000 = 250 on
                    // the 0 to 1000 bar; the long literal keeps the product from overflowing int.
                    playSeekBar.setProgress((int) (position * 1000L / durationMs));
                    progressText.setText(DateUtils.formatElapsedTime(position) + "/" + DateUtils.formatElapsedTime(durationMs));
                    // Reposting keeps the poll running until pausePlayback, completion or an error
                    // removes MSG_PROGRESS.
                    sendEmptyMessageDelayed(MSG_PROGRESS, PROGRESS_INTERVAL_MS);
                    break;
                case MSG_FRAMES_READY:
                    LogUtils.error(TAG, "handleMessage: " + frames.size());
                    if (frames != null && !frames.isEmpty()) {
                        thumbAdapter.setBitmaps(frames);
                    }
                    break;
                case MSG_SAVE_SUCCESS:
                    ToastUtil.showResourceShort(R.string.str_save_success);
                    loadingView.setVisibility(View.GONE);
                    // The levels last applied to the editor are copied into the bean before it is
                    // persisted, so the stored bean carries the new levels.
                    fileBean.setPhonePer(audioEditor.getPhonePer());
                    fileBean.setMikePer(audioEditor.getMikePer());
                    fileBean.setHeadsetPer(audioEditor.getHeadsetPer());
                    RecordingRepository.getInstance().save(fileBean);
                    setControlsEnabled(true);
                    // Resetting saveProgress to 0 reopens the double-tap handling in onTouch.
                    saveProgress = 0;
                    // Leaving is delayed by 800 ms after the toast, once the controls are enabled
                    // again.
                    postDelayed(() -> {
                        setResult(RESULT_EDITED);
                        onBackCode();
                    }, 800);
                    break;
                case MSG_SAVE_FAILED:
                    ToastUtil.showResourceShort(R.string.str_save_failed);
                    loadingView.setVisibility(View.GONE);
                    setControlsEnabled(true);
                    saveProgress = 0;
                    break;
                case MSG_MIX_PROGRESS:
                    // saveProgress is written by the save thread and only read here, on the main
                    // thread, to move the bar.
                    mixProgressBar.setProgress(saveProgress);
                    break;
            }
        }
    };

    /**
     * Picks an output route, starts the video view and its progress poll for video, moves the
     * editor to seekProgress and starts it, then requests audio focus.
     */
    private void startPlayback() {
        playing = true;
        // Route order: changeToBleHeadset when either hasHeadset flag is set, otherwise the wired
        // headset if one is plugged in, otherwise the speaker.
        if (hasHeadset[0] || hasHeadset[1]) {
            headsetRouter.changeToBleHeadset(mActivity);
        } else if (headsetRouter.isWiredHeadsetOn(mActivity)) {
            headsetRouter.changeToWiredHeadset(mActivity);
        } else {
            headsetRouter.changeToSpeaker(mActivity);
        }
        if (fileBean.isVideo() && videoView != null) {
            // A stored position of 0 skips the seek, so a fresh start plays from the beginning.
            if (playPositionMs > 0) {
                videoView.seekTo(playPositionMs);
            }
            // The video view is positioned and started here, audioEditor is started below, and
            // MSG_PROGRESS drives the seek bar from the video position.
            videoView.start();
            handler.sendEmptyMessage(MSG_PROGRESS);
        } else if (audioView != null) {
            if (audioEditor == null) {
                return;
            }
            // Audio-only playback puts the bar back at the saved per-mille value; the editor's
            // onProgress callback moves it on from there.
            playSeekBar.setProgress(seekProgress);
        }
        // Example: seekProgress 250 with durationMs 120000 seeks the editor to 30000 ms.
        if (audioEditor != null) {
            // seekProgress is the per-mille seek bar value; the editor seeks in milliseconds.
            audioEditor.seekTo((int) (seekProgress * durationMs / 1000));
            audioEditor.start();
        }
        // Both PlaybackControl callbacks are empty, so nothing here reacts to them.
        audioFocusManager.requestFocus(new PlaybackControl() {
            @Override
            public void pause() {

            }

            @Override
            public void start() {

            }
        });
    }

    /**
     * Stops both players and records where they stopped: the video position in playPositionMs and
     * the bar value in seekProgress, which startPlayback uses to resume.
     */
    private void pausePlayback() {
        audioFocusManager.abandonFocus();
        playing = false;
        if (audioEditor != null) {
            audioEditor.pause();
        }
        if (fileBean.isVideo() && videoView != null) {
            videoView.pause();
            playPositionMs = videoView.getCurrentPosition();
            // Removing MSG_PROGRESS ends the self-reposting poll.
            handler.removeMessages(MSG_PROGRESS);
        }
        seekProgress = playSeekBar.getProgress();

    }

    /**
     * Runs when a border drag ends: pauses, seeks to trimStartMs and starts again. For video only
     * the video view is moved; otherwise the editor is.
     */
    private void resumeAtTrimStart() {
        if (fileBean.isVideo() && videoView != null) {
            videoView.pause();
            videoView.seekTo(trimStartMs);
            videoView.start();
        } else if (audioEditor != null) {
            audioEditor.pause();
            audioEditor.seekTo(trimStartMs);
            audioEditor.start();
        }
    }

    /**
     * Maps the thumbnail borders to times as fractions of the thumbnail layout width. Example: a
     * fraction of 0.25 on a 120000 ms recording gives trimStartMs 30000.
     */
    private void updateTrimInterval() {
        float leftPercent = thumbnailView.getLeftInterval() / thumbnailLayout.getWidth();
        trimStartMs = (int) (durationMs * leftPercent);

        float rightPercent = thumbnailView.getRightInterval() / thumbnailLayout.getWidth();
        trimEndMs = (int) (durationMs * rightPercent);
    }

    /**
     * Samples 15 frames per minute of recording on a background task. Example: 120000 ms gives
     * 120000 * 15 / 1000 / 60 = 30 frames 4000 ms apart; anything under 4000 ms rounds to 0 and
     * falls back to 15 frames spread over the whole length, so 2000 ms gives an interval of 133
     * ms.
     */
    @SuppressLint("StaticFieldLeak")
    private void extractThumbnails() {
        frameCount = (int) ((durationMs * 15 / 1000) / 60);
        if (frameCount == 0) {
            frameCount = 15;
        }
        final int interval = (int) (durationMs / frameCount);

        new AsyncTask<Void, Void, Boolean>() {

            // SneakyThrows lets checked exceptions from the retriever leave doInBackground without
            // a catch.
            @SneakyThrows
            @Override
            protected Boolean doInBackground(Void... voids) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(mActivity, Uri.parse(fileBean.getFilePath()));
                // frames is cleared and refilled on the worker thread; the main thread reads it
                // only after MSG_FRAMES_READY arrives.
                frames.clear();
                Message msg = new Message();
                for (int i = 0; i < frameCount; i++) {
                    // Frame times are in microseconds, hence the * 1000L on the ms offset;
                    // OPTION_CLOSEST_SYNC takes the nearest sync frame, so frames need not land
                    // exactly on the interval.
                    Bitmap frame = retriever.getFrameAtTime(i * interval * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    frames.add(frame);
                }
                msg.what = MSG_FRAMES_READY;
                handler.sendMessage(msg);
                retriever.release();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
            }

        }.execute();
    }

    /**
     * Switches between start and pause based on the current playing flag, then refreshes the icon
     * from the flag the called method left.
     */
    private void togglePlayback() {
        if (!playing) {
            startPlayback();
        } else {
            pausePlayback();
        }
        updatePlayIcon(playing);
    }

    /**
     * Sets playing and posts the icon change to the handler, so it can be called from any thread.
     */
    private void updatePlayIcon(boolean isPlay) {
        playing = isPlay;
        handler.post(() -> playButton.setImageResource(playing ? R.mipmap.icon_pause : R.mipmap.icon_play));
    }

    /**
     * Checked by the save loop to stop mixing early; reset to false at the start of each save.
     */
    private boolean cancelled = false;

    /**
     * Disables the controls, pauses playback and shows the loading view, then mixes on a new
     * thread. Results come back through MSG_MIX_PROGRESS, MSG_SAVE_SUCCESS and MSG_SAVE_FAILED,
     * and setControlsEnabled(false) also detaches the play view's touch listener until a result
     * restores it.
     */
    private void saveAudio() {
        setControlsEnabled(false);
        pausePlayback();
        updatePlayIcon(playing);
        cancelled = false;
        saveProgress = 0;
        loadingView.setVisibility(View.VISIBLE);
        new Thread(() -> {
            AacFileSource srcSpeaker = new AacFileSource();
            AacFileSource srcMike = new AacFileSource();
            // Each stem is opened separately; a stem that fails to open is set to null and left
            // out, and the save fails at once only when neither opens.
            boolean speakerOpened = srcSpeaker.open(fileBean.getPhoneAudioPath());
            boolean mikeOpened = srcMike.open(fileBean.getMikeAudioPath());
            if (!speakerOpened) {
                srcSpeaker = null;
                if (!mikeOpened) {
                    handler.sendEmptyMessage(MSG_SAVE_FAILED);
                    return;
                }
            }
            if (!mikeOpened) {
                srcMike = null;
            }
            try {

                // Both fixed cache names are deleted first, so a save does not start from a
                // previous save's files.
                String cacheAacPath = StoragePaths.audioCacheDir + "tmp.aac";
                String cacheMp4Path = StoragePaths.videoCacheDir + "tmp.mp4";
                MediaFileUtils.deleteFileQuietly(cacheAacPath);
                MediaFileUtils.deleteFileQuietly(cacheMp4Path);
                audioWriter = new AacSink(cacheAacPath);

                long totalLength = 0;
                long currentLength = 0;
                // The sink is prepared for 2 channels at 48000 Hz; totalLength below counts 4
                // bytes for each 48000 Hz frame.
                audioWriter.prepare(mActivity, 2, 48000);

                // An ended stem is left out of the mix; the loop ends when both have ended.
                boolean[] stemEnded = {srcSpeaker == null, srcMike == null};
                // Example: a 10000 ms stem gives 10000 * 48000 * 4 / 1000 = 1920000 bytes.
                if (srcSpeaker != null) {
                    srcSpeaker.seek(0);
                    // totalLength is the PCM size of the longer stem's mix, so progress is
                    // measured against the longest source.
                    totalLength = srcSpeaker.getDuration() * 48000 * 4 / 1000;
                    // The end listener sets this stem's flag; an ended stem is then passed to
                    // mixNext as null.
                    srcSpeaker.setListener(() -> stemEnded[0] = true);
                }

                if (srcMike != null) {
                    srcMike.seek(0);
                    totalLength = Math.max(totalLength, srcMike.getDuration() * 48000 * 4 / 1000);
                    srcMike.setListener(() -> stemEnded[1] = true);
                }
                // A total of 0 or less means no opened stem gave a positive length, and the save
                // fails without mixing.
                if (totalLength > 0) {
                    while (currentLength < totalLength && !cancelled && !(stemEnded[0] && stemEnded[1])) {
                        // The next decoded frames of both stems, mixed at the editor's levels.
                        byte[] buffer = audioEditor.mixNext(stemEnded[0] ? null : srcSpeaker, stemEnded[1] ? null : srcMike);
                        // A negative write count is turned into an IOException, so the catch below
                        // stops the writer and reports failure.
                        int len = audioWriter.write(buffer);
                        if (len < 0) {
                            throw new java.io.IOException("encoder closed");
                        }
                        currentLength += len;
                        // For video the mix is only the first half; muxing follows
                        if (fileBean.isVideo()) {
                            // Example: 2048 of 4096 PCM bytes gives 25 for a video and 50 for
                            // audio alone.
                            saveProgress = (int) (currentLength * 100 / totalLength / 2);
                        } else {
                            saveProgress = (int) (currentLength * 100 / totalLength);
                        }
                        handler.sendEmptyMessage(MSG_MIX_PROGRESS);
                    }
                    // The sink is stopped before its file is used for muxing or moved over the
                    // original.
                    audioWriter.stop();
                    if (fileBean.isVideo()) {
                        // For video the mixed AAC and the recording's file are muxed into the mp4
                        // cache path; no message is sent here, and the callback is given
                        // cacheMp4Path.
                        AudioUtils.muxMediaFiles(fileBean.getFilePath(), audioWriter.getFilePath(), cacheMp4Path, new ConvertCallback(this, cacheMp4Path));
                    } else {
                        // For audio-only recordings the mixed AAC replaces the original file, then
                        // success is reported.
                        MediaFileUtils.replaceFile(cacheAacPath, fileBean.getFilePath());
                        handler.sendEmptyMessage(MSG_SAVE_SUCCESS);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_SAVE_FAILED);
                }
            } catch (Exception e) {
                // An exception from mixing, writing, muxing setup or replacing the file stops the
                // writer and reports failure on the main thread.
                stopWriterQuietly();
                handler.sendEmptyMessage(MSG_SAVE_FAILED);
                e.printStackTrace();
            }


        }).start();
    }

    /**
     * The current save's output sink; kept as a field so stopWriterQuietly can stop it after an
     * exception.
     */
    AudioSink audioWriter;

    /**
     * Stops the sink and swallows any error, so the failure message after it is still sent.
     */
    private void stopWriterQuietly() {
        try {
            if (audioWriter != null) {
                audioWriter.stop();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Set by onPause when playback was running, so onResume restarts it.
     */
    private boolean resumeOnReturn = false;

    /**
     * Turns the editing controls on or off together around a save; the play view's touch listener
     * is detached rather than disabled, which also stops double taps.
     */
    private void setControlsEnabled(boolean enabled) {
        saveView.setEnabled(enabled);
        ansSeekBar.setEnabled(enabled);
        headsetSeekBar.setEnabled(enabled);
        mikeSeekBar.setEnabled(enabled);
        phoneSeekBar.setEnabled(enabled);
        playSeekBar.setEnabled(enabled);
        playButton.setEnabled(enabled);
        backView.setEnabled(enabled);
        playView.setOnTouchListener(enabled ? this : null);
    }

    /**
     * Mix progress in percent, written by the save thread; onTouch handles taps only while it is
     * 0.
     */
    int saveProgress = 0;

    @Override
    public void initData() {
        // A missing bean shows an error toast and leaves the screen.
        fileBean = getIntent().getParcelableExtra(EXTRA_FILE);
        if (fileBean != null) {
            // durationMs and trimEndMs start from the bean's duration; durationMs is replaced
            // later by the editor's load result.
            trimEndMs = (int) (durationMs = fileBean.getDuration());
            if (fileBean.isVideo()) {
                thumbList = (RecyclerView) ApiUtils.findViewInActivity(mActivity, R.id.thumb_list);
                thumbAdapter = new ThumbnailAdapter(mActivity);
                thumbList.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
                thumbList.setAdapter(thumbAdapter);
            }
            // Initial levels come from the bean; this relies on initView having bound these views.
            mikeSeekBar.setProgress(fileBean.getMikePer());
            phoneSeekBar.setProgress(fileBean.getPhonePer());
            headsetSeekBar.setProgress(fileBean.getHeadsetPer());

            mikeText.setText(String.valueOf(fileBean.getMikePer()));
            phoneText.setText(String.valueOf(fileBean.getPhonePer()));
            headsetText.setText(String.valueOf(fileBean.getHeadsetPer()));

            fileNameText.setText(fileBean.getName());
            ApiUtils.findViewInActivity(mActivity, R.id.pll_phone).setVisibility(fileBean.isPhoneOpen() ? View.VISIBLE : View.GONE);
            ApiUtils.findViewInActivity(mActivity, R.id.pll_mike).setVisibility(fileBean.isMikeOpen() ? View.VISIBLE : View.GONE);
            ApiUtils.findViewInActivity(mActivity, R.id.pll_headset).setVisibility(fileBean.isHeadsetOpen() ? View.VISIBLE : View.GONE);

            dualInput = fileBean.isPhoneOpen() && (fileBean.isMikeOpen() || fileBean.isHeadsetOpen());
            progressText.setText(DateUtils.formatElapsedTime(playPositionMs) + "/" + DateUtils.formatElapsedTime(durationMs));
            filePath = fileBean.getFilePath();
            if (fileBean.isVideo()) {
                // The audio tracks are appended on a worker thread while the loading view shows;
                // the video view gets its path only after that succeeds.
                new Thread(() -> {
                    if (AudioUtils.appendAudioTracks(fileBean.getFilePath(), fileBean.getFilePath(), fileBean.getAudioPath())) {
                        // The posted runnable runs on the main thread after initData returns, by
                        // which time videoView has been assigned below.
                        handler.post(() -> {
                            videoView.setVideoPath(fileBean.getFilePath());
                            videoView.seekTo(1);
                            exactLoadingView.setVisibility(View.GONE);
                        });
                    } else {
                        handler.post(() -> {
                            ToastUtil.showResourceShort(R.string.str_file_falute_tip);
                            onBackCode();
                        });

                    }
                }).start();
                exactLoadingView.setVisibility(View.VISIBLE);
                videoView = (VideoView) ApiUtils.findViewInActivity(mActivity, R.id.video_view);
                videoView.setVisibility(View.VISIBLE);
                applyFrameLayout(playView, fileBean.getFrameType());
                // On completion the path is set again and the position, bar and time text go back
                // to zero, so the next start plays from the beginning.
                videoView.setOnCompletionListener(mp -> {
                    audioFocusManager.abandonFocus();
                    videoView.setVideoPath(fileBean.getFilePath());
                    handler.removeMessages(MSG_PROGRESS);
                    updatePlayIcon(false);
                    playPositionMs = 0;
                    handler.post(() -> {
                        playSeekBar.setProgress(0);
                        progressText.setText(DateUtils.formatElapsedTime(playPositionMs) + "/" + DateUtils.formatElapsedTime(fileBean.getDuration()));
                    });
                });
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                videoView.setOnErrorListener((mp, what, extra) -> {
                    audioFocusManager.abandonFocus();
                    ToastUtil.showResourceShort(R.string.str_file_falute_tip);
                    updatePlayIcon(false);
                    handler.removeMessages(MSG_PROGRESS);
                    onBackCode();
                    return true;
                });
            } else {
                audioView = (AudioWave) ApiUtils.findViewInActivity(mActivity, R.id.audio_view);
                audioView.setVisibility(View.VISIBLE);
            }
            // The processor is initialized before it is given to the editor, whose load of
            // filePath returns the value kept in durationMs.
            audioProcessor = new AudioProcessor();
            audioProcessor.initialize();
            audioEditor = new AudioEditor(fileBean, audioView, audioProcessor);
            durationMs = audioEditor.load(filePath);
            // ans starts at 0 to match the ans bar set in initView, while the other levels come
            // from the bean.
            audioEditor.setAnsLevel(0);
            audioEditor.setPhonePer(fileBean.getPhonePer());
            audioEditor.setMikePer(fileBean.getMikePer());
            audioEditor.setHeadsetPer(fileBean.getHeadsetPer());
            audioEditor.setReadCallback(new ReadCallback() {
                @Override
                public void onFinish() {
                    audioFocusManager.abandonFocus();
                    updatePlayIcon(false);
                    seekProgress = 0;
                    if (audioView != null) {
                        handler.post(() -> {
                            playSeekBar.setProgress(0);
                            progressText.setText(DateUtils.formatElapsedTime(seekProgress) + "/" + DateUtils.formatElapsedTime(fileBean.getDuration()));
                        });
                    }
                }

                @Override
                public void onProgress(long progress) {
                    if (audioView != null) {
                        handler.post(() -> {
                            int temp = (int) (progress * 1000 / durationMs);
                            if (!seeking) {
                                playSeekBar.setProgress(temp);
                            }
                            progressText.setText(DateUtils.formatElapsedTime(progress) + "/" + DateUtils.formatElapsedTime(durationMs));
                        });
                    }
                }
            });
            // Playback starts as soon as the screen is set up.
            startPlayback();
            updatePlayIcon(playing);
        } else {
            ToastUtil.showResourceShort(R.string.str_file_falute_tip);
            onBackCode();
        }
    }

    /**
     * Binds views and listeners; it must run before initData, which writes to the seek bars and
     * text views found here.
     */
    @Override
    public void initView() {
        fileNameText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_file_name);
        playView = ApiUtils.findViewInActivity(mActivity, R.id.play_view);
        playView.setOnTouchListener(this);
        thumbnailLayout = ApiUtils.findViewInActivity(mActivity, R.id.rl_thumbnail);
        thumbnailView = (ThumbnailView) ApiUtils.findViewInActivity(mActivity, R.id.thumbnailView);
        loadingView = ApiUtils.findViewInActivity(mActivity, R.id.loading_layout);
        mixProgressBar = (SeekBar) ApiUtils.findViewInActivity(mActivity, R.id.mix_progress);
        exactLoadingView = ApiUtils.findViewInActivity(mActivity, R.id.exactor_loading);
        playButton = (ImageView) ApiUtils.findViewInActivity(mActivity, R.id.iv_play);
        playSeekBar = (SeekBar) ApiUtils.findViewInActivity(mActivity, R.id.sb_play);
        // The play bar runs 0 to 1000, so its value is a per-mille of durationMs.
        playSeekBar.setMax(1000);
        progressText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_progress);
        playButton.setOnClickListener(this);
        backView = ApiUtils.findViewInActivity(mActivity, R.id.fl_back);
        backView.setOnClickListener(this);
        saveView = ApiUtils.findViewInActivity(mActivity, R.id.fl_save);
        saveView.setVisibility(View.VISIBLE);
        saveView.setOnClickListener(this);
        playSeekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                // Seeking happens only when the drag ends; during the drag, seeking blocks editor
                // progress updates.
                seeking = false;
                seekTo(seekBar.getProgress());
            }
        });
        // Border moves recompute the trim times; the end of a scroll restarts playback at the new
        // start.
        thumbnailView.setOnScrollBorderListener(new ThumbnailView.OnScrollBorderListener() {
            @Override
            public void onBorderChanged(float l, float r) {
                updateTrimInterval();
            }

            @Override
            public void onScrollEnd() {
                resumeAtTrimStart();
            }
        });
        mikeSeekBar = (SeekBar) ApiUtils.findViewInActivity(mActivity, R.id.sb_mike);
        phoneSeekBar = (SeekBar) ApiUtils.findViewInActivity(mActivity, R.id.sb_phone);
        headsetSeekBar = (SeekBar) ApiUtils.findViewInActivity(mActivity, R.id.sb_headset);
        ansSeekBar = (SeekBar) ApiUtils.findViewInActivity(mActivity, R.id.sb_ans);
        mikeText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_mike);
        phoneText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_phone);
        headsetText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_headset);
        ansText = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_ans);
        ansSeekBar.setProgress(0);
        // The four level bars share this activity's listener: labels follow each change, but the
        // editor gets the value only when the drag ends.
        mikeSeekBar.setOnSeekBarChangeListener(this);
        phoneSeekBar.setOnSeekBarChangeListener(this);
        headsetSeekBar.setOnSeekBarChangeListener(this);
        ansSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Moves both players to a per-mille position. The video branch reads playSeekBar rather than
     * the argument and uses the video view's own duration; the editor uses progress and
     * durationMs. Example: progress 500 with durationMs 90000 seeks the editor to 45000 ms.
     */
    public void seekTo(int progress) {
        if (fileBean.isVideo() && videoView != null) {
            playPositionMs = (int) ((long) videoView.getDuration() * playSeekBar.getProgress() / 1000);
            videoView.seekTo(playPositionMs);
            if (!playing) {
                videoView.pause();
            }
        }
        seekProgress = progress;
        if (audioEditor != null) {
            audioEditor.seekTo((int) (progress * durationMs / 1000));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_back:
                onBackCode();
                break;
            case R.id.fl_save:
                saveAudio();
                break;
            case R.id.iv_play:
                togglePlayback();
                break;
        }
    }

    /**
     * headsetRouter is created and its receiver registered before initView and initData, because
     * initData starts playback, which picks an output route through it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_edit);
        headsetRouter = new AudioRouteManager();
        headsetRouter.registerHeadsetReceiver(mActivity);
        initView();
        initData();
        StatusBarUtils.setStatusBarDarkMode(mActivity, false);
        // Later headset changes re-route: enabled goes to changeToBleHeadset, otherwise the wired
        // headset if plugged in, else the speaker.
        setOnJackStatusListener(new FlagListener() {
            @Override
            public void onEnabledChanged(boolean enabled, int type) {
                if (enabled) {
                    headsetRouter.changeToBleHeadset(mActivity);
                } else if (headsetRouter.isWiredHeadsetOn(mActivity)) {
                    headsetRouter.changeToWiredHeadset(mActivity);
                } else {
                    headsetRouter.changeToSpeaker(mActivity);
                }
            }

            @Override
            public void onMuteChanged(boolean enabled, int type) {

            }
        });
    }

    /**
     * When finishing, the editor and processor are released, the jack listener is cleared, routing
     * goes back to normal, the headset receiver is unregistered and audio focus is dropped,
     * undoing what onCreate and initData set up.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A non-finishing pause stops playback, and onResume starts it again.
        if (playing) {
            resumeOnReturn = true;
            pausePlayback();
            updatePlayIcon(playing);
        }
        if (isFinishing()) {
            if (audioEditor != null) {
                audioEditor.release();
            }
            if (audioProcessor != null) {
                audioProcessor.release();
            }
            setOnJackStatusListener(null);
            headsetRouter.changeToNormal(mActivity);
            headsetRouter.unregisterHeadsetReceiver(mActivity);
            audioFocusManager.abandonFocus();
        }
    }

    /**
     * Updates only the label beside each level bar during a drag; ans values turn into text
     * through ansLabelResId.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        int viewId = seekBar.getId();
        switch (viewId) {
            case R.id.sb_mike:
                mikeText.setText(String.valueOf(i));
                break;
            case R.id.sb_phone:
                phoneText.setText(String.valueOf(i));
                break;
            case R.id.sb_headset:
                headsetText.setText(String.valueOf(i));
                break;
            case R.id.sb_ans:
                ansText.setText(ansLabelResId(i));
                break;
        }
    }

    /**
     * The video view is resumed and moved to the stored position, with 0 raised to 1 ms, before
     * playback restarts if onPause had stopped it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
            if (playPositionMs <= 1) {
                playPositionMs = 1;
            }
            videoView.seekTo(playPositionMs);
        }
        if (resumeOnReturn) {
            resumeOnReturn = false;
            startPlayback();
            updatePlayIcon(playing);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Applies the released bar's value to the editor; MSG_SAVE_SUCCESS later copies these editor
     * values into the bean.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        int viewId = seekBar.getId();
        switch (viewId) {
            case R.id.sb_mike:
                if (audioEditor != null) {
                    audioEditor.setMikePer(progress);
                }
                break;
            case R.id.sb_phone:
                if (audioEditor != null) {
                    audioEditor.setPhonePer(progress);
                }
                break;
            case R.id.sb_headset:
                if (audioEditor != null) {
                    audioEditor.setHeadsetPer(progress);
                }
                break;
            case R.id.sb_ans:
                if (audioEditor != null) {
                    audioEditor.setAnsLevel(progress);
                }
                break;
        }
    }


    /**
     * Acts only on release or cancel, and only while saveProgress is 0; each event is consumed by
     * returning true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            if (saveProgress == 0) {
                int viewId = v.getId();
                if (viewId == R.id.play_view) {
                    // A second tap within 800 ms toggles playback
                    long now = System.currentTimeMillis();
                    if (now - lastTapTime < 800) {
                        togglePlayback();
                        // Clearing lastTapTime makes a third quick tap start a new pair instead of
                        // toggling again.
                        lastTapTime = 0;
                    } else {
                        lastTapTime = now;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Time of the last unpaired tap on the play view; 0 after a toggle.
     */
    private long lastTapTime = 0;

    /**
     * Sizes the play view for the recording's frame ratio code, with fixed pixels from the display
     * width and percent values; a ratio without a case here leaves the layout params as they were.
     * Example: on a 1080 px wide display the wide case sets 1080 x 607, the 4:3 case 1080 x 1440
     * and the vertical case 1080 x 1920.
     */
    public VideoSettings.FrameRatio applyFrameLayout(View view, int type) {
        VideoSettings.FrameRatio ratio = VideoSettings.FrameRatio.fromCode(type);
        switch (ratio) {
            case FRAME_WIDE:
                PercentRelativeLayout.LayoutParams wideParams = (PercentRelativeLayout.LayoutParams) view.getLayoutParams();
                int width = ScreenUtils.getDefaultDisplay((Context) mActivity).getWidth();
                wideParams.width = width;
                wideParams.height = width * 540 / 960;//获取宽度16分之9的高度
                wideParams.getPercentInfo().heightPercent = new PercentValue(0.562F, PercentBase.BASE_SCREEN_WIDTH);
                wideParams.getPercentInfo().topMarginPercent = new PercentValue(0.28F, PercentBase.BASE_SCREEN_WIDTH);
                view.setLayoutParams(wideParams);
                break;
            // Both square codes share one layout, with width and height equal to the display
            // width.
            case FRAME_SQUARE:
            case FRAME_1_1:
                PercentRelativeLayout.LayoutParams squareParams = (PercentRelativeLayout.LayoutParams) view.getLayoutParams();
                squareParams.width = ScreenUtils.getDefaultDisplay((Context) mActivity).getWidth();
                squareParams.height = ScreenUtils.getDefaultDisplay((Context) mActivity).getWidth();
                squareParams.getPercentInfo().heightPercent = new PercentValue(1.0F, PercentBase.BASE_SCREEN_WIDTH);
                squareParams.getPercentInfo().topMarginPercent = new PercentValue(0.171F, PercentBase.BASE_SCREEN_WIDTH);
                view.setLayoutParams(squareParams);
                break;
            case FRAME_4_3:
                PercentRelativeLayout.LayoutParams params4_3 = (PercentRelativeLayout.LayoutParams) view.getLayoutParams();
                params4_3.width = ScreenUtils.getDefaultDisplay((Context) mActivity).getWidth();
                params4_3.height = ScreenUtils.getDefaultDisplay((Context) mActivity).getWidth() * 4 / 3;
                params4_3.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params4_3.getPercentInfo().heightPercent = new PercentValue(1.0986667F, PercentBase.BASE_SCREEN_WIDTH);
                params4_3.getPercentInfo().widthPercent = new PercentValue(0.824F, PercentBase.BASE_SCREEN_WIDTH);
                params4_3.getPercentInfo().topMarginPercent = new PercentValue(0.171F, PercentBase.BASE_SCREEN_WIDTH);
                view.setLayoutParams(params4_3);
                break;
            case FRAME_VERTICAL:
            case FRAME_16_9:
                PercentRelativeLayout.LayoutParams params2 = (PercentRelativeLayout.LayoutParams) view.getLayoutParams();
                params2.width = ScreenUtils.getDefaultDisplay((Context) mActivity).getWidth();
                params2.height = ScreenUtils.getDefaultDisplay((Context) mActivity).getWidth() * 1280 / 720;
                params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params2.getPercentInfo().widthPercent = new PercentValue(0.467F, PercentBase.BASE_SCREEN_WIDTH);
                params2.getPercentInfo().heightPercent = new PercentValue(0.83022225F, PercentBase.BASE_SCREEN_WIDTH);
                params2.getPercentInfo().topMarginPercent = new PercentValue(0.171F, PercentBase.BASE_SCREEN_WIDTH);
                view.setLayoutParams(params2);
                break;
        }
        return ratio;
    }

    /**
     * Opens the editor for bean with REQUEST_CODE_EDIT, so the caller's onActivityResult sees
     * RESULT_EDITED after a successful save.
     */
    public static void launch(Activity activity, FileBean bean) {
        Intent i = new Intent(activity, ActEdit.class);
        i.putExtra(EXTRA_FILE, bean);
        activity.startActivityForResult(i, REQUEST_CODE_EDIT);
    }

    /**
     * 0, 1 and 2 give the close, low and middle strings; any other value, negatives included,
     * gives high.
     */
    private int ansLabelResId(int progress) {
        if (progress == 0) return R.string.str_ans_close;
        if (progress == 1) return R.string.str_ans_low;
        if (progress == 2) return R.string.str_ans_middle;
        return R.string.str_ans_high;
    }


    @Override
    public void onBatteryValue(int current, int max) {

    }
}
