package com.solvifen.swiss.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays device audio back on the phone (monitoring) and keeps the last processed block so it can
 * be read back.
 */
public final class AudioPlayer {
    private static final AudioPlayer INSTANCE = new AudioPlayer();
    private AudioTrack track;
    private int sampleRate;
    private int channels;
    private int channel;
    private byte[] lastBlock = new byte[0];

    private AudioPlayer() {
    }

    public static AudioPlayer getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a new track only when the format changes.
     */
    public synchronized void configure(int sampleRate, int channels, int channel) {
        if (track != null && this.sampleRate == sampleRate && this.channels == channels && this.channel == channel) {
            return;
        }
        if (track != null) {
            track.release();
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.channel = channel;
        int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, config, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, config, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minSize, 4096), AudioTrack.MODE_STREAM);
        track.play();
    }

    public synchronized void write(byte[] data, int len) {
        if (track != null && data != null) {
            track.write(data, 0, Math.min(len, data.length));
        }
    }

    public synchronized void process(byte[] data) {
        if (data != null) {
            lastBlock = data.clone();
        }
    }

    /**
     * Fills buffer from the last processed block; the rest stays zero.
     */
    public synchronized void read(byte[] buffer) {
        System.arraycopy(lastBlock, 0, buffer, 0, Math.min(buffer.length, lastBlock.length));
    }
}
