/*
 * Records the phone microphone together with up to two external device channels, mixes them frame
 * by frame into stereo and streams the result to dataCallback. start opens per-source AAC stem
 * files, then runs a capture thread that pulls phone PCM into mixBuffer, while device listeners
 * fill primaryBuffer and secondaryBuffer. The capture thread and both listeners pad silence when
 * their first data arrives after audioStartTime. A mixing thread reads one bufferSize frame from
 * every active source, zero-fills a lagging source once another has backed up chunkCount frames,
 * and calls mixChannels. When recording turns false it drains the remaining whole frames, stops
 * the stems and calls onEnd.
 */
package com.solvifen.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.solvifen.audiosink.AacSink;
import com.solvifen.audiosink.AudioSink;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.peldetia.audio.util.AudioUtils;
import com.solvifen.peldetia.audio.util.RingBuffer;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.listener.RecordParams;
import com.solvifen.swiss.sdk.type.BitrateMode;
import com.solvifen.swiss.core.util.Logger;
import com.torbelio.record.RecordManager;

import java.util.Arrays;

/**
 * 混合模式录音机：通过 RingBuffer 对齐两路设备数据与手机麦克风数据，混音后持续输出到 RecordingController.DataCallback
 * <p>
 * 数据流设计： 1. 通道 0 设备数据 -> primaryBuffer 2. 通道 1 设备数据 -> secondaryBuffer 3. 手机麦克风数据 -> mixBuffer、recordBuffer
 * 4. 混音线程按帧读取各缓冲区，混音后输出左右声道
 */
public class MixingRecorder extends BaseRecorder {

    private static final int BUFFER_CAPACITY = 1024 * 20; // 缓冲区容量 20kb
    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private RingBuffer recordBuffer; // 录音缓冲区
    private RingBuffer mixBuffer;// 手机麦克风数据缓冲区
    /**
     * Each source's own stream (phone, mic 0, mic 1) at the stem paths FileBean names, for the mix
     * editor; null for a source that is off and for a WAV or MP3 take.
     */
    private AudioSink phoneSink, mikeSink, mike1Sink;

    /**
     * Each Mike flag goes into channel*HeadsetOpen and each Tel flag into channel*MicActive; the
     * phone microphone is opened here so start can test audioRecord.
     */
    public MixingRecorder(boolean channel0Enabled, boolean channel1Enabled,
                          boolean channel0MikeEnabled, boolean channel1MikeEnabled,
                          boolean channel0TelEnabled, boolean channel1TelEnabled) {
        // 初始化通道启用状态
        this.channel0Enabled = channel0Enabled;
        this.channel1Enabled = channel1Enabled;
        this.channel0HeadsetOpen = channel0MikeEnabled;
        this.channel1HeadsetOpen = channel1MikeEnabled;
        this.channel0MicActive = channel0TelEnabled;
        this.channel1MicActive = channel1TelEnabled;

        initAudioRecord();
    }

    /**
     * Opens the phone microphone at 48 kHz, stereo, 16-bit PCM. Exceptions are only logged, so
     * audioRecord can stay null, and start then returns without starting anything.
     */
    private void initAudioRecord() {
        try {
            // This local bufferSize shadows the inherited frame size; the platform recorder gets
            // eight times the minimum, independent of the frame length read later.
            int bufferSize = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    channelConfig,
                    audioFormat
            );
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    channelConfig,
                    audioFormat,
                    bufferSize * 8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 各路数据拆分后的左右声道
    private byte[][] firstChannels = new byte[2][];
    private byte[][] secondChannels = new byte[2][];
    private byte[][] mixChannels = new byte[2][];

    // 混音后的左右声道输出
    private byte[] leftOutput = new byte[bufferSize];
    private byte[] rightOutput = new byte[bufferSize];

    /**
     * 重置 通道 0 数据、通道 1 数据、手机数据、两路电平数据、录音数据缓冲区
     */
    private void releaseBuffers() {
        // Buffers are reset, not nulled, so the same instances stay usable. release() on another
        // thread may have reset and nulled the inherited ones already.
        for (RingBuffer buffer : new RingBuffer[]{primaryBuffer, secondaryBuffer, mixBuffer, primaryMixBuffer, secondaryMixBuffer, recordBuffer}) {
            if (buffer != null) {
                buffer.reset();
            }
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

    @Override
    public boolean isDirect() {
        return false;
    }

    @Override
    public void start(String path, boolean enableV2T, RecordParams recordParams) {
        // Without a microphone nothing starts, not even super.start.
        if (audioRecord == null) {
            return;
        }
        super.start(path, enableV2T, recordParams);
        // The phone buffer holds 200 frames. For example, with bufferSize 3840 that is 768000
        // bytes, which is 4 s at 192000 bytes/s (48000 × 2 channels × 2 bytes). Both threads below
        // use these buffers, so they are made first.
        mixBuffer = new RingBuffer(bufferSize * 200);
        recordBuffer = new RingBuffer(bufferSize * 6);
        // The mix editor saves AAC over the take, so it mixes only AAC takes and videos.
        boolean stems = !outputPath.endsWith(StoragePaths.WAV_EXTENSION) && !outputPath.endsWith(StoragePaths.MP3_EXTENSION);
        // For a take ending in the WAV or MP3 extension all three stay null; otherwise the phone
        // stem is always tried and each device stem only for an active channel. A null from
        // openStem leaves that stem off while the take goes on.
        phoneSink = stems ? openStem(PHONE_FILE_SUFFIX) : null;
        mikeSink = stems && isChannelActive(0) ? openStem(MIKE_FILE_SUFFIX) : null;
        mike1Sink = stems && isChannelActive(1) ? openStem(MIKE1_FILE_SUFFIX) : null;

        // 先启动录音线程
        new Thread(captureRunnable).start();

        // 混音线程：从各缓冲区按帧读取数据并混音输出
        new Thread(mixRunnable).start();

        // Both threads are already running; listeners and high bitrate are set only for active
        // channels, so an inactive channel's buffer is never written.
        if (isChannelActive(0)) {
            SwissDeviceManager.getInstance().setBufferListener(bufferListener0, 0);
            SwissDeviceManager.getInstance().setBitrate(BitrateMode.HIGH_BITRATE, 0);
        }
        if (isChannelActive(1)) {
            SwissDeviceManager.getInstance().setBufferListener(bufferListener1, 1);
            SwissDeviceManager.getInstance().setBitrate(BitrateMode.HIGH_BITRATE, 1);

        }
        // The threads start before the microphone does; the capture loop idles in 5 ms sleeps
        // until the state is RECORDING. On an IllegalStateException the recorder is rebuilt once;
        // a second failure calls stop and rethrows to the caller.
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // 重新初始化后再启动
            audioRecord.release();
            initAudioRecord();
            try {
                audioRecord.startRecording();
            } catch (IllegalStateException retryError) {
                stop();
                throw retryError;
            }
        }
    }

    /**
     * An AAC file named after the recording's file (outputPath) in the audio cache, or null when
     * it can't be made.
     */
    private AudioSink openStem(String suffix) {
        try {
            // The path joins audioCacheDir, the take's file stem and the suffix; the sink is
            // prepared for 2 channels at SAMPLE_RATE.
            AudioSink sink = new AacSink(StoragePaths.audioCacheDir + MediaFileUtils.getFileStem(outputPath) + suffix);
            sink.prepare(RecordManager.getContext(), 2, SAMPLE_RATE);
            return sink;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 混合通道数据
     */
    private void mixChannels(byte[] mikeData, byte[] mike1Data, byte[] phoneData) {
        // Each non-null source is split into left and right arrays kept in the fields above.
        byte[] finalData;
        // 拆分左右声道
        if (mikeData != null) {
            this.firstChannels = AudioUtils.deinterleaveChannels(mikeData);
        }

        if (mike1Data != null) {
            this.secondChannels = AudioUtils.deinterleaveChannels(mike1Data);
        }
        if (phoneData != null) {
            this.mixChannels = AudioUtils.deinterleaveChannels(phoneData);
        }
        //混合输出
        if (mikeData == null) {
            //将secondChannels合并
            float[] mixWeights = {50, 50};
            // Only channel 1: its left and right are mixed 50/50 into one device track. Left
            // output weights that track by quality and phone left by 100 - quality; right output
            // swaps the weights against phone right. For quality 70, left is 70 device to 30
            // phone, right 30 device to 70 phone.
            finalData = AudioUtils.mixChannels(secondChannels, mixWeights);
            leftOutput = AudioUtils.mixChannels(new byte[][]{finalData, mixChannels[0]}, new float[]{quality, 100 - quality});
            rightOutput = AudioUtils.mixChannels(new byte[][]{finalData, mixChannels[1]}, new float[]{100 - quality, quality});
        } else if (mike1Data == null) {
            //将firstChannels合并
            float[] mixWeights = {50, 50};
            // Same as above with channel 0 as the device source.
            finalData = AudioUtils.mixChannels(firstChannels, mixWeights);
            leftOutput = AudioUtils.mixChannels(new byte[][]{finalData, mixChannels[0]}, new float[]{quality, 100 - quality});
            rightOutput = AudioUtils.mixChannels(new byte[][]{finalData, mixChannels[1]}, new float[]{100 - quality, quality});
        } else {
            // Both channels: each device is folded to one track; left weights channel 0 by quality
            // and channel 1 by 100 - quality, right the reverse, and the phone side always goes in
            // at 100. finalData here is stereo: the two devices' left and right sides mixed with
            // the same opposite weights, then interleaved.
            float[] mixWeights = {50, 50};
            byte[] tempData1 = AudioUtils.mixChannels(firstChannels, mixWeights);
            byte[] tempData2 = AudioUtils.mixChannels(secondChannels, new float[]{50, 50});
            leftOutput = AudioUtils.mixChannels(new byte[][]{tempData1, tempData2, mixChannels[0]}, new float[]{quality, 100 - quality, 100});
            rightOutput = AudioUtils.mixChannels(new byte[][]{tempData1, tempData2, mixChannels[1]}, new float[]{100 - quality, quality, 100});
            byte[] mixedDataLeft = AudioUtils.mixChannels(new byte[][]{firstChannels[0], secondChannels[0]}, new float[]{quality, 100 - quality});
            byte[] mixedDataRight = AudioUtils.mixChannels(new byte[][]{firstChannels[1], secondChannels[1]}, new float[]{100 - quality, quality});
            finalData = AudioUtils.interleaveBuffers(mixedDataLeft, mixedDataRight);
        }

        // 各路原始数据写入各自的文件, while recording: like the take, they leave out what is mixed
        // after the stop.
        if (recording) {
            writeFileData(phoneSink, phoneData);
            writeFileData(mikeSink, mikeData);
            writeFileData(mike1Sink, mike1Data);
        }

        // 交织左右声道数据
        byte[] channelData = AudioUtils.interleaveBuffers(leftOutput, rightOutput);
        int[] levels = AudioUtils.computePeakLevels(channelData, 16, 2);
        // 回调混音后的立体声数据、设备数据以及左右电平
        if (dataCallback != null) {
            // onData gets the mixed stereo output and the device-only finalData; onLevel gets the
            // output's peaks, index 0 left and 1 right.
            dataCallback.onData(channelData, channelData.length, finalData, finalData.length, false);
            dataCallback.onLevel(levels[0], levels[1]);
        }
    }

    private final Runnable captureRunnable = () -> {
        AudioTimestamp timestamp = new AudioTimestamp();
        while (recording) {
            // release() nulls the field on another thread: each pass reads it once.
            AudioRecord audioRecord = this.audioRecord;
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                // Backpressure: the microphone is read only when mixBuffer can take a whole frame;
                // otherwise the thread sleeps 5 ms while the mixing thread drains it.
                if (mixBuffer.getFreeSpace() >= bufferSize) {
                    byte[] pcmBuffer = new byte[bufferSize];
                    int audioNum = audioRecord.read(pcmBuffer, 0, pcmBuffer.length);//返回实际读取的字节数
                    long timestampNano;
                    // getTimestamp's boot-time nanoseconds are divided by 1,000,000, so
                    // timestampNano holds milliseconds, as does SystemClock.elapsedRealtime used
                    // when the call fails or the API level is below 24.
                    if (Build.VERSION.SDK_INT >= 24 && audioRecord.getTimestamp(timestamp,
                            AudioTimestamp.TIMEBASE_BOOTTIME) == AudioRecord.SUCCESS) {
                        timestampNano = timestamp.nanoTime / 1_000_000;
                    } else {
                        timestampNano = SystemClock.elapsedRealtime();
                    }
                    // 手机第一个数据到达时记录启动时间
                    if (audioStartTime != 0 && phoneFirstTime == 0) {
                        phoneFirstTime = timestampNano;
                        Logger.debug(logTag, "run: phoneFirstTime === " + phoneFirstTime);
                        Logger.debug(logTag, "run: audioStartTime === " + audioStartTime + ", timestampNano === " + timestampNano);
                    }

                    // Frames read while audioStartTime is unset, or stamped before it, are read
                    // and then dropped; playedTime counts only bytes kept after that point.
                    if (audioStartTime != 0 && timestampNano >= audioStartTime) {
                        playedTime += audioNum;
                        // 补静音逻辑
                        if (phoneFirstTime == timestampNano && phoneFirstTime > audioStartTime) {
                            // phoneFirstTime equals timestampNano only on the first kept frame, so
                            // padding happens once. For example a 25 ms delay at 192 bytes per ms
                            // gives 4800 bytes, written as 3840 then 960 with bufferSize 3840, and
                            // playedTime includes the pad.
                            phoneDelayMs = (int) (phoneFirstTime - audioStartTime);
                            if (phoneDelayMs > 0) {
                                silencePadBytes = (int) (phoneDelayMs * bytesPerMillisecond);
                            }
                            // 分块写入静音数据，避免一次性分配大块内存
                            while (silencePadBytes > 0) {
                                int chunkSize = Math.min(silencePadBytes, bufferSize);
                                synchronized (deviceLock) {
                                    if (mixBuffer != null) {
                                        mixBuffer.write(new byte[chunkSize], chunkSize);
                                    }
                                }
                                playedTime += chunkSize;
                                silencePadBytes -= chunkSize;
                            }
                        }

                        // playedTime in bytes over bytesPerMillisecond gives milliseconds, times
                        // 1000 gives microseconds, passed with the boot-time nanoTime from
                        // timestamp.
                        SwissDeviceManager.getInstance().syncTimestamp((long) (((playedTime / bytesPerMillisecond) * 1000f)), timestamp.nanoTime);
                        // processFrame may return a different array, so free space is rechecked
                        // against its length under deviceLock; a frame that no longer fits is
                        // dropped whole rather than split.
                        if (audioProcessor != null) {
                            pcmBuffer = audioProcessor.processFrame(pcmBuffer, SAMPLE_RATE, 1.0);
                        }
                        synchronized (deviceLock) {
                            if (mixBuffer.getFreeSpace() >= pcmBuffer.length) {
                                mixBuffer.write(pcmBuffer, pcmBuffer.length);
                                // recordBuffer gets the same frame only when mixBuffer took it,
                                // with no space check of its own.
                                recordBuffer.write(pcmBuffer, pcmBuffer.length);
                            }
                        }
                    }
                } else {
                    // 缓冲区空间不足，等待混音线程读取
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 通道 0 设备数据写入 primaryBuffer，首包晚于 audioStartTime 时先补静音
     */
    private final BufferListener bufferListener0 = new BufferListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onData(byte[] data, long len, long timestampNano) {
            if (data == null || data.length <= 0) {
                return;
            }
            // 通道 0 第一个数据到达时记录启动时间
            if (audioStartTime != 0 && mikeStartTime == 0) {
                mikeStartTime = timestampNano;
                Logger.debug(logTag, "run: firstTime1 === " + mikeStartTime);
                Logger.debug(logTag, "run: audioStartTime === " + audioStartTime + ", timestampNano === " + timestampNano);
            }
            // A packet is kept only when the buffer has strictly more free space than it,
            // audioStartTime is set and the packet is not older than it; anything else is dropped.
            if (primaryBuffer.getFreeSpace() > data.length && audioStartTime != 0 && timestampNano >= audioStartTime) {
                // 补静音逻辑
                if (mikeStartTime == timestampNano && mikeStartTime > audioStartTime) {
                    // Padding runs only for the first kept packet, whose timestamp is
                    // mikeStartTime; chunks are packet-sized and written under writeLock, which
                    // the mixing thread holds during its live pass.
                    primaryDelayMs = (int) (mikeStartTime - audioStartTime);
                    if (primaryDelayMs > 0) {
                        primaryPadBytes = (int) (primaryDelayMs * bytesPerMillisecond);
                    }
                    // 分块写入静音数据，避免一次性分配大块内存
                    while (primaryPadBytes > 0) {
                        int chunkSize = Math.min(primaryPadBytes, data.length);
                        synchronized (writeLock) {
                            primaryBuffer.write(new byte[chunkSize], chunkSize);
                        }
                        primaryPadBytes -= chunkSize;
                    }
                }
                // Free space is rechecked because the pad may have filled the buffer.
                if (primaryBuffer.getFreeSpace() > data.length) {
                    synchronized (writeLock) {
                        writeMikeData(data);
                    }
                }
            }
        }
    };

    /**
     * 通道 1 设备数据写入 secondaryBuffer，首包晚于 audioStartTime 时先补静音
     */
    private final BufferListener bufferListener1 = new BufferListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onData(byte[] data, long len, long timestampNano) {
            if (data == null || data.length <= 0) {
                return;
            }
            // 通道 1 第一个数据到达时记录启动时间
            if (audioStartTime != 0 && phoneStartTime == 0) {
                phoneStartTime = timestampNano;
                Logger.debug(logTag, "run: firstTime2 === " + phoneStartTime);
                Logger.debug(logTag, "run: audioStartTime === " + audioStartTime + ", timestampNano === " + timestampNano);
            }
            // Mirrors channel 0, using phoneStartTime, secondaryBuffer, readLock and
            // writePhoneData.
            if (secondaryBuffer.getFreeSpace() > data.length && audioStartTime != 0 && timestampNano >= audioStartTime) {
                // 补静音逻辑
                if (phoneStartTime == timestampNano && phoneStartTime > audioStartTime) {
                    secondaryDelayMs = (int) (phoneStartTime - audioStartTime);
                    if (secondaryDelayMs > 0) {
                        secondaryPadBytes = (int) (secondaryDelayMs * bytesPerMillisecond);
                    }
                    // 分块写入静音数据，避免一次性分配大块内存
                    while (secondaryPadBytes > 0) {
                        int chunkSize = Math.min(secondaryPadBytes, data.length);
                        synchronized (readLock) {
                            secondaryBuffer.write(new byte[chunkSize], chunkSize);
                        }
                        secondaryPadBytes -= chunkSize;
                    }
                }
                if (secondaryBuffer.getFreeSpace() > data.length) {
                    synchronized (readLock) {
                        writePhoneData(data);
                    }
                }
            }
        }
    };

    /**
     * 混音线程：按帧读取 primaryBuffer、secondaryBuffer 和 mixBuffer 并混音输出；
     * 某路数据不足而另一路积压达到 chunkCount 帧时，缺失的一路补零输出；录音结束后处理剩余数据
     */
    private final Runnable mixRunnable = new Runnable() {
        // Set when a pass mixed at least one frame; it decides between looping again at once and
        // sending an empty onData then sleeping 3 ms.
        boolean flag = false;

        @Override
        public void run() {
            // 最高线程优先级
            Process.setThreadPriority(-20);
            // Reused per frame. mikeData, mike1Data and mixData are swapped for zeroed arrays when a
            // source is padded.
            byte[] mike1Data = new byte[bufferSize];
            byte[] mikeData = new byte[bufferSize];
            byte[] mixData = new byte[bufferSize];
            while (true) {
                // 处理录音结束后的剩余数据
                if (!recording) {
                    // release() nulls the inherited buffers on another thread: they are read once.
                    RingBuffer primaryBuffer = MixingRecorder.this.primaryBuffer;
                    RingBuffer secondaryBuffer = MixingRecorder.this.secondaryBuffer;
                    // Keeps going while any buffer still holds a whole frame, so partial tail
                    // frames are lost at releaseBuffers. Example: with 1.5 frames in primaryBuffer
                    // and nothing elsewhere, one frame is mixed against silence and the half frame
                    // is discarded.
                    while (primaryBuffer != null && primaryBuffer.getAvailable() >= bufferSize ||
                            (secondaryBuffer != null && secondaryBuffer.getAvailable() >= bufferSize) || (mixBuffer != null && mixBuffer.getAvailable() >= bufferSize)) {
                        // A buffer without a full frame is not read, and its array is filled with
                        // silence.
                        if (primaryBuffer != null && primaryBuffer.getAvailable() >= bufferSize) {
                            primaryBuffer.read(mikeData, mikeData.length);
                        } else {
                            Arrays.fill(mikeData, (byte) 0);
                        }
                        if (secondaryBuffer != null && secondaryBuffer.getAvailable() >= bufferSize) {
                            secondaryBuffer.read(mike1Data, mike1Data.length);
                        } else {
                            Arrays.fill(mike1Data, (byte) 0);
                        }
                        if (mixBuffer.getAvailable() >= bufferSize) {
                            mixBuffer.read(mixData, mixData.length);
                        } else {
                            Arrays.fill(mixData, (byte) 0);
                        }
                        try {
                            // Inactive channels are passed as null, as in the live path, so
                            // mixChannels takes the same branch.
                            mixChannels(isChannelActive(0) ? mikeData : null, isChannelActive(1) ? mike1Data : null, mixData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Buffers are reset and stopFileSink runs on each stem before onEnd, so the
                    // callback hears the end only after the last mixed frame.
                    releaseBuffers();
                    stopFileSink(phoneSink);
                    stopFileSink(mikeSink);
                    stopFileSink(mike1Sink);
                    // 通知录音结束
                    if (dataCallback != null) {
                        dataCallback.onEnd();
                    }
                    break;
                }

                try {
                    // writeLock, readLock, deviceLock are the locks channel 0, channel 1 and the
                    // capture thread write under, so while a pass mixes, no producer can write.
                    synchronized (writeLock) {
                        synchronized (readLock) {
                            synchronized (deviceLock) {
                                // 某个缓冲区不足一帧时，若其他缓冲区积压达到 chunkCount 帧，则补零强制输出
                                if ((isChannelActive(0) && primaryBuffer.getAvailable() < bufferSize) || (isChannelActive(1) && secondaryBuffer.getAvailable() < bufferSize) || mixBuffer.getAvailable() < bufferSize) {
                                    if (mixBuffer != null && mixBuffer.getAvailable() >= (bufferSize * chunkCount)) {//手机缓冲区有 这么多数据
                                        while (mixBuffer != null && mixBuffer.getAvailable() >= (bufferSize * chunkCount)) {
                                            //从mikeBuffer数据取
                                            if (isChannelActive(0) && primaryBuffer.getAvailable() >= bufferSize) {
                                                primaryBuffer.read(mikeData, mikeData.length);
                                            } else if (isChannelActive(0)) {//如果通道 0 缓冲区无一定数量的数据，则全部赋值0
                                                mikeData = new byte[bufferSize];
                                                // Counts zero-filled bytes inserted for channel 0.
                                                // secondaryDropBytes does the same for channel 1.
                                                primaryDropBytes += mike1Data.length;
                                                Logger.debug(logTag, "run: mike000000 强制补包成功 " + primaryDropBytes);
                                            }
                                            //从telBuffer数据取
                                            if (isChannelActive(1) && secondaryBuffer.getAvailable() >= bufferSize) {
                                                secondaryBuffer.read(mike1Data, mike1Data.length);
                                            } else if (isChannelActive(1)) {//如果通道 1 缓冲区无一定数量的数据，则全部赋值0
                                                mike1Data = new byte[bufferSize];
                                                secondaryDropBytes += bufferSize;
                                                Logger.debug(logTag, "run: mike111111 强制补包成功 " + secondaryDropBytes);
                                            }
                                            // 从手机数据缓冲区取
                                            mixBuffer.read(mixData, mixData.length);
                                            try {
                                                mixChannels(isChannelActive(0) ? mikeData : null, isChannelActive(1) ? mike1Data : null, mixData);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        flag = true;
                                    } else if (secondaryBuffer != null && secondaryBuffer.getAvailable() >= (bufferSize * chunkCount)) {
                                        while (secondaryBuffer != null && secondaryBuffer.getAvailable() >= (bufferSize * chunkCount)) {
                                            //从mikeBuffer数据取
                                            if (isChannelActive(0) && primaryBuffer.getAvailable() >= bufferSize) {
                                                primaryBuffer.read(mikeData, mikeData.length);
                                            } else if (isChannelActive(0)) {//如果通道 0 缓冲区无一定数量的数据，则全部赋值0
                                                mikeData = new byte[bufferSize];
                                                primaryDropBytes += bufferSize;
                                                Logger.debug(logTag, "run: mike000000 强制补包成功 " + primaryDropBytes);
                                            }
                                            //从telBuffer数据取
                                            secondaryBuffer.read(mike1Data, mike1Data.length);
                                            //从手机数据缓冲区取
                                            if (mixBuffer.getAvailable() >= bufferSize) {
                                                // In the device-backlog cases the phone buffer may
                                                // also be short, and is then zero-filled like the
                                                // devices.
                                                mixBuffer.read(mixData, mixData.length);
                                            } else {
                                                mixData = new byte[bufferSize];
                                            }
                                            try {
                                                mixChannels(isChannelActive(0) ? mikeData : null, isChannelActive(1) ? mike1Data : null, mixData);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        flag = true;
                                    } else if (primaryBuffer != null && primaryBuffer.getAvailable() >= (bufferSize * chunkCount)) {
                                        // Channel 0 backlog: read from it unconditionally,
                                        // zero-filling channel 1 and the phone when they are
                                        // short.
                                        while (primaryBuffer != null && primaryBuffer.getAvailable() >= (bufferSize * chunkCount)) {
                                            //从mikeBuffer数据取
                                            primaryBuffer.read(mikeData, mikeData.length);
                                            //从telBuffer数据取
                                            if (isChannelActive(1) && secondaryBuffer.getAvailable() >= bufferSize) {
                                                secondaryBuffer.read(mike1Data, mike1Data.length);
                                            } else if (isChannelActive(1)) {//如果通道 1 缓冲区无一定数量的数据，则全部赋值0
                                                mike1Data = new byte[bufferSize];
                                                secondaryDropBytes += bufferSize;
                                                Logger.debug(logTag, "run: mike111111 强制补包成功 " + secondaryDropBytes);
                                            }
                                            //从手机数据缓冲区取
                                            if (mixBuffer.getAvailable() >= bufferSize) {
                                                mixBuffer.read(mixData, mixData.length);
                                            } else {
                                                mixData = new byte[bufferSize];
                                            }
                                            try {
                                                mixChannels(isChannelActive(0) ? mikeData : null, isChannelActive(1) ? mike1Data : null, mixData);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        flag = true;
                                    }
                                } else {
                                    //从mikeBuffer数据取
                                    if (isChannelActive(0)) {
                                        // Every active source has a frame: one is read from each,
                                        // and inactive channels are left untouched.
                                        primaryBuffer.read(mikeData, mikeData.length);
                                    }
                                    //从telBuffer数据取
                                    if (isChannelActive(1)) {
                                        secondaryBuffer.read(mike1Data, mike1Data.length);
                                    }

                                    //从手机数据缓冲区取
                                    mixBuffer.read(mixData, mixData.length);
                                    try {
                                        mixChannels(isChannelActive(0) ? mikeData : null, isChannelActive(1) ? mike1Data : null, mixData);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    flag = true;
                                }
                            }
                        }
                    }

                    // After a mixed pass the loop checks again at once; only an idle pass sends
                    // onData with nulls and zero lengths, then sleeps 3 ms.
                    if (flag) {
                        flag = false;
                        continue;
                    } else {
                        if (dataCallback != null) {
                            dataCallback.onData(null, 0, null, 0, false);
                        }
                    }
                    Thread.sleep(3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void setDataCallback(RecordingController.DataCallback callback) {
        this.dataCallback = callback;
    }
}
