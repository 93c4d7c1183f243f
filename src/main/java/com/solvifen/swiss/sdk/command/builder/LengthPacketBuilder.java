package com.solvifen.swiss.sdk.command.builder;

import com.solvifen.swiss.sdk.connection.request.PacketRequest;
import com.solvifen.swiss.sdk.packet.AbstractPacket;
import com.solvifen.swiss.sdk.packet.PacketBuilder;

public class LengthPacketBuilder extends AbstractPacket {
	@Override
	public byte[] buildPayload(PacketRequest packet) {
		byte[] frame = new byte[6];
		System.arraycopy(PacketBuilder.HEADER, 0, frame, 0, PacketBuilder.HEADER.length);
		// Each field takes two bytes: a high byte from division by 256 and the raw low eight bits.
		// A count of 300 gives 01 2C.
		frame[2] = (byte) (packet.getCount() / 256 & 0xFF);
		frame[3] = (byte) (packet.getCount() & 0xFF);
		frame[4] = (byte) (packet.getValue() / 256 & 0xFF);
		frame[5] = (byte) (packet.getValue() & 0xFF);
		return frame;
	}
}
