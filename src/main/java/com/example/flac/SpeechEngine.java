package com.example.flac;

import java.util.List;

/**
 * A speech-to-text service. speeches holds [start, end] pairs in seconds of audioFile; the callback
 * gets one transcript per segment, in segment order.
 */
public interface SpeechEngine {
    void recognize(String audioFile, List<List<Double>> speeches, String language, SubtitleGenerator.ResultCallback callback);
}
