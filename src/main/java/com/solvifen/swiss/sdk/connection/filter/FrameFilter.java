package com.solvifen.swiss.sdk.connection.filter;

import com.solvifen.swiss.sdk.audio.AudioPipeline;

public interface FrameFilter {
    /**
     * Returns the audio of an audio frame (an 8-byte head whose byte 7 is the bitrate, then the
     * samples), or null for any other frame, which goes to the pipeline instead.
     */
    byte[] filter(byte[] frame, AudioPipeline pipeline);
}
