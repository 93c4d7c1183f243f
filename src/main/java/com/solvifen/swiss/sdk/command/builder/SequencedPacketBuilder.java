/*
 * Builds a nine-byte frame from the prefix, the length 9 in byte 3, the next shared PacketFactory
 * sequence number, the low byte of the shared source id and a zero byte, followed by a checksum of
 * the first eight bytes.
 */
package com.solvifen.swiss.sdk.command.builder;

import com.solvifen.swiss.sdk.util.FileHeaderParser;
import com.solvifen.swiss.sdk.connection.request.PacketRequest;
import com.solvifen.swiss.sdk.packet.PacketBuilder;
import com.solvifen.swiss.sdk.packet.PacketFactory;

public class SequencedPacketBuilder implements PacketBuilder {
	@Override
	public byte[] buildPacket(PacketRequest packet) {
		byte[] frame = new byte[9];
		System.arraycopy(PREFIX, 0, frame, 0, PREFIX.length);
		frame[3] = (byte) 9;
		// The shared counter resets to 0 once it passes 255, so byte 5 cycles through 0 to 255
		// across all callers.
		if (PacketFactory.sequence > 0xFF) {
			PacketFactory.sequence = 0;
		}
		frame[5] = (byte) (PacketFactory.sequence++ & 0xFF);
		frame[6] = (byte) (PacketFactory.sourceId & 0xFF);
		frame[7] = 0;
		frame[8] = FileHeaderParser.checksum(frame, frame.length - 1);
		return frame;
	}
}
