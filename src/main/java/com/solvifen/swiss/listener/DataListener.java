/*
 * Single callback delivering an AudioBuffer together with an integer code.
 */
package com.solvifen.swiss.listener;

import com.solvifen.swiss.core.model.AudioBuffer;

public interface DataListener {
    void onBufferReady(AudioBuffer audioBuffer, int code);

}
