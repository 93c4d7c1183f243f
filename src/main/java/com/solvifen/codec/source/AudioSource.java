/*
 * Common contract for file-backed audio sources: open a path, pull data with read(byte[]), move by
 * milliseconds with seek, and release with stop or close. As a Closeable, a source works with
 * try-with-resources.
 */
package com.solvifen.codec.source;

import java.io.Closeable;
import java.io.IOException;

public interface AudioSource extends Closeable {
    boolean open(String filePath);

    int read(byte[] buffer) throws Exception;

    void seek(long timeMs) throws Exception;

    @Override
    void close() throws IOException;

    void stop() throws IOException;

    long getDuration();

    String getFileName();

    int getChannels();

    int getSampleRate();

    long getFileSize();

    String getFilePath();

    int getBitrate();

    String getCodecName();

    String getMimeType();
}
