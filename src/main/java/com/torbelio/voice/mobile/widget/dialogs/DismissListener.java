package com.torbelio.voice.mobile.widget.dialogs;

/**
 * Told when a dialog or sheet goes away: onDismiss when it closes, onCancel when it is cancelled.
 */
public interface DismissListener {
    void onDismiss();

    void onCancel();
}
