/*
 * Callbacks a recorder uses to report start, pause and stop.
 */
package com.solvifen.device;

public interface RecordStateListener {

    void onStarted(boolean check);

    void onPaused(boolean fromCamera);

    void onStopped(boolean isEnabled);
}
