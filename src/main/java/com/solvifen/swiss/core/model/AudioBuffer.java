package com.solvifen.swiss.core.model;

/**
 * Audio buffer handed to DataListener.onBufferReady.
 */
public class AudioBuffer {
}
