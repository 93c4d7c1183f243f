/*
 * Captures stereo 16-bit microphone PCM at SAMPLE_RATE and hands it to the data callback in fixed
 * blocks, using two threads that start launches. The reader thread reads 4096-byte chunks from the
 * AudioRecord and stamps each with a boot-time millisecond clock. It discards audio until the
 * shared audioStartTime is set and reached, pads leading silence for the start delay, runs the
 * noise processor and pushes the result into the pcmQueue ring buffer under writeLock. The writer
 * thread pulls bufferSize blocks from that queue and reports them with peak levels. After stop
 * clears recording, the writer drains the whole blocks, drops the queue and calls onEnd.
 */
package com.solvifen.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import com.solvifen.peldetia.audio.util.AudioUtils;
import com.solvifen.peldetia.audio.util.RingBuffer;
import com.solvifen.swiss.listener.RecordParams;
import com.solvifen.swiss.core.util.Logger;

public class AudioRecordDevice extends BaseRecorder {

    /**
     * 4096 bytes, which is 1024 stereo 16-bit frames; the silence padding is also split into
     * blocks of this size.
     */
    private static final int READ_CHUNK = 2048 << 1;

    /**
     * Stereo 16-bit input matches the 192 bytes per millisecond that BaseRecorder's
     * bytesPerMillisecond assumes at 48000 Hz.
     */
    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Created by start and set to null by the writer at end of stream; each write to it holds
     * writeLock and checks for null, so a reader pass after the drain writes nothing.
     */
    private RingBuffer pcmQueue;
    private byte[] chunkBuffer = new byte[READ_CHUNK];
    /**
     * Set while the reader sees a recording state, so the thread keeps polling until recording has
     * begun and exits on the first non-recording pass after that.
     */
    private boolean readerActive = false;
    private final Runnable readerTask = new Runnable() {
        // Reused by every getTimestamp call on this reader thread.
        AudioTimestamp timestamp = new AudioTimestamp();

        @Override
        public void run() {
            while (true) {
                AudioRecord record = audioRecord;
                if (record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    readerActive = true;
                    // A fresh array per chunk; if reading stops early, the unfilled tail stays
                    // zero and the whole 4096 bytes are still passed on.
                    byte[] tmpBuffer = new byte[READ_CHUNK];

                    // Keeps reading until the chunk is full; a zero or negative return, such as an
                    // error code, ends the loop early.
                    for (int loaded = 0; loaded < READ_CHUNK; ) {
                        int n = audioRecord.read(tmpBuffer, loaded, READ_CHUNK - loaded);
                        if (n > 0) loaded += n;else break;
                    }

                    try {
                        long timeStamp;
                        // Both branches yield milliseconds since boot: AudioTimestamp nanoTime on
                        // TIMEBASE_BOOTTIME divided by 1,000,000, or elapsedRealtime when the API
                        // level is below N or the query fails.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (audioRecord.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_BOOTTIME) == AudioRecord.SUCCESS) {
                                timeStamp = timestamp.nanoTime / 1000000L;
                            } else {
                                timeStamp = SystemClock.elapsedRealtime();
                            }
                        } else {
                            timeStamp = SystemClock.elapsedRealtime();
                        }

                        // The first chunk read once audioStartTime is nonzero fixes phoneFirstTime
                        // for the session; start resets it to 0.
                        if (audioStartTime != 0 && phoneFirstTime == 0) {
                            phoneFirstTime = timeStamp;
                            Logger.debug(logTag, "run: phoneFirstTime === " + phoneFirstTime);
                            Logger.debug(logTag, "run: audioStartTime === " + audioStartTime + ", timestamp === " + timeStamp + ", elapsedRealtime === " + SystemClock.elapsedRealtime());
                        }
                        // Chunks read while audioStartTime is still 0, or stamped before it, are
                        // dropped here rather than queued.
                        if (audioStartTime != 0 && timeStamp >= audioStartTime) {
                            // Only on that first chunk, and only if it came after the start time,
                            // is the gap filled with zeros. Example: a 30 ms gap gives 30 × 192 =
                            // 5760 bytes, written as one 4096-byte block and one 1664-byte block
                            // ahead of the audio.
                            if (phoneFirstTime == timeStamp && phoneFirstTime > audioStartTime) {
                                phoneDelayMs = (int) (phoneFirstTime - audioStartTime);
                                if (phoneDelayMs > 0) {
                                    silencePadBytes = (int) (phoneDelayMs * bytesPerMillisecond);
                                }
                                while (silencePadBytes > 0) {
                                    if (silencePadBytes >= READ_CHUNK) {
                                        synchronized (writeLock) {
                                            if (pcmQueue != null) pcmQueue.write(new byte[READ_CHUNK], READ_CHUNK);
                                        }
                                        silencePadBytes -= READ_CHUNK;
                                    } else {
                                        synchronized (writeLock) {
                                            if (pcmQueue != null) pcmQueue.write(new byte[silencePadBytes], silencePadBytes);
                                        }
                                        silencePadBytes = 0;
                                    }
                                }
                            }

                            // 降噪处理
                            if (audioProcessor != null) {
                                tmpBuffer = audioProcessor.processFrame(tmpBuffer, SAMPLE_RATE, 1.0);
                            }

                            synchronized (writeLock) {
                                // If the queue lacks room for the whole chunk, the chunk is
                                // skipped and nothing of it is queued.
                                if (pcmQueue != null && pcmQueue.getFreeSpace() >= tmpBuffer.length) {
                                    pcmQueue.write(tmpBuffer, tmpBuffer.length);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // 忽略异常,继续录音
                        e.printStackTrace();
                    }
                    continue;
                }
                // Recording stopped; notify end of stream
                if (readerActive) {
                    // readerActive makes the reader end once per session. End of stream is
                    // reported by writerTask alone, when it finishes draining.
                    readerActive = false;
                    return;
                }
            }
        }
    };

    private final Runnable writerTask = new Runnable() {
        @Override
        public void run() {
            // writeCapacity equals bufferSize (4096 by default), so every delivered block has the
            // same length. outBuf is refilled in place on each pass, and a callback that keeps the
            // array sees it overwritten.
            int writeCapacity = bufferSize;
            byte[] outBuf = new byte[writeCapacity];
            while (true) {
                // stop clears recording. The drain hands over only whole blocks, and any remainder
                // shorter than bufferSize is discarded by releaseQueue.
                if (!recording) {
                    // Drain remaining data and finish
                    synchronized (writeLock) {
                    while (pcmQueue.getAvailable() >= bufferSize) {
                        pcmQueue.read(outBuf, writeCapacity);
                        if (dataCallback != null) {
                            dataCallback.onData(outBuf, writeCapacity, null, 0, false);
                            // 计算峰值电平并回调
                            int[] lvl = AudioUtils.computePeakLevels(outBuf, 16, 2);
                            dataCallback.onLevel(lvl[0], lvl[1]);
                        }
                    }
                    // Release and notify end-of-stream
                    releaseQueue();
                    }
                    // onEnd is sent only from this thread, after writeLock has been released.
                    if (dataCallback != null) dataCallback.onEnd();
                    break;
                }

                synchronized (writeLock) {
                    int available = pcmQueue.getAvailable();
                    // With too little data the loop goes straight back without sleeping, releasing
                    // and retaking writeLock on each pass.
                    if (available < bufferSize) continue;

                    pcmQueue.read(outBuf, writeCapacity);

                    // 降噪已在 readerTask 中完成,此处直接使用
                    byte[] processedData = outBuf;
                    int loudness1 = processedData.length;

                    // 计算峰值电平值
                    int[] levels = AudioUtils.computePeakLevels(processedData, 16, 2);

                    if (dataCallback != null) {
                        // The same block is passed as both the recorded data and the monitor data,
                        // so RecordingController's innerCallback also plays it when monitoring is
                        // on.
                        dataCallback.onData(processedData, loudness1, processedData, loudness1, false);
                        dataCallback.onLevel(levels[0], levels[1]);
                    }
                }
            }
        }
    };

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * If AudioRecord creation throws, audioRecord stays null and start returns without starting.
     */
    public AudioRecordDevice() {
        createRecord();
    }

    /**
     * The AudioRecord gets four times the platform minimum buffer; if construction throws,
     * audioRecord keeps its previous value, which is null for a new device.
     */
    private void createRecord() {
        try {
            int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, audioFormat);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, channelConfig, audioFormat, minBuf * 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the writer thread inside writeLock, so the reader's locked null checks see the
     * change before their next write.
     */
    private void releaseQueue() {
        pcmQueue.reset();
        pcmQueue = null;
    }

    @Override
    public void start(String fileDir, boolean loopback, RecordParams listener) {
        if (audioRecord == null) return;
        // super.start must come first: it sets recording to true, which keeps the writer from
        // treating the session as already stopped, and it creates the audio processor that the
        // reader uses.
        super.start(fileDir, loopback, listener);
        // bufferSize × 200 = 819200 bytes, about 4.3 seconds of audio at 192 bytes per
        // millisecond.
        pcmQueue = new RingBuffer(bufferSize * 200);
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            audioRecord.release();
            createRecord();
            audioRecord.startRecording();
        }
        // Start reader thread which enqueues recorded PCM
        new Thread(readerTask).start();
        // Start writer thread which delivers queued PCM to the callback
        new Thread(writerTask).start();
    }

    @Override
    public void setDataCallback(RecordingController.DataCallback callback) {
        this.dataCallback = callback;
    }

    @Override
    public boolean isDirect() {
        return true;
    }
}
