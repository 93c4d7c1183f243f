/*
 * Writes PCM16 straight into a WAV file. prepare truncates the file and writes a header whose
 * sizes are zero, write appends raw PCM after it, and stop seeks back to offset 0 and rewrites the
 * header with the byte count gathered by write. The lengths in the file are correct only after
 * stop; a null file makes write return -1 and stop return quietly.
 */
package com.solvifen.audiosink;

import android.content.Context;

import com.solvifen.media.storage.StoragePaths;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PCM16 into a RIFF/WAVE file: a 44-byte header whose sizes are filled in by stop().
 */
public class WavSink extends FileSink {

    private static final int HEADER_SIZE = 44;
    private RandomAccessFile file;
    private int channels;
    private int sampleRate;

    public WavSink() {
        super(null, StoragePaths.WAV_EXTENSION);
    }

    @Override
    public void prepare(Context context, int channels, int sampleRate) throws IOException {
        this.channels = channels;
        this.sampleRate = sampleRate;
        file = new RandomAccessFile(openFile(), "rw");
        // Truncating drops older, longer content at the same path so no stale bytes follow the new
        // data.
        file.setLength(0);
        file.write(header(0));
        bytesWritten = 0;
    }

    @Override
    public synchronized int write(byte[] pcm) throws IOException {
        if (file == null) {
            return -1;
        }
        file.write(pcm);
        bytesWritten += pcm.length;
        return pcm.length;
    }

    @Override
    public synchronized void stop() throws IOException {
        if (file == null) {
            return;
        }
        file.seek(0);
        // bytesWritten equals the data length here, since each write adds its buffer's size.
        file.write(header(bytesWritten));
        file.close();
        file = null;
    }

    private byte[] header(long dataSize) {
        // Samples are always 2 bytes: 44100 Hz stereo gives 176400 bytes per second.
        int byteRate = sampleRate * channels * 2;
        byte[] h = new byte[HEADER_SIZE];
        putText(h, 0, "RIFF");
        // The RIFF size is the data plus the 36 header bytes after this field, cast to int.
        putInt(h, 4, (int) (dataSize + 36));
        putText(h, 8, "WAVE");
        putText(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, channels);
        putInt(h, 24, sampleRate);
        putInt(h, 28, byteRate);
        putShort(h, 32, channels * 2);
        putShort(h, 34, 16);
        putText(h, 36, "data");
        putInt(h, 40, (int) dataSize);
        return h;
    }

    private static void putText(byte[] b, int off, String s) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) s.charAt(i);
    }

    private static void putInt(byte[] b, int off, int v) {
        // Stores v little-endian, least significant byte first.
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }
}
