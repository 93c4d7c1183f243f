package com.solvifen.swiss.sdk.status;

/**
 * Run status the app reports to the mic with command 29.
 */
public final class RunStatus {

    private RunStatus() {
    }

    public enum Mode {
        FOREGROUND(0),
        BACKGROUND(1);

        private final int value;

        Mode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
