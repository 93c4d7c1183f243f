/*
 * Runs once per Timer tick to count down ActDeviceAuth.countdownSeconds on the get-code button,
 * then restores and re-enables the button and cancels the timer when the count reaches zero.
 */
package com.torbelio.voice.mobile.ui;

import com.torbelio.mike.R;

import java.util.Timer;
import java.util.TimerTask;

class VerificationCountdownTask extends TimerTask {
    final ActDeviceAuth auth;
    final Timer timer;

    VerificationCountdownTask(ActDeviceAuth auth, Timer timer) {
        this.auth = auth;
        this.timer = timer;
    }

    @Override
    public void run() {
        // Starting from 60, the button shows 60 down to 1 over 60 ticks, and the 61st tick finds 0
        // and restores it.
        if (auth.countdownSeconds == 0) {
            auth.runOnUiThread(() -> {
                auth.getCodeButton.setBackgroundResource(R.drawable.bg_get_verification_code);
                auth.getCodeButton.setTextColor(auth.getResources().getColor(R.color.color_setting_right_text_red));
                auth.getCodeButton.setText(auth.getString(R.string.str_get_verification_code));
                auth.getCodeButton.setClickable(true);
            });
            // Cancelling from inside run stops further ticks; the current run still finishes.
            timer.cancel();
        } else {
            // Copied before the decrement because the UI-thread lambda may run after
            // countdownSeconds has already changed.
            final int seconds = auth.countdownSeconds;
            auth.runOnUiThread(() -> auth.getCodeButton.setText(
                    String.format(auth.getString(R.string.str_get_verification_code_countdown),
                            seconds)));
            auth.countdownSeconds--;
        }
    }
}
