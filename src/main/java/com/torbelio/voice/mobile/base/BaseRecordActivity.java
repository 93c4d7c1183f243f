/*
 * Recording-screen base layered on AbsRecordActivity. When a finished recording file is reported,
 * it checks the record permission and imports the file through RecordingRepository with the
 * current microphone and headset state. It then renames and saves the resulting FileBean,
 * refreshes the thumbnail and opens the matching audio or video player. It also passes the file
 * path returned by a REQUEST_RECORD result on to the recorder, asks for confirmation before
 * leaving while recording, and keeps the device rotation and frame ratio used for each recording.
 * lastFilePath and outputPath connect onRecordFileReady to the delayed import and to the
 * permission callback.
 */
package com.torbelio.voice.mobile.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.mike.R;
import com.torbelio.voice.config.RecordMode;
import com.torbelio.voice.recording.MediaUtil;
import com.torbelio.voice.recording.PermissionUtil;
import com.torbelio.voice.recording.RecordFileUtils;
import com.solvifen.util.ResourceUtils;
import com.torbelio.voice.recording.PreferenceUtils;
import com.torbelio.voice.mobile.ui.ActAudioPlayer;
import com.torbelio.voice.mobile.ui.ActVideoPlayer;
import com.torbelio.voice.mobile.widget.dialogs.DialogUtils;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.util.VideoSettings;
import com.solvifen.device.RecordAudioManager;
import com.solvifen.recording.RecordingController;

public abstract class BaseRecordActivity extends AbsRecordActivity {

    public static final int REQUEST_RECORD = 3006;

    public static final int REQUEST_PLAYBACK = 3007;

    /**
     * File path returned by the REQUEST_RECORD screen. An empty value means no path was chosen and
     * keeps the timer off.
     */
    protected String basicText = "";

    protected abstract void setTimerRunning(boolean isRunning);

    /**
     * Stamped as the orientation of each imported FileBean.
     */
    protected int deviceRotation = 0;

    protected VideoSettings.FrameRatio frameSize = VideoSettings.FrameRatio.FRAME_16_9;

    /**
     * Starts empty, so the first non-empty path always passes the duplicate check below.
     */
    private String lastFilePath = "";

    public static final int REQUEST_PERMISSION = 30008;

    public static final int REQUEST_STORAGE = 30009;

    /**
     * The reported path without its extension, kept so the permission callback can repeat the
     * import with the same name.
     */
    private String outputPath;

    public VideoSettings.FrameRatio resumeRecording() {
        return frameSize;
    }

    protected void collectRecordSettings() {
    }

    @Override
    protected void onRecordFileReady(String path) {
        if (TextUtils.isEmpty(path))
            return;
        // A path reported twice in a row is ignored, so one file is not imported twice.
        if (lastFilePath.equals(path))
            return;
        lastFilePath = path;
        outputPath = RecordFileUtils.getFileNameWithoutExtension(path);
        // Without the record permission the import waits for onRequestPermissionsResult, which
        // resumes it with outputPath under the same request code 3008.
        if (!PermissionUtil.hasPermissions(mActivity, PermissionUtil.RECORD_PERMISSION))
            ActivityCompat.requestPermissions(mActivity, PermissionUtil.RECORD_PERMISSION, 3008);
        else
            onRecordPathChanged(outputPath);
        if (path.endsWith(".mp4")) {
            // Video covers are extracted off the UI thread at 270 by 480 and written to the cover
            // path built from the file path. If no frame can be read, no cover is written.
            new Thread(() -> {
                Bitmap mid = MediaUtil.createVideoThumbnail(path, 270, 480);
                if (mid != null) {
                    MediaUtil.saveBitmap(RecordFileUtils.buildCoverPath(path), mid);
                }
            }).start();
        }
    }

    @Override
    protected void onRecordPathChanged(String recordPath) {
        // The phone counts as open only when ParamterUtils reports it and RecordAudioManager has
        // no recording requested. These states are read now and captured by the delayed task, so
        // changes during the 500 ms wait are not seen.
        boolean phoneOpen = ParamterUtils.isPhoneOpen()
                && !RecordAudioManager.recordingRequested;
        boolean mikeOpen = RecordingController.mikeOpen;
        boolean secondMikeOpen = RecordingController.secondMikeOpen;
        boolean headsetOpen = RecordingController.headsetOpen;
        boolean secondHeadsetOpen = RecordingController.secondHeadsetOpen;
        // The inherited rootView is shown while the import runs and hidden again in the callback,
        // on the UI thread both times.
        runOnUiThread(() -> rootView.setVisibility(View.VISIBLE));
        // The task reads lastFilePath when it runs 500 ms later, not when it is posted, so a newer
        // path reported in between is the one imported.
        handler.postDelayed(() -> RecordingRepository.getInstance().importFile(
                lastFilePath, frameSize, phoneOpen, mikeOpen, secondMikeOpen, headsetOpen, secondHeadsetOpen, bean -> {
                    runOnUiThread(() -> rootView.setVisibility(View.GONE));
                    // A null bean means nothing was imported; the overlay is already hidden at
                    // this point.
                    if (bean == null)
                        return;
                    Intent it = new Intent();
                    // Video or audio is decided by the extension of lastFilePath, not by
                    // anything in the bean.
                    if (lastFilePath.endsWith(".mp4")) {
                        bean.setVideo(true);
                        it.setClass(mActivity, ActVideoPlayer.class);
                    } else {
                        bean.setVideo(false);
                        it.setClass(mActivity, ActAudioPlayer.class);
                    }
                    String audioExt;
                    // Any format other than MP3 or WAV falls back to ".aac".
                    switch (ParamterUtils.getAudioFormat()) {
                        case TYPE_MP3:
                            audioExt = ".mp3";
                            break;
                        case TYPE_WAV:
                            audioExt = ".wav";
                            break;
                        default:
                            audioExt = ".aac";
                            break;
                    }
                    bean.setOrientation(deviceRotation);
                    // rename returns the bean used from here on. Example: with TYPE_WAV,
                    // recordPath "rec_01" and an audio bean, the file becomes "rec_01.wav"; a
                    // video bean always gets ".mp4". An empty recordPath keeps the imported name.
                    if (!TextUtils.isEmpty(recordPath))
                        bean = RecordingRepository.getInstance().rename(
                                bean,
                                recordPath + (bean.isVideo() ? ".mp4" : audioExt));
                    RecordingRepository.getInstance().save(bean);
                    updateThumbnail(bean);
                    it.putExtra("key_obj", bean);
                    startActivityForResult(it, REQUEST_PLAYBACK);
                    // The two flags are cleared unless both are set, in which case they are left
                    // as they are.
                    if (!paused || !needsRestart) {
                        paused = false;
                        needsRestart = false;
                    }
                }), 500);
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Playback results stop here. Only other request codes that come back with RESULT_OK and
        // data reach the record branch.
        if (REQUEST_PLAYBACK == requestCode) {
        } else if (Activity.RESULT_OK == resultCode) {
            if (null != data) {
                if (REQUEST_RECORD == requestCode) {
                    String basic = data.getStringExtra("key_basic");
                    basicText = basic;
                    // A non-empty path turns the timer on and an empty one turns it off.
                    setTimerRunning(!TextUtils.isEmpty(basicText));
                    if (recorder != null)
                        recorder.setFilePath(basicText);
                }
            }
        }
    }

    @Override
    public void onBackCode() {
        if (isRecording()) {
            // The dialog is built once and then reused. Confirming it stops recording through
            // switchRecordState(false).
            if (null == tipDialog) {
                tipDialog = CommonDialog.showBottomDialog(
                        mActivity, ResourceUtils.getStringById(R.string.record_audio_peldetia_recording_sure_to_exit),
                        true, v -> {
                    switchRecordState(false);
                }, null, false);
            } else
                tipDialog.show();
        } else
            super.onBackCode();
    }

    @Override
    public void onDeviceModify(String name, boolean connected, int address) {
        super.onDeviceModify(name, connected, address);
        // An empty device name closes any open dialog and resets the three mode fields to VLOG,
        // INTERVIEW and RECORD.
        if (TextUtils.isEmpty(name)) {
            DialogUtils.dismissCurrent();
            vlogMode = RecordMode.VLOG;
            vlogButtonMode = RecordMode.INTERVIEW;
            recordModeButtonMode = RecordMode.RECORD;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DialogUtils.dismissCurrent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This runs for request code 3008 whatever grantResults holds.
        if (requestCode == 3008)
            onRecordPathChanged(outputPath);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts the chosen path back on the recorder when the screen returns, but not while a
        // recording is in progress.
        if (recorder != null && !TextUtils.isEmpty(basicText) && !isRecording())
            recorder.setFilePath(basicText);
    }

    protected void updateThumbnail(FileBean bean) {
        runOnUiThread(() -> {
            if (null != bean) {
                // Any bean shows and enables the thumbnail; a null bean hides and disables it.
                ApiUtils.setViewEnabled(thumbnailView, true);
                if (bean.isVideo()) {
                    Bitmap mid;
                    // A missing cover is generated and saved here, on the UI thread, unless no frame
                    // can be read.
                    if (!MediaFileUtils.isExistingFile(bean.getCoverPath())) {
                        mid = MediaUtil.createVideoThumbnail(bean.getFilePath(), 270, 480);
                        if (mid != null) {
                            MediaUtil.saveBitmap(bean.getCoverPath(), mid);
                        }
                    } else
                        mid = BitmapFactory.decodeFile(bean.getCoverPath());
                    // mid is null if neither a saved cover nor a video frame could be read, and
                    // that clears the image.
                    thumbnailView.setImageBitmap(mid);
                } else {
                    thumbnailView.setImageResource(R.mipmap.icon_audio_thumbnail);
                }
            } else
                ApiUtils.setViewEnabled(thumbnailView, false);
        });
    }

    public void setDeviceRotation(int address) {
        deviceRotation = address;
        // Forwarded to the camera view when there is one; the field is updated either way.
        if (cameraView != null)
            cameraView.setDeviceRotation(address);
    }

    protected void setFrameSize(VideoSettings.FrameRatio frameRatio) {
        // Only 1:1 and 4:3 are kept. Any other value, null included, becomes 16:9 before its code
        // is stored under "frame_size".
        if (VideoSettings.FrameRatio.FRAME_1_1 != frameRatio
                && VideoSettings.FrameRatio.FRAME_4_3 != frameRatio)
            frameRatio = VideoSettings.FrameRatio.FRAME_16_9;
        PreferenceUtils.putDefaultInt("frame_size", frameRatio.getCode());
        frameSize = frameRatio;
    }

}
