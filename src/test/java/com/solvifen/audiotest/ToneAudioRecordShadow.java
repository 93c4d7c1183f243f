/*
 * Replaces AudioRecord's native calls under Robolectric. Start resets the frame count and start
 * time. Each read fills the buffer with the tone, continuing from the frames already delivered,
 * then sleeps until real time catches up. Timestamps report the frames read so far.
 */
package com.solvifen.audiotest;

import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Phone microphone for tests: AudioRecord reads give AudioFakes.tone at the pace of a 48 kHz
 * stereo PCM16 mic, and getTimestamp stamps each read with the (Robolectric) boot-time clock, which
 * the recorders compare with BaseRecorder.audioStartTime.
 */
@Implements(AudioRecord.class)
public class ToneAudioRecordShadow {

    private long frames;
    private long startNanos;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // 4096 bytes, i.e. 1024 stereo PCM16 frames.
        return 4096;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        frames = 0;
        startNanos = System.nanoTime();
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
        // Rounds down to whole 4-byte frames: a request for 4098 bytes delivers 4096.
        size -= size % 4;
        byte[] pcm = AudioFakes.tone(frames, size);
        System.arraycopy(pcm, 0, data, offset, size);
        frames += size / 4;
        // Example: once 48000 frames have been read, the read is due one second after
        // native_start.
        long due = startNanos + frames * 1_000_000_000L / 48000;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                // Splits the wait into whole milliseconds and the nanosecond remainder.
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the read still returns its data.
                Thread.currentThread().interrupt();
            }
        }
        return size;
    }

    @Implementation
    protected int native_get_timestamp(AudioTimestamp timestamp, int timebase) {
        timestamp.framePosition = frames;
        // Stamped on the elapsed-realtime clock, not on the nanoTime clock used for pacing.
        timestamp.nanoTime = SystemClock.elapsedRealtimeNanos();
        return AudioRecord.SUCCESS;
    }
}
