/*
 * Contract for an opened audio file that reports its duration, name, sample rate and channel
 * count.
 */
package com.example.flac;

import java.io.Closeable;

public interface AudioFile extends Closeable {

    boolean open(String fileName);

    long getDuration();

    String getFileName();

    int getSampleRate();

    int getChannels();

}
