/*
 * Plays PCM16 through a streaming AudioTrack and counts the bytes written, so callers can read the
 * playback position in milliseconds. open creates and starts the track and sizes the staging
 * buffers. write collects incoming data and passes it on only in blocks of the platform minimum
 * size. close releases everything and resets the count.
 */
package com.solvifen.recording;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.solvifen.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioTrackWriter {

    private AudioTrack audioTrack;

    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private int streamType;
    /**
     * 已经播放的字节数
     */
    private double playedBytes;
    private byte[] writeBuffer;
    private ByteBuffer pendingBuffer;

    /**
     * Does nothing and returns -1 when a track is already open; otherwise it returns the minimum
     * buffer size. A channel value other than 1 or 2 leaves streamType at its previous value.
     */
    public int open(int channel, int sampleRate) {
        int result = -1;
        if (audioTrack == null) {

            if (channel == 1) {
                streamType = AudioFormat.CHANNEL_OUT_MONO;
            } else if (channel == 2) {
                streamType = AudioFormat.CHANNEL_OUT_STEREO;
            }

            int minBuffer = AudioTrack.getMinBufferSize(sampleRate, streamType, audioFormat);

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, streamType,
                    audioFormat, minBuffer * 2, AudioTrack.MODE_STREAM);

            writeBuffer = new byte[minBuffer];
            // At most minBuffer - 1 bytes are left over between writes, so any write of up to
            // minBuffer + 1 bytes always fits. Larger writes grow the buffer in write().
            pendingBuffer = ByteBuffer.allocateDirect(minBuffer * 2);
            result =  minBuffer;

            LogUtils.error("AudioTrackDevice", "audioMinBufferSize = "+result);

            audioTrack.play();
        }

        return result;
    }

    public void setPlayedBytes(double bytes) {
        this.playedBytes = bytes;
    }

    public double getPlayedBytes() {
        return playedBytes;
    }

    /**
     * Dividing bytes by the channel count and 2 bytes per sample gives frames, and frames over the
     * sample rate give seconds. Example: 192000 bytes, stereo, 48000 Hz → 192000 / 2 / 2 / 48000 ×
     * 1000 = 1000 ms.
     */
    public double getPlaybackMillis() {
        double duration = 0;
        if (audioTrack != null) {
            duration = getPlayedBytes() / audioTrack.getChannelCount() / 2.0
                    / audioTrack.getSampleRate() * 1000;
        }
        return duration;
    }

    /**
     * Returns the result of the last AudioTrack write in this call, or -1 when no full block was
     * ready. Example with a 3840-byte block: 1000 bytes pending plus 5000 new gives 6000, so one
     * block of 3840 is written and 2160 are kept for the next call.
     */
    public int write(byte[] data) throws Exception {
        int result = -1;
        if (data.length > 0 && audioTrack != null && pendingBuffer != null && writeBuffer != null) {
            if (pendingBuffer.remaining() < data.length) {
                // The new buffer is sized exactly to the pending bytes plus the new data, so it is
                // full after the put.
                ByteBuffer grown = ByteBuffer.allocateDirect(pendingBuffer.position() + data.length);
                pendingBuffer.flip();
                grown.put(pendingBuffer);
                pendingBuffer = grown;
            }
            pendingBuffer.put(data);
            pendingBuffer.flip();

            while (pendingBuffer.remaining() / writeBuffer.length > 0) {
                pendingBuffer.get(writeBuffer);
                result = audioTrack.write(writeBuffer, 0, writeBuffer.length);
                // The count grows by the block length, whatever the write returned.
                addPlayedBytes(writeBuffer.length);
            }

            // compact moves the leftover bytes to the front and restores write mode for the next
            // call.
            pendingBuffer.compact();
        }

        return result;
    }

    /**
     * close() resets the played-byte count, so getPlaybackMillis starts again from 0. A player's
     * release and its end of data can both close it, on two threads.
     */
    public synchronized void close() throws IOException {
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }

        if (pendingBuffer != null) {
            pendingBuffer.clear();
            pendingBuffer = null;
        }

        if (writeBuffer != null) {
            writeBuffer = null;
        }

        playedBytes = 0;
        setPlayedBytes(0);
    }

    public void addPlayedBytes(double bytes) {
        playedBytes += bytes;
        setPlayedBytes(playedBytes);
    }
}
