package com.solvifen.swiss.sdk.packet;

import com.solvifen.swiss.sdk.connection.request.PacketRequest;

/**
 * Builds one outbound frame. Every frame starts with FF 5A, the same two bytes that start the
 * frames the mic sends; the third byte tells the frame kinds apart (F0 and up are not commands).
 */
public interface PacketBuilder {
    byte[] HEADER = {(byte) 0xFF, 0x5A};
    byte[] PREFIX = {(byte) 0xFF, 0x5A, (byte) 0xF2};
    /**
     * Four bytes of prefix followed by room for a 16-byte serial number.
     */
    byte[] AUTH_PREFIX = {(byte) 0xFF, 0x5A, (byte) 0xF1, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    byte[] buildPacket(PacketRequest request);
}
