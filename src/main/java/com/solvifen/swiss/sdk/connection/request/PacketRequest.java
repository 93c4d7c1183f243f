package com.solvifen.swiss.sdk.connection.request;

/**
 * What one outbound frame carries: a stage (or opcode), a count, a value and an optional payload.
 */
public class PacketRequest {
    private final int stage;
    private final int count;
    private final int value;
    private final byte[] payload;

    public PacketRequest(int stage, int count, int value, byte[] payload) {
        this.stage = stage;
        this.count = count;
        this.value = value;
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getStage() {
        return stage;
    }

    public int getCount() {
        return count;
    }

    public int getValue() {
        return value;
    }
}
