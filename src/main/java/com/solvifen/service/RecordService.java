/*
 * Records audio from the shared RecordingController into a file sink and hands the finished file
 * to RecordingRepository. start marks the static state as START, then startCapture builds a
 * two-channel 48000 Hz sink whose type comes from a stored preference, registers a data callback
 * that passes each buffer to writeData, and starts the controller under the sink's file name. stop
 * sets the state back to STOP and returns and clears the byte count. With save it calls
 * stopRecord, which stops the controller and the sink and imports the file. An optional
 * SinkListener is told about each prepared sink.
 */
package com.solvifen.service;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.solvifen.AppConstants;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.audiosink.AacSink;
import com.solvifen.audiosink.AudioSink;
import com.solvifen.audiosink.Mp3Sink;
import com.solvifen.audiosink.WavSink;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.util.LogUtils;
import com.solvifen.util.PrefsUtil;
import com.solvifen.media.util.VideoSettings;
import com.solvifen.device.DeviceManager;
import com.solvifen.recording.BaseRecorder;
import com.solvifen.recording.RecordingController;
import com.solvifen.swiss.core.SwissDeviceManager;

import java.io.IOException;

public class RecordService {

    public static final String LOG_TAG = "RecordService";
    private String fileLabel = "3D";
    private AudioSink sink;
    /**
     * Read only by stopRecord: while false, stopRecord neither stops the controller nor closes or
     * imports the sink.
     */
    private boolean saveOnStop;
    private SinkListener sinkListener;
    private long bytesWritten;
    //是否开启了录音
    public enum State {
        START,
        STOP
    }
    /**
     * Static, so every instance shares it; stop() flips it, and a saving stop also does the
     * teardown (a dropped mic sends no further data callback to do it).
     */
    public static State state = State.STOP;
    private Thread thread;
    private Context context;

    private void startCapture() {

        // createSink leaves sink null on any failure, so this check ends the start before a
        // callback is registered or the controller is started.
        createSink(2,48000,fileLabel);
        if (sink == null) {
            return;
        }

        RecordingController.getInstance().setDataCallback(new RecordingController.DataCallback() {
            @Override
            public void onData(byte[] mainData, long a, byte[] automaticData, long b, boolean isFinal) {
                // A buffer goes to stopRecord instead of the file if the sink is gone, the state
                // has left START, or the device manager reports an empty device name.
                if (sink == null || State.START != state || "".equals(DeviceManager.getInstance().getDeviceName())) {
                    stopRecord();
                    return;
                }
                writeData(mainData);
            }

            @Override
            public void onLevel(int mainLevel, int alternateLevel) {

            }

            @Override
            public void onEnd() {

            }
        });

        RecordingController.getInstance().startRecording(sink.getFileName(), false, null);
        // The no-argument Handler posts to the calling thread's looper, so start needs a thread
        // with a Looper. Half a second later the elapsedRealtime value is stored in BaseRecorder
        // and passed to SwissDeviceManager as the audio start time.
        new Handler().postDelayed(() -> {
            BaseRecorder.audioStartTime = SystemClock.elapsedRealtime();
            SwissDeviceManager.getInstance().setAudioStartTime(BaseRecorder.audioStartTime);
        }, 500);
    }

    /**
     * Synchronized, so a stop(true) and a stop reached from the data callback or a failed write
     * run one at a time; the second one finds sink already null and skips the import.
     */
    private synchronized void stopRecord() {
        LogUtils.error(LOG_TAG, "_stopRecord: " + saveOnStop);
        if (saveOnStop && RecordingController.getInstance().isRecording()) {
            RecordingController.getInstance().stopRecording();
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (saveOnStop && sink != null) {
            try {
                sink.stop();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                // The import sits in finally, so the file still reaches the repository when
                // sink.stop throws. Each headset flag counts only when its matching mic is active
                // too, and the callback ignores the imported bean.
                RecordingRepository.getInstance().importFile(sink.getFilePath(), VideoSettings.getFrameRatio(), RecordingController.phoneOpen, RecordingController.mikeOpen, RecordingController.secondMikeOpen, RecordingController.headsetOpen && RecordingController.micActive, RecordingController.secondHeadsetOpen && RecordingController.secondMicActive, new RecordingRepository.ImportCallback() {
                    @Override
                    public void onImported(FileBean bean) {

                    }
                });
                sink = null;
            }
        }
    }

    public void start() {
        // Set before capture starts, because the data callback rejects every buffer while the
        // state is not START.
        state = State.START;
        startCapture();
    }

    public String getFilePath(){
        return sink != null ? sink.getFilePath() : "";
    }

    public void setContext(Context mContext) {
        this.context = mContext;
    }

    public void init(Context mContext) {
        setContext(mContext);
    }

    /**
     * Bytes written since the last stop (or reset); a reset starts the count again.
     */
    public long getBytesRecorded(boolean reset) {
        long length = bytesWritten;
        if (reset) {
            bytesWritten = 0;
        }
        return length;
    }

    /**
     * Returns the byte count written since the last stop, resetting it to 0. With save, the
     * recording is ended and its file kept at once; otherwise the next data callback ends it.
     */
    public long stop(boolean save) {
        saveOnStop = save;
        state = State.STOP;
        long length = bytesWritten;
        bytesWritten = 0;
        if (save) {
            stopRecord();
        }
        return length;
    }

    private void createSink(int ch, int sampleRateHz, String df) {
        try {
            // A sink left from an earlier start is stopped, along with the controller, but is not
            // imported here.
            if (sink != null) {
                if (RecordingController.getInstance().isRecording()) {
                    RecordingController.getInstance().stopRecording();
                }
                try {
                    sink.stop();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sink = null;
            }

            // Stored format code, defaulting to the AAC code; any format other than MP3 or WAV
            // falls through to AacSink.
            int code = PrefsUtil.getInt("key_audio_format", AppConstants.AudioFormat.TYPE_AAC.getCode());
            AppConstants.AudioFormat audioFormat = AppConstants.AudioFormat.fromCode(code);

            if (audioFormat == AppConstants.AudioFormat.TYPE_MP3) {
                sink = new Mp3Sink();
            } else if (audioFormat == AppConstants.AudioFormat.TYPE_WAV) {
                sink = new WavSink();
            } else {
                sink = new AacSink(null);
            }

            sink.prepare(context, ch, sampleRateHz);

            // Only a sink whose prepare succeeded reaches the listener; an exception from
            // construction or prepare lands in the catch, which leaves sink null.
            if (null != sinkListener) {
                sinkListener.onSinkReady(sink);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sink = null;
        }
    }

    private void writeData(byte[] buffer){
        try {
            // Null or empty buffers are skipped. The count grows only after write returns
            // normally. The sink is read once, as a stop on another thread may clear it, and a
            // failed write ends the recording.
            AudioSink current = sink;
            if (current != null && buffer != null && buffer.length > 0) {
                current.write(buffer);
                bytesWritten += buffer.length;
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopRecord();
        }
    }

    public String getFileName() {
        return sink != null ? sink.getFileName() : "";
    }

    public interface SinkListener {
        void onSinkReady(AudioSink sink);
    }

    public void setSinkListener(SinkListener sinkListener) {
        this.sinkListener = sinkListener;
    }

    /**
     * Same as setSinkListener; a later call replaces the earlier listener.
     */
    public void setFileCallback(SinkListener sinkListener) {
        setSinkListener(sinkListener);
    }
}
