/*
 * Records the PCM stream from RecordingController into an audio file sink (MP3, WAV or AAC, as the
 * preference selects), and drives the level meters and the countdown view. Both start and prepare
 * go through beginRecording, which first obtains a sink and then registers a data callback. Only
 * start also tells the controller to record and syncs the start time with the Swiss device
 * manager. Incoming buffers are written while holding the instance lock and counted into
 * bytesWritten, which becomes the record time. Stopping resets that count, closes the sink and
 * resets the countdown.
 */
package com.solvifen.device;

import android.app.Activity;
import android.os.SystemClock;

import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.record.R;
import com.torbelio.record.RecordManager;
import com.solvifen.peldetia.views.AudioCountDown;
import com.solvifen.peldetia.views.SoundDanceView;
import com.solvifen.peldetia.views.WaveFormSink;
import com.solvifen.audiosink.AacSink;
import com.solvifen.audiosink.AudioSink;
import com.solvifen.audiosink.Mp3Sink;
import com.solvifen.audiosink.WavSink;
import com.solvifen.util.PrefsUtil;
import com.solvifen.util.ToastUtil;
import com.solvifen.recording.BaseRecorder;
import com.solvifen.recording.RecordingController;
import com.solvifen.AppConstants.AudioFormat;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.listener.RecordParams;

import java.io.IOException;

public class RecordAudioManager extends AbsRecorderManager {
    private String logTag = RecordAudioManager.class.getSimpleName();

    /**
     * Static. prepareEncoder sets it to true on the prepare path and to false on the start path.
     */
    public static boolean recordingRequested = false;

    private AudioSink audioEncoder;

    private SoundDanceView leftWave;
    private SoundDanceView rightWave;

    private AudioCountDown countDown;

    /**
     * Running total of PCM bytes given to the sink. prepare can seed it from the service so the
     * shown time carries on.
     */
    private long bytesWritten = 0;

    /**
     * The flag is inverted for the sink. From start (true), a new sink is built and the controller
     * is started. From prepare (false), the device manager's current file is reused when present
     * and the controller is not started.
     */
    private boolean beginRecording(boolean device) {
        if (!prepareEncoder(!device)) {
            return false;
        }
        startCapture(device);
        return true;
    }

    /**
     * Synchronized on the same lock as onData, so no buffer can be written while the sink is
     * stopped and cleared. The finally block clears audioEncoder even if stop throws.
     */
    private synchronized void releaseEncoder() {
        if (audioEncoder == null) {
            return;
        }
        try {
            onFileClosed(audioEncoder.getFileName(), audioEncoder.getBytesWritten());
            audioEncoder.stop();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            audioEncoder = null;
        }
    }

    private int bufferSize = 4096;

    @Override
    public void cancel() {
        stopRecording();
    }

    @Override
    public void syncClock() {
        // Uses milliseconds since boot, stored in the shared BaseRecorder field and pushed to the
        // Swiss device manager.
        BaseRecorder.audioStartTime = SystemClock.elapsedRealtime();
        SwissDeviceManager.getInstance().syncStartTime(BaseRecorder.audioStartTime);
    }

    @Override
    public void stopRecording() {
        // The base class clears the recording flag first, so onData returns early before the sink
        // is released.
        super.stopRecording();
        releaseEncoder();
        bytesWritten = 0;
        // The stop can come from the recorder's thread (onEnd): the view is reset on the UI thread.
        if (countDown != null) {
            activity.runOnUiThread(countDown::reset);
        }
    }

    @Override
    public String getOutputPath() {
        // Refreshes the cached path while a sink is live. After release, it returns the last path
        // cached.
        if (audioEncoder != null) {
            outputPath = audioEncoder.getFilePath();
        }
        return outputPath;
    }

    private boolean prepareEncoder(boolean direct) {
        // Set before any step that can fail, so it holds even when preparing fails.
        recordingRequested = direct;
        try {
            // An existing sink is kept, so calling this again does not open a new file.
            if (audioEncoder == null) {
                if (direct) {
                    audioEncoder = DeviceManager.getInstance().getCurrentFile();
                }
                if (audioEncoder == null) {
                    // Read from the "key_audio_format" preference, with AAC as the default. Any
                    // format other than MP3 or WAV ends up as AAC.
                    AudioFormat format = AudioFormat.fromCode(
                            PrefsUtil.getInt("key_audio_format", AudioFormat.TYPE_AAC.getCode()));
                    if (format == AudioFormat.TYPE_MP3) {
                        audioEncoder = new Mp3Sink();
                    } else if (format == AudioFormat.TYPE_WAV) {
                        audioEncoder = new WavSink();
                    } else {
                        audioEncoder = new AacSink(null);
                    }
                    // Two channels at 48000 Hz, the layout that updateRecordTime assumes.
                    audioEncoder.prepare(RecordManager.getContext(), 2, 48000);
                    onFileClosed(audioEncoder.getFileName(), 0);
                }
                outputPath = audioEncoder.getFilePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            audioEncoder = null;
        }
        boolean succeed = audioEncoder != null;
        if (!succeed) {
            ToastUtil.showResourceShort(R.string.str_file_init_fail_tip);
        }
        return succeed;
    }

    protected void startCapture(boolean direct) {
        super.markRecording();
        RecordingController.getInstance().setDataCallback(new RecordingController.DataCallback() {
            @Override
            public void onData(byte[] buffer, long bufferSize,
                               byte[] dataSrc, long dataSrcSize,
                               boolean swaped) {
                try {
                    synchronized (RecordAudioManager.this) {
                        if (!AbsRecorderManager.recording) {
                            return;
                        }
                        if (audioEncoder == null) {
                            return;
                        }
                        // When the source is not direct, buffers are dropped until DeviceManager
                        // reports a non-empty device name.
                        if (!RecordingController.getInstance().isSourceDirect()) {
                            if ("".equals(DeviceManager.getInstance().getDeviceName())) {
                                return;
                            }
                        }
                        if (buffer == null || buffer.length <= 0) {
                            return;
                        }
                        audioEncoder.write(buffer);

                        // For example, 47 buffers of 4096 bytes make 192512 bytes, which
                        // updateRecordTime turns into 1002 ms.
                        bytesWritten += buffer.length;

                        updateRecordTime(bytesWritten);
                    }
                } catch (Exception e) {
                    // Any failure while writing ends the whole recording and releases the sink.
                    e.printStackTrace();
                    stopRecording();
                }
            }

            @Override
            public void onEnd() {
                stopRecording();
            }

            @Override
            public void onLevel(int levelLeft, int levelRight) {
                // Level callbacks are posted to the UI thread before the wave views are updated.
                RecordAudioManager.this.activity.runOnUiThread(() -> {
                    setLevel(levelLeft, 0);
                    setLevel(levelRight, 1);
                });
            }
        });
        // Start path only: the controller records to the sink's file name, and the start time is
        // taken right after.
        if (direct) {
            RecordingController.getInstance().startRecording(audioEncoder.getFileName(), false, statusCallback);
            BaseRecorder.audioStartTime = SystemClock.elapsedRealtime();

            SwissDeviceManager.getInstance().syncStartTime(BaseRecorder.audioStartTime);
        }
        // onStarted(true) is reported on both paths.
        if (listener != null) {
            listener.onStarted(true);
        }
    }

    public void init(Activity activity
            , RecordStateListener listener
            , AudioCountDown countDown
            , SoundDanceView leftWave
            , SoundDanceView rightWave) {
        super.init(activity, listener);
        this.leftWave = leftWave;
        this.rightWave = rightWave;
        this.countDown = countDown;
    }

    @Override
    public boolean start(int sampleAudioRateInHz, CameraSize sampleVideoSize, RecordParams listener) {
        this.statusCallback = listener;
        return beginRecording(true);
    }

    @Override
    public boolean prepare() {
        if (DeviceManager.getInstance().getService() != null) {
            // Seeds the byte count from the service's recorded total so the elapsed time continues
            // from there.
            bytesWritten = DeviceManager.getInstance().getService().getBytesRecorded(false);
            updateRecordTime(bytesWritten);
        }
        return beginRecording(false);
    }

    @Override
    public void finish(boolean isRe) {
        super.finish(isRe);
        // Also stops the controller. audioEncoder is left as it is here; it is released by
        // stopRecording.
        RecordingController.getInstance().stopRecording();
    }

    @Override
    public void onFileClosed(String fileName, long byteSize) {
    }

    private void setLevel(int level, int index) {
        // Clamps to 0..100, so 130 becomes 100 and -5 becomes 0. Index 0 drives the left view and
        // any other index the right.
        final int _level = level > 100 ? 100 : level;
        final int _level1 = _level < 0 ? 0 : _level;
        if (index == 0) {
            leftWave.setLevelData(_level1);
        } else {
            rightWave.setLevelData(_level1);
        }
    }

    private class LevelCallback implements WaveFormSink.TimerListener {
        @Override
        public void onTick() {
        }
    }
}
