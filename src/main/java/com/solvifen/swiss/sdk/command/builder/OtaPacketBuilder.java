/*
 * Builds over-the-air update frames by stage. Stages 0 and 2 get an eight-byte header with the OTA
 * opcode and the request value. Stage 1 sends the payload that encode stored just before. Any
 * other stage yields null.
 */
package com.solvifen.swiss.sdk.command.builder;

import com.solvifen.swiss.sdk.connection.request.PacketRequest;
import com.solvifen.swiss.sdk.packet.AbstractPacket;
import com.solvifen.swiss.sdk.packet.PacketBuilder;
import com.solvifen.swiss.sdk.protocol.Commands.Opcode;

public class OtaPacketBuilder extends AbstractPacket {
	private byte[] lastPayload = null;

	private byte[] buildHeader(PacketRequest packet) {
		byte[] otaHeader = new byte[8];
		System.arraycopy(PacketBuilder.HEADER, 0, otaHeader, 0, PacketBuilder.HEADER.length);
		otaHeader[2] = (byte) Opcode.BLUETOOTH_OTA.getCode();
		otaHeader[3] = 0x00;
		final int value = packet.getValue();
		// The value is written big-endian into bytes 4 to 7. For example, 0x01020304 becomes 01 02
		// 03 04.
		otaHeader[4] = (byte) (value >> 24 & 0xFF);
		otaHeader[5] = (byte) (value >> 16 & 0xFF);
		otaHeader[6] = (byte) (value >> 8 & 0xFF);
		otaHeader[7] = (byte) (value & 0xFF);
		return otaHeader;
	}

	@Override
	public byte[] encode(PacketRequest packet) {
		this.lastPayload = packet.getPayload();
		return super.encode(packet);
	}

	@Override
	public byte[] buildPayload(PacketRequest packet) {
		byte[] command = null;
		if (packet.getStage() == 0 || 2 == packet.getStage()) {
			command = buildHeader(packet);
		} else if (1 == packet.getStage()) {
			command = this.lastPayload;
		}
		return command;
	}
}
