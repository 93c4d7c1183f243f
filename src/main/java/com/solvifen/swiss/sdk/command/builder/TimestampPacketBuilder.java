/*
 * Builds a six-byte frame of the shared header plus a 32-bit big-endian time. The time is the
 * request value if nonzero, or else SystemClock.elapsedRealtime() minus
 * PacketFactory.lastTimestamp.
 */
package com.solvifen.swiss.sdk.command.builder;

import android.os.SystemClock;

import com.solvifen.swiss.sdk.connection.request.PacketRequest;
import com.solvifen.swiss.sdk.packet.AbstractPacket;
import com.solvifen.swiss.sdk.packet.PacketBuilder;
import com.solvifen.swiss.sdk.packet.PacketFactory;

public class TimestampPacketBuilder extends AbstractPacket {
	@Override
	public byte[] buildPayload(PacketRequest packet) {
		byte[] frame = new byte[6];
		System.arraycopy(PacketBuilder.HEADER, 0, frame, 0, PacketBuilder.HEADER.length);

		long currentTimestamp = packet.getValue();
		if (packet.getValue() == 0) {
			currentTimestamp = SystemClock.elapsedRealtime() - PacketFactory.lastTimestamp;
		}
		// Only the low 32 bits of the long are kept. For example, 70000 is written as 00 01 11 70.
		frame[2] = (byte) (currentTimestamp >> 24 & 0xFF);
		frame[3] = (byte) (currentTimestamp >> 16 & 0xFF);
		frame[4] = (byte) (currentTimestamp >> 8 & 0xFF);
		frame[5] = (byte) (currentTimestamp & 0xFF);
		return frame;
	}
}
