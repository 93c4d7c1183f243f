package com.solvifen.swiss.sdk.packet;

public final class PacketFactory {
    public static int sequence = 0;
    public static int sourceId = 0;
    /**
     * Elapsed-realtime milliseconds of the last time sync; timestamps are sent relative to it.
     */
    public static long lastTimestamp = 0;

    private PacketFactory() {
    }
}
