package com.solvifen.swiss.sdk.relay;

public final class RelayConfig {
    /**
     * Per device index: feed every received frame to the encoder while streaming.
     */
    public static final boolean[] ENABLED = {true, true};

    private RelayConfig() {
    }
}
