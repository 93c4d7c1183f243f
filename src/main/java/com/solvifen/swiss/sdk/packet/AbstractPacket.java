/*
 * Base for packet builders: encode and buildPacket both return buildPayload, so each subclass
 * builds the whole frame in buildPayload.
 */
package com.solvifen.swiss.sdk.packet;

import com.solvifen.swiss.sdk.connection.request.PacketRequest;

public abstract class AbstractPacket implements PacketBuilder {

    public byte[] encode(PacketRequest request) {
        return buildPayload(request);
    }

    @Override
    public byte[] buildPacket(PacketRequest request) {
        return encode(request);
    }

    public abstract byte[] buildPayload(PacketRequest request);
}
