package com.solvifen.swiss.sdk.config;

import java.util.UUID;

public final class Uuids {
    /**
     * The standard Serial Port Profile service.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Uuids() {
    }
}
