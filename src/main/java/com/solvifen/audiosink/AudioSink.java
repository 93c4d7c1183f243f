package com.solvifen.audiosink;

import android.content.Context;

import java.io.IOException;

/**
 * A file that recorded PCM16 is written into: prepare opens it, write appends PCM, stop closes it.
 */
public interface AudioSink {

    /**
     * Opens the output file for PCM16 of the given channel count and sample rate.
     */
    void prepare(Context context, int channels, int sampleRate) throws IOException;

    /**
     * Takes one PCM16 buffer and returns the number of PCM bytes taken.
     */
    int write(byte[] pcm) throws Exception;

    /**
     * Finishes and closes the file.
     */
    void stop() throws IOException;

    /**
     * The file name with its extension, without directory.
     */
    String getFileName();

    String getFilePath();

    /**
     * Same file as getFilePath.
     */
    String getOutputPath();

    /**
     * PCM bytes taken by write since prepare.
     */
    long getBytesWritten();
}
