/*
 * Streams PCM16 buffers into an AAC file. prepare opens the output and starts MediaCodecAac on it,
 * write queues each buffer and counts its bytes, and stop ends encoding and closes the file. A
 * null encoder marks the sink closed: before prepare, after a failed start and after stop, write
 * returns -1 and stop does nothing.
 */
package com.solvifen.audiosink;

import android.content.Context;

import com.solvifen.aac.MediaCodecAac;
import com.solvifen.media.storage.StoragePaths;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * PCM16 into an ADTS AAC file, encoded by MediaCodec through MediaCodecAac.
 */
public class AacSink extends FileSink {

    private static final int BITRATE = 128000;
    private MediaCodecAac encoder;
    private OutputStream out;

    /**
     * @param path the output file, or null for a new file in StoragePaths.audioDir
     */
    public AacSink(String path) {
        super(path, StoragePaths.AAC_EXTENSION);
    }

    @Override
    public void prepare(Context context, int channels, int sampleRate) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(openFile()));
        encoder = new MediaCodecAac();
        // A negative return means the encoder did not start; the stream is closed here and the
        // caller gets an IOException.
        if (encoder.startEncoder(BITRATE, channels, sampleRate, 16, out) < 0) {
            out.close();
            encoder = null;
            throw new IOException("AAC encoder not available");
        }
        bytesWritten = 0;
    }

    @Override
    public synchronized int write(byte[] pcm) throws Exception {
        if (encoder == null) {
            return -1;
        }
        encoder.queueInput(pcm);
        bytesWritten += pcm.length;
        return pcm.length;
    }

    @Override
    public synchronized void stop() throws IOException {
        if (encoder == null) {
            return;
        }
        // The encoder is stopped before out is closed because it writes into out.
        encoder.stopEncoding();
        encoder = null;
        out.close();
    }
}
