/*
 * Records from two microphone channels delivered by SwissDeviceManager listeners, lines them up
 * against a shared start time by padding silence, and hands PCM frames and peak levels to a
 * DataCallback. start() registers listeners and launches worker threads before the AudioRecord
 * begins recording. The capture thread reads the AudioRecord only to count bytes, and that count
 * is turned into an elapsed time sent back to the device manager. When both channels are active,
 * the listeners fill two ring buffers and a mixing thread pairs frames from them. Otherwise one
 * thread forwards channel 0 frames unmixed. The threads share the recording flag, the ring buffers
 * and the writeLock/readLock pair, and each thread drains, resets and signals onEnd once recording
 * turns false.
 */
package com.solvifen.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import java.util.Arrays;

import com.solvifen.peldetia.audio.util.AudioUtils;
import com.solvifen.peldetia.audio.util.RingBuffer;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.sdk.type.BitrateMode;
import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.listener.RecordParams;
import com.solvifen.swiss.core.util.Logger;

/**
 * 双麦克风录制器。
 *
 * 职责：
 *     - 两个通道同时激活时，分别采集通道0与通道1并混音。
 *     - 否则降级到单路采集，仅使用通道0缓冲并直接回调，避免不需要的混合开销。
 *
 * 工作流程概览：
 *     1. start() 注册通道监听并启动线程，按通道激活情况决定单路或双路模式。
 *     2. 捕获线程根据 Android 版本从 AudioRecord 拉取音频并计算播放时间。
 *     3. BufferListener 接收通道原始 PCM，按时间戳补齐静音并写入环形缓冲区。
 *     4. 混音线程从各通道缓冲区读取等长数据，进行比例混音与电平计算。
 *     5. DataCallback.onData/onLevel 推送实时结果。
 *
 * 注意：该类继承自 BaseRecorder，复用了 start/stop/release 等通用流程。
 */
public class DualMicRecorder extends BaseRecorder {

    /**
     * Boot-time nanoseconds of the last AudioTimestamp accepted by captureLoop, overwritten on
     * each accepted pass.
     */
    private long lastTimestamp;

    /**
     * The six flags are stored before the AudioRecord is built, so the recorder exists as soon as
     * the object does, well before start() is called.
     */
    public DualMicRecorder(boolean channel0Enabled,
                           boolean channel1Enabled,
                           boolean channel0HeadsetOpen,
                           boolean channel1HeadsetOpen,
                           boolean channel0MicActive,
                           boolean channel1MicActive) {
        this.channel0Enabled = channel0Enabled;
        this.channel1Enabled = channel1Enabled;
        this.channel0HeadsetOpen = channel0HeadsetOpen;
        this.channel1HeadsetOpen = channel1HeadsetOpen;
        this.channel0MicActive = channel0MicActive;
        this.channel1MicActive = channel1MicActive;
        initRecorder();
    }

    /**
     * 构造 48 kHz、双声道、16bit PCM 的 AudioRecord，缓冲区大小在最小值基础上 ×8。
     */
    private void initRecorder() {
        // Any exception is only printed, and the assignment does not happen if the constructor
        // throws, so audioRecord keeps its earlier value.
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize * 8
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置所有环形缓冲区。release() on another thread may have reset and nulled them already.
     */
    private void releaseBuffers() {
        // A fresh array is built on each call so that buffers already nulled are skipped. The
        // buffers are only reset, never nulled, here.
        for (RingBuffer buffer : new RingBuffer[]{primaryBuffer, secondaryBuffer, primaryMixBuffer, secondaryMixBuffer}) {
            if (buffer != null) {
                buffer.reset();
            }
        }
    }

    /**
     * 启动录制入口，根据通道启用情况决定单路还是双路采集。
     */
    @Override
    public void start(String startTime, boolean syncMic0, RecordParams writer) {
        super.start(startTime, syncMic0, writer);
        // Dual mode needs both channels active. Any other combination gives only channel 0 a
        // listener, while the bitrate below is still raised for each active channel.
        if (isChannelActive(0) && isChannelActive(1)) {
            // 注册双通道数据监听
            SwissDeviceManager.getInstance().setBufferListener(leftChannelListener, 0);
            SwissDeviceManager.getInstance().setBufferListener(rightChannelListener, 1);
            // 启动采集线程
            new Thread(captureLoop).start();
            // 启动混音线程
            new Thread(dualMixLoop).start();
            // 设置双通道高码率
            SwissDeviceManager.getInstance().setBitrate(BitrateMode.HIGH_BITRATE, 0);
            SwissDeviceManager.getInstance().setBitrate(BitrateMode.HIGH_BITRATE, 1);
        } else {
            SwissDeviceManager.getInstance().setBufferListener(singleChannelListener, 0);
            // 启动采集线程
            new Thread(captureLoop).start();
            // 启动单路采集线程
            new Thread(singleMicLoop).start();
            if (isChannelActive(0)) {
                SwissDeviceManager.getInstance().setBitrate(BitrateMode.HIGH_BITRATE, 0);
            }
            if (isChannelActive(1)) {
                SwissDeviceManager.getInstance().setBitrate(BitrateMode.HIGH_BITRATE, 1);
            }
        }

        // The threads are already running here; captureLoop skips its passes until the recorder
        // reports RECORDSTATE_RECORDING. On IllegalStateException the recorder is released,
        // rebuilt and started once more, and a second failure leaves start() as an exception.
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            audioRecord.release();
            initRecorder();
            audioRecord.startRecording();
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * 单路模式：从通道0缓冲区读取 PCM，计算电平并回调；
     * 停止后排空剩余数据、重置缓冲区并通知结束。
     */
    private final Runnable singleMicLoop = () -> {
        byte[] buffer = new byte[bufferSize];
        // Spins without sleeping while recording. Taking writeLock each pass keeps a read from
        // interleaving with a listener write. primaryMixBuffer must also be non-null, although
        // only primaryBuffer is read.
        while (recording) {
            synchronized (writeLock) {
                // release() nulls the buffer on another thread: each pass reads the field once.
                RingBuffer primaryBuffer = this.primaryBuffer;
                if (primaryMixBuffer != null && primaryBuffer != null
                        && primaryBuffer.getAvailable() >= bufferSize) {
                    primaryBuffer.read(buffer, buffer.length);
                    // Peak levels for 16-bit samples in two interleaved channels, one value per
                    // channel.
                    int[] levels = AudioUtils.computePeakLevels(buffer, 16, 2);
                    if (dataCallback != null) {
                        // The same array is passed as both streams and is reused for every frame,
                        // so its contents change on the next read.
                        dataCallback.onData(buffer, buffer.length, buffer, buffer.length, false);
                        dataCallback.onLevel(levels[0], levels[1]);
                    }
                }
            }
        }

        // After recording stops, whole frames left over are forwarded without the lock and without
        // level callbacks. A tail shorter than bufferSize is dropped by the reset below.
        RingBuffer primaryBuffer = this.primaryBuffer;
        while (primaryBuffer != null && primaryBuffer.getAvailable() >= bufferSize) {
            primaryBuffer.read(buffer, buffer.length);
            if (dataCallback != null) {
                dataCallback.onData(buffer, buffer.length, buffer, buffer.length, false);
            }
        }
        // Buffers are reset before onEnd, so the callback is the last thing this thread does.
        releaseBuffers();

        if (dataCallback != null) {
            dataCallback.onEnd();
        }
    };

    /**
     * 未同时启用两个通道时接收通道0的原始数据，按时间戳补齐静音后写入。
     */
    private final BufferListener singleChannelListener = new BufferListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onData(byte[] data, long size, long timeNano) {
            // A stopped recorder or an empty packet is reported as an empty frame with null
            // arrays, and nothing is written.
            if (!recording || data == null || size <= 0) {
                if (dataCallback != null) {
                    dataCallback.onData(null, 0, null, 0, false);
                }
                return;
            }
            try {
                // The first packet that arrives after audioStartTime is set fixes mikeStartTime.
                // Because this only happens while mikeStartTime is still zero, it happens once.
                if (audioStartTime != 0 && mikeStartTime == 0) {
                    mikeStartTime = timeNano;
                    Logger.debug("testDelay", "run: firstTime1 === " + mikeStartTime);
                    Logger.debug("testDelay", "run: audioStartTime === " + audioStartTime + ", timestampNano === " + timeNano);
                }

                // An early packet is only logged; the next check fails, so its data is discarded.
                if (timeNano < audioStartTime) {
                    Logger.debug("testDelay", "onRead: timestamp === " + timeNano + ", audioStartTime === " + audioStartTime + ", audioStartTime === " + audioStartTime);
                }
                if (audioStartTime != 0 && timeNano >= audioStartTime) {
                    long timeData = audioStartTime;
                    // Only the packet whose time equals mikeStartTime, and only when it is later
                    // than audioStartTime, triggers padding, so silence is inserted once. The
                    // difference is used directly as milliseconds: a gap of 20 at 192 bytes per ms
                    // gives 3840 pad bytes.
                    if (mikeStartTime == timeNano && mikeStartTime > timeData) {
                        primaryDelayMs = (int) (mikeStartTime - timeData);
                        if (primaryDelayMs > 0) { // >>距离开始时间有延迟
                            // 计算中间延迟的时间
                            primaryPadBytes = (int) (primaryDelayMs * bytesPerMillisecond);
                        }
                        // Silence is written in chunks no larger than the packet. For example,
                        // 3000 pad bytes with 1920-byte packets give one chunk of 1920 and then
                        // one of 1080.
                        while (primaryPadBytes > 0) {
                            if (primaryPadBytes >= data.length) {
                                synchronized (writeLock) {
                                    if (primaryBuffer != null) {
                                        primaryBuffer.write(new byte[data.length], data.length);
                                    }
                                }
                                primaryPadBytes = primaryPadBytes - data.length;
                            } else {
                                synchronized (writeLock) {
                                    if (primaryBuffer != null) {
                                        primaryBuffer.write(new byte[primaryPadBytes], primaryPadBytes);
                                    }
                                }
                                primaryPadBytes = 0;
                            }
                        }
                    }
                    // The packet itself follows its padding under writeLock, so a reading thread
                    // sees either none or all of it.
                    synchronized (writeLock) {
                        writeMikeData(data);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };

    // 音频处理步骤：
    // - 等待 audioStartTime 激活。
    // - 计算通道0 的延迟，并插入等长静音帧。
    // - 将 PCM 数据写入混音用的环形缓冲区，同时调用 writeMikeData 写盘。
    private final BufferListener leftChannelListener = new BufferListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onData(byte[] data, long size, long timeNano) {
            // Unlike the single-channel listener, this one tests data.length rather than size and
            // sends no empty frame when it ignores a packet.
            if (recording && data != null && data.length > 0) {
                if (audioStartTime != 0 && mikeStartTime == 0) {
                    mikeStartTime = timeNano;
                    Logger.debug(logTag, "run: firstTime1 === " + mikeStartTime);
                    Logger.debug(logTag, "run: audioStartTime === " + audioStartTime + ", timestampNano === " + timeNano);
                }
                try {
                    // Packets earlier than audioStartTime are dropped; the rest go through the
                    // same one-time padding as channel 0, into primaryBuffer.
                    if (audioStartTime != 0 && timeNano >= audioStartTime) {
                        if (mikeStartTime == timeNano && mikeStartTime > audioStartTime) {
                            primaryDelayMs = (int) (mikeStartTime - audioStartTime);
                            if (primaryDelayMs > 0) { // >>距离开始时间有延迟
                                // 计算中间延迟的时间
                                primaryPadBytes = (int) (primaryDelayMs * bytesPerMillisecond);
                            }
                            while (primaryPadBytes > 0) {
                                if (primaryPadBytes >= data.length) {
                                    synchronized (writeLock) {
                                        if (primaryBuffer != null) {
                                            primaryBuffer.write(new byte[data.length], data.length);
                                        }
                                    }
                                    primaryPadBytes = primaryPadBytes - data.length;
                                } else {
                                    synchronized (writeLock) {
                                        if (primaryBuffer != null) {
                                            primaryBuffer.write(new byte[primaryPadBytes], primaryPadBytes);
                                        }
                                    }
                                    primaryPadBytes = 0;
                                }
                            }
                        }
                        synchronized (writeLock) {
                            writeMikeData(data);
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

            }
        }
    };

    // 读取通道1 的 PCM 数据，并处理与通道0 保持一致的对齐逻辑。
    private final BufferListener rightChannelListener = new BufferListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onData(byte[] data, long size, long timeNano) {
            // Mirrors the channel 0 listener, using phoneStartTime, secondaryDelayMs and
            // secondaryPadBytes for channel 1.
            if (recording && data != null && size > 0) {
                if (audioStartTime != 0 && phoneStartTime == 0) {
                    phoneStartTime = timeNano;
                    Logger.debug(logTag, "run: firstTime2 === " + phoneStartTime);
                    Logger.debug(logTag, "run: audioStartTime === " + audioStartTime + ", timestampNano === " + timeNano);
                }
                try {
                    if (audioStartTime != 0 && timeNano >= audioStartTime) {
                        if (phoneStartTime == timeNano && phoneStartTime > audioStartTime) {
                            secondaryDelayMs = (int) (phoneStartTime - audioStartTime);
                            if (secondaryDelayMs > 0) { // >>距离开始时间有延迟
                                // 计算中间延迟的时间
                                secondaryPadBytes = (int) (secondaryDelayMs * bytesPerMillisecond);
                            }
                            while (secondaryPadBytes > 0) {
                                if (secondaryPadBytes >= size) {
                                    // Channel 1 writes are guarded by readLock and channel 0
                                    // writes by writeLock, so the two listeners never block each
                                    // other; only dualMixLoop holds both locks.
                                    synchronized (readLock) {
                                        if (secondaryBuffer != null) {
                                            secondaryBuffer.write(new byte[data.length], data.length);
                                        }
                                    }
                                    secondaryPadBytes = secondaryPadBytes - data.length;
                                } else {
                                    synchronized (readLock) {
                                        if (secondaryBuffer != null) {
                                            secondaryBuffer.write(new byte[secondaryPadBytes], secondaryPadBytes);
                                        }
                                    }
                                    secondaryPadBytes = 0;
                                }
                            }
                        }
                        synchronized (readLock) {
                            writePhoneData(data);
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    };

    // 从 AudioRecord 拉取音频，按已读取字节数估算录制时间并同步给设备管理器。
    private final Runnable captureLoop = () -> {
        AudioTimestamp timestamp = new AudioTimestamp();
        // Spins while recording. The PCM read here is never forwarded; only its byte count
        // matters.
        while (recording) {
            // release() nulls the field on another thread: each pass reads it once.
            AudioRecord audioRecord = this.audioRecord;
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                byte[] audioData = new byte[bufferSize];
                int read = audioRecord.read(audioData, 0, audioData.length);
                // AudioRecord.getTimestamp exists from API 24 (N). Older devices, and a failed
                // timestamp, fall back to the elapsedRealtime clock below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && audioRecord.getTimestamp(timestamp,
                        AudioTimestamp.TIMEBASE_BOOTTIME) == AudioRecord.SUCCESS) {
                    // The timestamp is converted to milliseconds before it is compared with
                    // audioStartTime, so bytes read before the start time are not counted.
                    if (audioStartTime != 0 && (timestamp.nanoTime / 1_000_000L) >= audioStartTime) {
                        playedTime += read;
                        // Elapsed recording time comes from bytes read, not from a clock, and is
                        // sent in µs. For example, at 192 bytes per ms, 384000 bytes gives 2000 ms,
                        // sent as 2000000.
                        long playTime = (long) ((playedTime / bytesPerMillisecond) * 1000);
                        SwissDeviceManager.getInstance().syncTimestamp(playTime, SystemClock.elapsedRealtimeNanos());
                        // delayMs is computed from the previous timestamp, and then lastTimestamp
                        // moves forward to this one.
                        long delayMs = (timestamp.nanoTime - lastTimestamp) / 1_000_000;
                        lastTimestamp = timestamp.nanoTime;
                    }
                } else {
                    //兼容低版本的方案
                    if (audioStartTime != 0 && SystemClock.elapsedRealtime() >= audioStartTime) {
                        playedTime += read;
                        long playTime = (long) ((playedTime / bytesPerMillisecond) * 1000);
                        SwissDeviceManager.getInstance().syncTimestamp(playTime, SystemClock.elapsedRealtimeNanos());
                    }
                }
            }
        }
    };

    // 双通道混音线程：
    // - 当两个通道均有数据时，直接从缓冲区读取并合并。
    // - 采用 padFactor/expendCount 参数在某一通道延迟较大时补零，保持帧数量一致。
    // - 合并时按 mixRatio 比例混音并计算电平。
    // - 通过 DataCallback 向上层输出混音结果；停止后排空剩余数据、重置缓冲区并通知结束。
    private final Runnable dualMixLoop = () -> {
        // Sets the strongest scheduling priority value Android accepts for a thread.
        android.os.Process.setThreadPriority(-20);
        byte[] mike = new byte[bufferSize];
        byte[] phone = new byte[bufferSize];
        // The outer loop never ends on its own; the thread exits only through the return in the
        // drain branch.
        while (true) {
            boolean finish = false;
            while (!finish) {
                // release() nulls the buffers on another thread: each pass reads the fields once.
                RingBuffer primaryBuffer = this.primaryBuffer;
                RingBuffer secondaryBuffer = this.secondaryBuffer;
                // Once recording is false, whole frames keep being mixed, with a channel that
                // lacks a full frame taking silence, until neither buffer holds a frame. Then the
                // buffers are reset, onEnd fires and the thread exits.
                if (!recording) {
                    while (true) {
                        // The exit is taken only when both buffers, whether null or not, lack a
                        // full frame.
                        if (primaryBuffer == null || primaryBuffer.getAvailable() < bufferSize) {
                            if (secondaryBuffer == null || secondaryBuffer.getAvailable() < bufferSize) {
                                releaseBuffers();
                                if (dataCallback != null) {
                                    dataCallback.onEnd();
                                }
                                return;
                            }
                        }
                        // A channel without a full frame is not read, and its array is filled
                        // with silence.
                        if (primaryBuffer != null && primaryBuffer.getAvailable() >= bufferSize) {
                            primaryBuffer.read(mike, mike.length);
                        } else {
                            Arrays.fill(mike, (byte) 0);
                        }
                        if (secondaryBuffer != null && secondaryBuffer.getAvailable() >= bufferSize) {
                            secondaryBuffer.read(phone, phone.length);
                        } else {
                            Arrays.fill(phone, (byte) 0);
                        }
                        try {
                            mixFrames(mike, phone);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
                // Both locks are always taken in the order writeLock then readLock. Each listener
                // holds only one of them, so a listener can wait here but cannot hold one lock
                // while waiting for the other.
                synchronized (writeLock) {
                    synchronized (readLock) {
                        // When both channels have a frame, one mixed frame is emitted. This branch
                        // wins even if one buffer has also passed the backlog threshold.
                        if (primaryBuffer != null && primaryBuffer.getAvailable() >= bufferSize
                                && secondaryBuffer != null && secondaryBuffer.getAvailable() >= bufferSize) {
                            if (primaryBuffer != null) {
                                primaryBuffer.read(mike, mike.length);
                            }
                            if (secondaryBuffer != null) {
                                secondaryBuffer.read(phone, phone.length);
                            }
                            mixFrames(mike, phone);
                            finish = true;
                        } else if (primaryBuffer != null && primaryBuffer.getAvailable() >= (bufferSize * chunkCount)) {
                            // 通道一 掉帧较多，强制补包
                            while (primaryBuffer != null && primaryBuffer.getAvailable() >= (bufferSize * chunkCount)) {
                                // Channel 0 frames are mixed with silence until its backlog falls
                                // below bufferSize times chunkCount. For example, with bufferSize
                                // 3840 and chunkCount 3, a buffer holding 11520 bytes gives up one
                                // frame and stops at 7680.
                                if (primaryBuffer != null) {
                                    primaryBuffer.read(mike, mike.length);
                                }
                                // A new zero-filled array replaces phone, so the silent frame is
                                // not left over from an earlier read.
                                phone = new byte[bufferSize];
                                mixFrames(mike, phone);
                                // Counts the bytes of silence substituted for channel 1 while
                                // channel 0 runs ahead.
                                secondaryDropBytes += bufferSize;
                                Logger.debug(logTag, "run: mike111111 强制补包成功 expendCount1 ====" + secondaryDropBytes);
                            }
                            finish = true;
                        } else if (secondaryBuffer != null && secondaryBuffer.getAvailable() >= (bufferSize * chunkCount)) {
                            // 通道零 掉帧较多，强制补包
                            while (secondaryBuffer != null && secondaryBuffer.getAvailable() >= (bufferSize * chunkCount)) {
                                if (secondaryBuffer != null) {
                                    // Channel 1 frames are mixed with silence until its backlog
                                    // falls below the same threshold.
                                    secondaryBuffer.read(phone, phone.length);
                                }
                                mike = new byte[bufferSize];
                                mixFrames(mike, phone);
                                // Counts the bytes of silence substituted for channel 0.
                                primaryDropBytes += bufferSize;
                                Logger.debug(logTag, "run: mike000000 强制补包成功 expendCount0 ====" + primaryDropBytes);
                            }
                            finish = true;
                        }
                    }
                }
                // When no branch fires, an empty frame is reported and the loop tries again at
                // once, without waiting.
                if (!finish) {
                    if (dataCallback != null) {
                        dataCallback.onData(null, 0, null, 0, false);
                    }
                }
            }
        }
    };

    /**
     * Each stereo frame is split into its two channels and merged to mono with weights 50 and 50.
     * The two monos are then cross-mixed into a new stereo frame: the left output uses weights
     * quality and 100 - quality, and the right the reverse. With quality 70, left is weighted
     * 70/30 toward mike and right 30/70. Peak levels are taken from the interleaved result.
     */
    private void mixFrames(byte[] mike, byte[] phone) {
        byte[][] inputsA = AudioUtils.deinterleaveChannels(mike);
        byte[][] inputsB = AudioUtils.deinterleaveChannels(phone);

        byte[] mixedMike = AudioUtils.mixChannels(inputsA, new float[]{50f, 50f});
        byte[] mixedPhone = AudioUtils.mixChannels(inputsB, new float[]{50f, 50f});

        byte[] ratioMikeMix = AudioUtils.mixChannels(new byte[][]{mixedMike, mixedPhone}, new float[]{quality, 100 - quality});
        byte[] ratioPhoneMix = AudioUtils.mixChannels(new byte[][]{mixedMike, mixedPhone}, new float[]{100 - quality, quality});

        byte[] mixed = AudioUtils.interleaveChannels(ratioMikeMix, ratioPhoneMix);

        int[] levels = AudioUtils.computePeakLevels(mixed, 16, 2);
        if (dataCallback != null) {
            dataCallback.onData(mixed, mixed.length, mixed, mixed.length, false);
            dataCallback.onLevel(levels[0], levels[1]);
        }
    }

    /**
     * Replaces the callback that every loop and listener reads before it calls out.
     */
    @Override
    public void setDataCallback(RecordingController.DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    @Override
    public boolean isDirect() {
        return false;
    }
}
