/*
 * Callback pair delivering either an AudioFrame or a RecordChunk, each with an integer code.
 */
package com.solvifen.swiss.listener;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.core.model.RecordChunk;

public interface ResultListener {
    void onFrameReady(AudioFrame audioFrame, int code);

    void onRecordReady(RecordChunk audioChunk, int code);
}
