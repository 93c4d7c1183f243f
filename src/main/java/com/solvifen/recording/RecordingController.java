/*
 * Singleton that owns two capture paths and one monitor output. A level-meter session runs through
 * mainRecorder via start and endSession, while a recording runs through source via startRecording
 * and stopRecording. startRecording first ends a running level session and retries a second later.
 * configure picks the source class from the mike, headset, phone and mic flags, and the setters
 * mirror their values to the recorders. Source output passes through innerCallback, which forwards
 * it to the caller's callback and, when monitoring is on, plays the monitor data on a shared
 * stereo AudioTrack.
 */
package com.solvifen.recording;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.solvifen.util.PrefsUtil;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.listener.RecordParams;
import com.solvifen.swiss.sdk.type.BitrateMode;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.core.util.VersionUtils;

public class RecordingController {

    public interface DataCallback {
        /**
         * PCM16 数据输出
         * @param data       PCM 数据
         * @param len        data 字节数
         * @param data1      用于监听播放的数据（可为 null）
         * @param len1       data1 字节数
         * @param flush      是否需要 flush
         */
        void onData(byte[] data, long len, byte[] data1, long len1, boolean flush);

        /**
         * 电平回调
         */
        void onLevel(int mikLevel, int phoneLevel);

        /**
         * RecordSource 停止回调（音频源结束通知）
         */
        void onEnd();
    }

    /**
     * The holder class is initialised on the first getInstance call, which creates the single
     * instance.
     */
    private static class SingletonHolder {
        private static final RecordingController INSTANCE = new RecordingController();
    }

    public static RecordingController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private DataCallback outCallback;

    private boolean monitoring = false;
    protected boolean recording = false;

    public boolean isRecording() {
        return recording;
    }

    private boolean loopback = false;

    public boolean isLoopback() {
        return loopback;
    }

    /**
     * Static, so shared across the process; configure and setChannelFlags assign them through
     * this.
     */
    static public boolean mikeOpen, secondMikeOpen, headsetOpen, secondHeadsetOpen, micActive, secondMicActive, phoneOpen;
    private DataCallback externalCallback;

    protected boolean started = false;
    /**
     * The level-meter recorder; endSession and releaseAll set it to null, and start builds a new
     * one.
     */
    private LevelMeterRecorder mainRecorder = new LevelMeterRecorder();

    private int deviceIndex;
    private int quality;
    private double levelA;
    private double levelB;
    private NoiseLevel sampleProcessMode = NoiseLevel.LOW;
    private BitrateMode bitrateMode = BitrateMode.HIGH_BITRATE;
    private AudioTrack outputTrack;
    /**
     * The field initialiser already creates an AudioRecordDevice when the singleton is built;
     * configure replaces it.
     */
    private RecordSource source = new AudioRecordDevice();

    private DataCallback innerCallback = new DataCallback() {

        @Override
        public void onData(byte[] data, long len, byte[] data1, long len1, boolean flush) {
            if (outCallback != null) outCallback.onData(data, len, data1, len1, flush);
            // The caller gets the data first; playback happens only when monitoring is on, the
            // monitor data is non-empty and the track is playing.
            if (!monitoring || data1 == null || len1 <= 0 || outputTrack == null) return;
            if (outputTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                outputTrack.write(data1, 0, (int) len1);
            }
        }

        @Override
        public void onLevel(int mikLevel, int phoneLevel) {
            if (outCallback != null) outCallback.onLevel(mikLevel, phoneLevel);
        }

        @Override
        public void onEnd() {
            if (outCallback != null) outCallback.onEnd();
        }
    };

    private RecordingController() {
    }

    /**
     * Creates the track once at the platform minimum size and reuses it after that; it is started
     * here only if monitoring is on.
     */
    private void prepareTrack() {
        if (null == outputTrack) {
            final int minSize = AudioTrack.getMinBufferSize(
                    RecordSource.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            outputTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    RecordSource.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minSize,
                    AudioTrack.MODE_STREAM
            );
        }
        if (monitoring) {
            outputTrack.play();
        }
    }

    // 设备未连接、通道 1 已连接、设备不是 SmartMike+、固件低于 0.4.36 或未开启助听时为 true
    private boolean isHearAidUnavailable() {
        DeviceInfo info = SwissDeviceManager.getInstance().getDeviceInfo(0);
        return !SwissDeviceManager.getInstance().isConnected() || SwissDeviceManager.getInstance().isChannelConnected(1) || info == null
                || !info.getDeviceName().equals("SmartMike+") || VersionUtils.compare(info.getFirmwareVersion(), "0.4.36") < 0 || !isHearAidEnabled();
    }

    private boolean isHearAidEnabled() {
        return PrefsUtil.getBoolean("key_hear_aid");
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Ignored while a level session runs. A recorder created here gets the stored channel flags;
     * the one from the field initialiser receives them through setChannelFlags.
     */
    public void start() {
        if (started) return;
        started = true;
        // 1) 如需要则创建主录音器并设置通道标志
        if (null == mainRecorder) {
            mainRecorder = new LevelMeterRecorder();
            mainRecorder.setChannelFlags(mikeOpen, headsetOpen, micActive, 0);
            mainRecorder.setChannelFlags(secondMikeOpen, secondHeadsetOpen, secondMicActive, 1);
        }

        // 2) 根据设备/固件情况设置设备参数
        if (isHearAidUnavailable()) {
            // The stored device index is applied only when isHearAidUnavailable is true;
            // stopRecording and endSession reset it to 0 under the same condition.
            SwissDeviceManager.getInstance().applyDeviceIndex(deviceIndex);
        }

        // 3) 准备输出播放器
        prepareTrack();

        // 4) 启动电平检测
        mainRecorder.setQuality(quality);
        mainRecorder.setBitrateMode(bitrateMode);
        // Started with no output path, loopback off and no listener.
        mainRecorder.start(null, false, null);

        // 5) 如有外部回调则绑定
        if (externalCallback != null && mainRecorder != null) {
            // Bound after start so the recorder created above receives externalCallback too.
            mainRecorder.setDataCallback(externalCallback);
        }
    }

    /**
     * The source is stopped but kept, so a later startRecording can start it again; the monitor
     * track is released, and the next prepareTrack builds a new one.
     */
    public void stopRecording() {
        recording = false;
        if (null != source) {
            source.stop();
        }

        boolean b = isHearAidUnavailable();
        if (b) {
            SwissDeviceManager.getInstance().applyDeviceIndex(0);
        }

        if (null != outputTrack) {
            outputTrack.flush();
            outputTrack.stop();
            outputTrack.release();
            outputTrack = null;
        }
    }

    /**
     * Undoes start; mainRecorder is dropped so that the next start creates a fresh one with the
     * current flags.
     */
    public void endSession() {
        if (!started) return;
        started = false;

        if (isHearAidUnavailable()) {
            SwissDeviceManager.getInstance().applyDeviceIndex(0);
        }

        if (null != mainRecorder) {
            mainRecorder.stop();
        }
        if (null != outputTrack) {
            outputTrack.flush();
        }
        if (null != outputTrack) {
            outputTrack.release();
        }
        if (null != outputTrack) {
            outputTrack = null;
        }
        mainRecorder = null;
    }

    public void configure(String deviceName, boolean mikeOpen, boolean secondMikeOpen, boolean headsetOpen, boolean secondHeadsetOpen, boolean phoneOpen, boolean micActive, boolean secondMicActive, boolean force) {
        // While recording, changes are refused unless force is set, because the current source is
        // released below.
        if (recording && !force) return;

        this.mikeOpen = mikeOpen;
        this.phoneOpen = phoneOpen;
        this.headsetOpen = headsetOpen;
        // The second mike counts as open only when channel 1 is connected.
        this.secondMikeOpen = secondMikeOpen && SwissDeviceManager.getInstance().isChannelConnected(1);
        this.micActive = micActive;
        this.secondHeadsetOpen = secondHeadsetOpen;
        this.secondMicActive = secondMicActive;

        if (null != source) {
            source.release();
            source = null;
        }

        // An empty name or MicDevice always gives an AudioRecordDevice. Otherwise later matches
        // overwrite earlier ones, and if none match, source stays null until startRecording
        // creates an AudioRecordDevice.
        if ("".equals(deviceName) || "MicDevice".equals(deviceName)) {
            source = new AudioRecordDevice();
        } else {
            // These conditions read the secondMikeOpen argument, while the recorders are built
            // with the value masked by the channel-1 check.
            if (!micActive && !secondMicActive) {
                if (phoneOpen && !mikeOpen && !secondMikeOpen) {
                    source = new AudioRecordDevice();
                }
                if (!phoneOpen && (mikeOpen || secondMikeOpen)) {
                    source = new DualMicRecorder(mikeOpen, this.secondMikeOpen, headsetOpen, secondHeadsetOpen, false, false);
                }
                if (phoneOpen && (mikeOpen || secondMikeOpen)) {
                    source = new MixingRecorder(mikeOpen, this.secondMikeOpen, headsetOpen, secondHeadsetOpen, false, false);
                }
            } else {
                // Two rules can both match here: with phone open and only secondHeadsetOpen set,
                // this branch picks AudioRecordDevice, and the MixingRecorder branch below then
                // replaces it.
                if (phoneOpen && !mikeOpen && !secondMikeOpen && !headsetOpen) {
                    source = new AudioRecordDevice();
                }
                if (!phoneOpen && (headsetOpen || secondHeadsetOpen || mikeOpen || secondMikeOpen)) {
                    source = new DualMicRecorder(mikeOpen, this.secondMikeOpen, headsetOpen, secondHeadsetOpen, micActive, secondMicActive);
                }
                if (phoneOpen && (mikeOpen || headsetOpen || secondMikeOpen || secondHeadsetOpen)) {
                    source = new MixingRecorder(mikeOpen, this.secondMikeOpen, headsetOpen, secondHeadsetOpen, micActive, secondMicActive);
                }
            }
        }

        // configure attaches no callback; innerCallback reaches the new source through
        // setDataCallback, or in startRecording only when source is null.
        setChannelFlags(mikeOpen, headsetOpen, micActive, 0);
        setChannelFlags(this.secondMikeOpen, secondHeadsetOpen, secondMicActive, 1);
    }

    public void startRecording(String fileDir, boolean loopback, RecordParams listener) {
        this.loopback = loopback;
        // A running level session holds the capture path, so it is ended and the same call is
        // repeated 1000 ms later on a Handler bound to the calling thread's Looper.
        if (isStarted()) {
            endSession();
            Handler startRunnable = new Handler();
            startRunnable.postDelayed(() -> {
                this.startRecording(fileDir, loopback, listener);
            }, 1000);
        } else {
            // A second call while recording does nothing.
            if (!recording) {
                recording = true;
                if (source == null) {
                    source = new AudioRecordDevice();
                    source.setDataCallback(innerCallback);
                }
                boolean controlAll = isHearAidUnavailable();
                if (controlAll) {
                    SwissDeviceManager.getInstance().applyDeviceIndex(deviceIndex);
                }
                prepareTrack();
                source.setQuality(quality);
                source.setProcessMode(sampleProcessMode);
                source.setBitrateMode(bitrateMode);
                // Quality, mode and bitrate are pushed before start, so the source begins with
                // them.
                source.start(fileDir, loopback, listener);
            }
        }
    }

    public boolean isSourceDirect() {
        if (source == null) return false;
        return source.isDirect();
    }

    public void setDeviceIndex(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    /**
     * Always binds innerCallback, not the caller's callback, to the source, so that monitoring
     * playback stays in the path; returns this for chaining.
     */
    public RecordingController setDataCallback(DataCallback callback) {
        this.outCallback = callback;
        if (source != null) source.setDataCallback(innerCallback);
        return this;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    /**
     * 绑定电平检测录音器的数据回调
     */
    public void setExternalCallback(DataCallback cb) {
        // The external callback goes straight to mainRecorder and bypasses innerCallback.
        this.externalCallback = cb;
        if (mainRecorder != null) {
            mainRecorder.setDataCallback(cb);
        }
    }

    public void releaseAll() {
        // Only an AudioRecordDevice source is released here; any other source is left in place.
        if (source != null && source instanceof AudioRecordDevice) {
            source.release();
            source = null;
        }

        if (mainRecorder != null) {
            mainRecorder.release();
            mainRecorder = null;
        }

        if (outputTrack != null) {
            outputTrack.release();
            outputTrack = null;
        }
        started = false;
    }

    public void setMonitoring(boolean monitoring) {
        // With no track yet, only the flag changes, and prepareTrack starts playback later if the
        // flag is still on.
        if (monitoring && outputTrack != null) {
            outputTrack.play();
        } else {
            if (outputTrack != null) {
                outputTrack.stop();
            }
        }
        this.monitoring = monitoring;
    }

    /**
     * Updates the static flags and forwards them to whichever recorders exist; configure calls
     * this so that a newly chosen source receives them.
     */
    public void setChannelFlags(boolean mikeOpen, boolean headsetOpen, boolean micActive, int channel) {
        if (channel == 0) {
            this.mikeOpen = mikeOpen;
            this.headsetOpen = headsetOpen;
            this.micActive = micActive;
        } else {
            this.secondMikeOpen = mikeOpen;
            this.secondHeadsetOpen = headsetOpen;
            this.secondMicActive = micActive;
        }
        if (source != null) {
            source.setChannelFlags(mikeOpen, headsetOpen, micActive, channel);
        }
        if (mainRecorder != null) {
            mainRecorder.setChannelFlags(mikeOpen, headsetOpen, micActive, channel);
        }
    }

    public void setQuality(int quality) {
        this.quality = quality;
        if (source != null) {
            source.setQuality(quality);
        }
        if (mainRecorder != null) {
            mainRecorder.setQuality(quality);
        }
    }

    public void setProcessMode(NoiseLevel sampleProcessMode) {
        this.sampleProcessMode = sampleProcessMode;
        // mainRecorder is not updated; only the recording source gets the new mode.
        if (source != null) {
            source.setProcessMode(sampleProcessMode);
        }
    }

    public void setBitrateMode(BitrateMode bitrateMode) {
        // Stored only; it reaches the recorders on the next start or startRecording.
        this.bitrateMode = bitrateMode;
    }
}
