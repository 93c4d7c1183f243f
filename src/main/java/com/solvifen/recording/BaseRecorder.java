/*
 * State and helpers shared by the recording sources. start clears the delay, padding and drop
 * counters, registers the recorder for device sync callbacks, rebuilds any buffer that release
 * dropped and creates a fresh AudioProcessor. writeMikeData and writePhoneData feed each stream
 * into a long ring buffer and a short mix buffer, after skipping a pending number of bytes. stop
 * clears the recording flag and stops device recording on whichever channels are active.
 */
package com.solvifen.recording;

import android.media.AudioRecord;

import com.solvifen.peldetia.audio.util.RingBuffer;
import com.solvifen.audiosink.AudioSink;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.audio.AudioProcessor;
import com.solvifen.swiss.listener.RecordParams;
import com.solvifen.swiss.sdk.type.BitrateMode;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.core.util.Logger;

import java.io.IOException;

/**
 * Base for the recording sources. It holds the ring buffers, locks and per-session counters.
 * start resets these counters and release() tears the buffers down.
 */
public abstract class BaseRecorder implements RecordSource, RecordParams {
    final String logTag = BaseRecorder.class.getSimpleName();

    AudioRecord audioRecord;
    AudioProcessor audioProcessor;

    /**
     * Static, so it is shared by every recorder instance; each start clears it, and
     * AudioRecordDevice's reader drops audio until it is nonzero.
     */
    public static long audioStartTime = 0;
    long mikeStartTime, phoneStartTime, phoneFirstTime;
    int primaryDelayMs, secondaryDelayMs;
    int phoneDelayMs, primaryPadBytes, secondaryPadBytes;
    int silencePadBytes, primaryDropBytes, secondaryDropBytes;

    /**
     * 4096 bytes by default; it sizes the blocks that AudioRecordDevice delivers and the ring
     * buffers below.
     */
    int bufferSize = 2048 << 1;
    long playedTime = 0;
    int quality = 70;
    private BitrateMode bitrateMode = BitrateMode.HIGH_BITRATE;

    public static final String MIKE_FILE_SUFFIX  = "_mike.aac";
    public static final String MIKE1_FILE_SUFFIX = "_mike1.aac";
    public static final String PHONE_FILE_SUFFIX = "_phone.aac";
    String outputPath;

    /**
     * At the default bufferSize the two long buffers hold 819200 bytes each and the two mix
     * buffers 24576 bytes each; release sets all four to null and start recreates them.
     */
    RingBuffer primaryBuffer = new RingBuffer(4096 * 200);
    RingBuffer secondaryBuffer = new RingBuffer(bufferSize * 200);
    RingBuffer primaryMixBuffer = new RingBuffer(bufferSize * 6);
    RingBuffer secondaryMixBuffer = new RingBuffer(bufferSize * 6);

    /**
     * AudioRecordDevice holds writeLock around every access to its pcmQueue.
     */
    final Object writeLock = new Object();
    final Object readLock = new Object();
    final Object deviceLock = new Object();

    /**
     * Set by setChannelFlags and read by isChannelActive.
     */
    boolean channel0HeadsetOpen, channel1HeadsetOpen, channel0MicActive, channel1MicActive;

    long startStamp = 0;
    /**
     * Cleared by stop. AudioRecordDevice's writer checks it to begin draining, and the sync
     * callbacks ignore events while it is false.
     */
    boolean recording = false;
    boolean isHeadset;

    // 通道开关（通过 setChannelFlags 设置）
    boolean channel0Enabled;
    boolean channel1Enabled;

    // PCM 速率常量（每毫秒字节数）
    float bytesPerMillisecond = 48 * 2 * 2;
    int chunkCount = 100;

    private NoiseLevel processMode = NoiseLevel.LOW;

    private RecordParams dataListener;
    RecordingController.DataCallback dataCallback;

    @Override
    public void start(String fileDir, boolean loopback, final RecordParams listener) {
        // Every counter below must be zero at session start, because the padding and drop logic
        // acts only on nonzero values and phoneFirstTime is captured only while it is still 0.
        recording = true;
        audioStartTime = 0;
        audioStartTime = 0;
        isHeadset = loopback;
        outputPath = fileDir;
        playedTime = 0;
        mikeStartTime = 0;
        phoneStartTime = 0;
        phoneFirstTime = 0;
        primaryDelayMs = 0;
        secondaryDelayMs = 0;
        phoneDelayMs = 0;
        primaryPadBytes = 0;
        secondaryPadBytes = 0;
        silencePadBytes = 0;
        primaryDropBytes = 0;
        secondaryDropBytes = 0;

        dataListener = listener;

        // LevelMeterRecorder instances skip registering themselves for sync callbacks.
        if (!(this instanceof LevelMeterRecorder)) {
            SwissDeviceManager.getInstance().setSyncListener(this);
        }

        // Reset together with startStamp so that no earlier session's start times carry over.
        SwissDeviceManager.getInstance().setStartTimes(0L, 0L);
        startStamp = 0;
        if (primaryBuffer == null) {
            primaryBuffer = new RingBuffer(bufferSize * 200);
        }
        if (secondaryBuffer == null) {
            secondaryBuffer = new RingBuffer(bufferSize * 200);
        }
        if (primaryMixBuffer == null) {
            primaryMixBuffer = new RingBuffer(bufferSize * 6);
        }
        if (secondaryMixBuffer == null) {
            secondaryMixBuffer = new RingBuffer(bufferSize * 6);
        }

        // 创建并初始化音频处理器
        audioProcessor = new AudioProcessor();
        audioProcessor.initialize();
        audioProcessor.setNoiseLevel(processMode);
        audioProcessor.setTargetRate(SAMPLE_RATE);
    }

    /**
     * Drops the first secondaryDropBytes of the phone stream, spread across calls. With 1000
     * pending and a 4096-byte chunk, 3096 bytes are kept. With 5000 pending, the chunk is dropped
     * and 904 remain pending. If the pending count exactly equals the chunk length, the whole
     * chunk is dropped.
     */
    void writePhoneData(byte[] data) {
        if (data == null) return;
        if (secondaryBuffer == null) return;
        // 先跳过待丢弃的字节
        if (secondaryDropBytes > 0 && secondaryDropBytes < data.length) {
            // Copies only the part after the drop point; the long buffer and the mix buffer
            // receive the same bytes.
            byte[] data2 = new byte[data.length - secondaryDropBytes];
            System.arraycopy(data, secondaryDropBytes, data2, 0, data2.length);
            if (secondaryBuffer != null)
                secondaryBuffer.write(data2, data2.length);
            if (secondaryMixBuffer != null)
                secondaryMixBuffer.write(data2, data2.length);
            secondaryDropBytes = 0;
        } else if (secondaryDropBytes >= data.length) {
            secondaryDropBytes -= data.length;
        } else {
            if (secondaryBuffer != null)
                secondaryBuffer.write(data, data.length);
            if (secondaryMixBuffer != null)
                secondaryMixBuffer.write(data, data.length);
        }
    }

    @Override
    public void onSyncFailed(int mikeType) {
        Logger.info(logTag, "ntpSyncFailed  pos === " + mikeType);
        if (!recording) return;
        SwissDeviceManager.getInstance().startRecord(BitrateMode.HIGH_BITRATE, mikeType);
        if (dataListener != null) {
            dataListener.onSyncFailed(mikeType);
        }
    }

    // 通道 0 / 通道 1 是否处于录制状态
    boolean isChannelActive(int id) {
        // && binds tighter than ||, so a channel counts as active when it is connected and either
        // enabled, or has both headset open and mic active. Example: connected, not enabled,
        // headset open, mic inactive → false.
        if (id == 1) {
            return SwissDeviceManager.getInstance().isChannelConnected(id) && (channel1Enabled || channel1HeadsetOpen && channel1MicActive);
        } else {
            return SwissDeviceManager.getInstance().isChannelConnected(id) && (channel0Enabled || channel0HeadsetOpen && channel0MicActive);
        }
    }

    @Override
    public void release() {
        // Once the buffers are null, writeMikeData and writePhoneData return without writing until
        // start rebuilds them.
        if (primaryBuffer != null) {
            primaryBuffer.reset();
            primaryBuffer = null;
        }
        if (secondaryBuffer != null) {
            secondaryBuffer.reset();
            secondaryBuffer = null;
        }
        if (primaryMixBuffer != null) {
            primaryMixBuffer.reset();
            primaryMixBuffer = null;
        }
        if (secondaryMixBuffer != null) {
            secondaryMixBuffer.reset();
            secondaryMixBuffer = null;
        }

        // The finally block releases the AudioRecord and clears the field even when stop throws.
        if (null != audioRecord) {
            try {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();   // Stops recording from the AudioRecord instance.
                }

            } catch (Exception e) {

                e.printStackTrace();
            } finally {
                audioRecord.release();
                audioRecord = null;
            }
        }
    }

    @Override
    public void stop() {
        // recording is cleared before anything else so that AudioRecordDevice's writer starts
        // draining; AudioRecord.stop below then ends its reader loop.
        recording = false;
        // Two active channels share one stopAllRecord call; otherwise only the active channel is
        // stopped, and with neither active no device call is made.
        if (isChannelActive(0) && isChannelActive(1)) {
            SwissDeviceManager.getInstance().stopAllRecord(bitrateMode);
        } else if (isChannelActive(0)) {
            SwissDeviceManager.getInstance().stopRecord(bitrateMode, 0);
        } else if (isChannelActive(1)) {
            SwissDeviceManager.getInstance().stopRecord(bitrateMode, 1);
        }
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSyncFinished(int pos) {
        Logger.info(logTag, "ntpSyncFinish  pos === " + pos);
        if (!recording) return;
        SwissDeviceManager.getInstance().startRecord(BitrateMode.HIGH_BITRATE, pos);
        if (dataListener != null) {
            dataListener.onSyncFinished(pos);
        }
    }

    @Override
    public void setChannelFlags(boolean mikeOpen, boolean headsetOpen, boolean micActive, int channel) {
        if (channel == 0) {
            channel0Enabled = mikeOpen;
            channel0HeadsetOpen = headsetOpen;
            channel0MicActive = micActive;
        } else {
            channel1Enabled = mikeOpen;
            channel1HeadsetOpen = headsetOpen;
            channel1MicActive = micActive;
        }
    }

    /**
     * A negative length from the sink is only logged; exceptions from the sink are caught and
     * logged, not rethrown.
     */
    void writeFileData(AudioSink sink, byte[] data) {
        if (sink == null) return;
        try {
            if (data == null) return;
            int len = sink.write(data);
            if (len < 0) {
                Logger.debug(logTag, "AbsDevice writeFileData result len = " + len);
            }
        } catch (Exception e) {
            Logger.info(logTag, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * An IOException from stop is logged and not rethrown.
     */
    void stopFileSink(AudioSink sink) {
        if (sink == null) return;
        try {
            sink.stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setQuality(int q) {
        this.quality = q;
    }

    @Override
    public void setProcessMode(NoiseLevel m) {
        this.processMode = m;
        if (audioProcessor != null) {
            audioProcessor.setNoiseLevel(m);
        }
    }

    @Override
    public void setBitrateMode(BitrateMode m) {
        this.bitrateMode = m;
    }

    // 先跳过待丢弃的字节
    void writeMikeData(byte[] data) {
        // This mirrors writePhoneData, using primaryDropBytes for the mike stream.
        if (data == null) return;
        if (primaryBuffer == null) return;
        if (primaryDropBytes > 0 && primaryDropBytes < data.length) {
            byte[] data2 = new byte[data.length - primaryDropBytes];
            System.arraycopy(data, primaryDropBytes, data2, 0, data2.length);
            if (primaryBuffer != null) primaryBuffer.write(data2, data2.length);
            if (primaryMixBuffer != null) primaryMixBuffer.write(data2, data2.length);
            primaryDropBytes = 0;
        } else if (primaryDropBytes >= data.length) {
            primaryDropBytes -= data.length;
        } else {
            if (primaryBuffer != null) primaryBuffer.write(data, data.length);
            if (primaryMixBuffer != null) primaryMixBuffer.write(data, data.length);
        }
    }
}
