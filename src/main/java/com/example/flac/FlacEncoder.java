package com.example.flac;

import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACFileOutputStream;
import net.sourceforge.javaflacencoder.StreamConfiguration;

import java.io.IOException;

/**
 * Encodes a time range of a 16-bit PCM WAV into a FLAC file with the WAV's rate and channels
 * (16 kHz mono after the FFmpeg step), using the pure-Java javaFlacEncoder.
 */
public class FlacEncoder {

    public FlacEncoder() {
    }

    /**
     * Returns true when the FLAC file was written.
     */
    public boolean encodeFileByRange(String wavPath, String flacOut, float startSec, float endSec) {
        WavReader reader = new WavReader();
        if (!reader.open(wavPath)) {
            reader.close();
            return false;
        }
        try {
            int channels = reader.getChannels();
            int rate = reader.getSampleRate();
            int frameBytes = channels * reader.getBytesPerSample();
            if (reader.getBytesPerSample() != 2) {
                return false;
            }
            int startFrame = Math.max(0, (int) (startSec * rate));
            int endFrame = Math.min((int) reader.getFrameCount(), (int) (endSec * rate));
            if (endFrame <= startFrame) {
                return false;
            }
            // readFrames reads from the current position, which open() left at the data start.
            reader.readFrames(startFrame);
            byte[] pcm = reader.readFrames(endFrame - startFrame);
            int frames = pcm.length / frameBytes;
            int[] samples = new int[frames * channels];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            }

            StreamConfiguration config = new StreamConfiguration();
            config.setChannelCount(channels);
            config.setSampleRate(rate);
            config.setBitsPerSample(16);
            FLACEncoder encoder = new FLACEncoder();
            encoder.setStreamConfiguration(config);
            FLACFileOutputStream out = new FLACFileOutputStream(flacOut);
            try {
                encoder.setOutputStream(out);
                encoder.openFLACStream();
                encoder.addSamples(samples, frames);
                encoder.encodeSamples(frames, true);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            reader.close();
        }
    }
}
