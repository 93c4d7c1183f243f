/*
 * Builds an authentication-response frame: encode keeps the request's payload, and buildPayload
 * copies the shared auth prefix plus that kept payload into a frame as long as the prefix when the
 * stage is the auth-response opcode.
 */
package com.solvifen.swiss.sdk.command.builder;

import com.solvifen.swiss.sdk.connection.request.PacketRequest;
import com.solvifen.swiss.sdk.packet.AbstractPacket;
import com.solvifen.swiss.sdk.packet.PacketBuilder;
import com.solvifen.swiss.sdk.protocol.Commands;

public class AuthResponsePacketBuilder extends AbstractPacket {
	private byte[] lastPayload = null;

	@Override
	public byte[] encode(PacketRequest packet) {
		this.lastPayload = packet.getPayload();
		return super.encode(packet);
	}

	@Override
	public byte[] buildPayload(PacketRequest packet) {
		byte[] frame = new byte[PacketBuilder.AUTH_PREFIX.length];
		// For any other stage, the frame stays all zeros at the prefix's length.
		if (Commands.AuthOpcode.SN_AUTH_RESPONSE.getCode() == packet.getStage()) {
			System.arraycopy(PacketBuilder.AUTH_PREFIX, 0, frame, 0, PacketBuilder.AUTH_PREFIX.length);
			// This reads the payload that encode stored, so encode must run first on this
			// instance. The payload starts at index 4 and must fit in the bytes that remain.
			System.arraycopy(lastPayload, 0, frame, 4, lastPayload.length);
		}
		return frame;
	}
}
