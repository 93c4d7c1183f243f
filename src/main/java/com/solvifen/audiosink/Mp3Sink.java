/*
 * Encodes PCM16 buffers to MP3 as they arrive. prepare creates the LAME encoder for the given rate
 * and channels and opens the output file. write feeds the PCM in pieces the encoder accepts and
 * appends the MP3 bytes it returns, and stop flushes the encoder's remaining output and closes the
 * file. write and stop are synchronized on the sink, and a null encoder marks it closed.
 */
package com.solvifen.audiosink;

import android.content.Context;

import com.solvifen.media.storage.StoragePaths;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * PCM16 little-endian into an MP3 file, encoded by the LAME port jump3r at 128 kbit/s.
 */
public class Mp3Sink extends FileSink {

    private static final int BITRATE_KBPS = 128;
    private LameEncoder encoder;
    private OutputStream out;
    private byte[] mp3Buffer;

    public Mp3Sink() {
        super(null, StoragePaths.MP3_EXTENSION);
    }

    @Override
    public void prepare(Context context, int channels, int sampleRate) throws IOException {
        // Signed 16-bit samples, little-endian.
        AudioFormat source = new AudioFormat(sampleRate, 16, channels, true, false);
        encoder = new LameEncoder(source, BITRATE_KBPS,
                channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
        // One buffer sized by the encoder is reused for every piece and for the final flush.
        mp3Buffer = new byte[encoder.getMP3BufferSize()];
        out = new BufferedOutputStream(new FileOutputStream(openFile()));
        bytesWritten = 0;
    }

    @Override
    public synchronized int write(byte[] pcm) throws IOException {
        if (encoder == null) {
            return -1;
        }
        // With a chunk of 4000 bytes, a 10000-byte buffer is encoded as 4000, 4000 and 2000 bytes.
        int chunk = encoder.getPCMBufferSize();
        for (int off = 0; off < pcm.length; off += chunk) {
            int n = encoder.encodeBuffer(pcm, off, Math.min(chunk, pcm.length - off), mp3Buffer);
            out.write(mp3Buffer, 0, n);
        }
        bytesWritten += pcm.length;
        return pcm.length;
    }

    @Override
    public synchronized void stop() throws IOException {
        if (encoder == null) {
            return;
        }
        // Returns the frames still held inside the encoder; without this the end of the recording
        // would be lost.
        int n = encoder.encodeFinish(mp3Buffer);
        out.write(mp3Buffer, 0, n);
        encoder.close();
        encoder = null;
        out.close();
    }
}
