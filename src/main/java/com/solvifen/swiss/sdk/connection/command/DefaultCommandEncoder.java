/*
 * Picks one of five packet builders from the key and the runtime type of the value and returns the
 * bytes that builder makes. A null result means nothing is to be sent. The builders are created
 * once per encoder and reused for every call. Type checks come before every cast, so a value of
 * the wrong type yields null rather than a ClassCastException.
 */
package com.solvifen.swiss.sdk.connection.command;

import com.solvifen.swiss.sdk.command.builder.AuthResponsePacketBuilder;
import com.solvifen.swiss.sdk.command.builder.LengthPacketBuilder;
import com.solvifen.swiss.sdk.command.builder.OtaPacketBuilder;
import com.solvifen.swiss.sdk.command.builder.SequencedPacketBuilder;
import com.solvifen.swiss.sdk.command.builder.TimestampPacketBuilder;
import com.solvifen.swiss.sdk.connection.request.PacketRequest;
import com.solvifen.swiss.sdk.protocol.Commands;

/**
 * Keys 0, 1 and 2 are the firmware stages (length, chunk, checksum); 22 syncs the time (a command
 * frame followed by a timestamp frame); 23 sends a sequenced sync frame; 24 answers the serial-number
 * authentication with the given bytes. Every other key with an int value is a command frame:
 * HEADER, key and value.
 */
public class DefaultCommandEncoder implements CommandEncoder {
    public static final int KEY_TIME_SYNC = 22;
    public static final int KEY_SEQUENCE = 23;
    public static final int KEY_AUTH = 24;

    private final OtaPacketBuilder otaBuilder = new OtaPacketBuilder();
    private final LengthPacketBuilder commandBuilder = new LengthPacketBuilder();
    private final TimestampPacketBuilder timestampBuilder = new TimestampPacketBuilder();
    private final SequencedPacketBuilder sequencedBuilder = new SequencedPacketBuilder();
    private final AuthResponsePacketBuilder authBuilder = new AuthResponsePacketBuilder();

    @Override
    public <T> byte[] encode(int key, T value) {
        if (value == null) {
            return null;
        }
        // For stages 0 to 2 the key itself becomes the request stage: a byte[] goes in as the
        // payload with value 0, an Integer goes in as the value with no payload, and any other
        // type gives null.
        if (key >= 0 && key <= 2) {
            if (value instanceof byte[]) {
                return otaBuilder.encode(new PacketRequest(key, 0, 0, (byte[]) value));
            }
            if (value instanceof Integer) {
                return otaBuilder.encode(new PacketRequest(key, 0, (Integer) value, null));
            }
            return null;
        }
        if (key == KEY_AUTH) {
            // Only a byte[] can answer the authentication; the request carries the 0xF1 opcode in
            // its stage slot.
            if (!(value instanceof byte[])) {
                return null;
            }
            return authBuilder.encode(new PacketRequest(Commands.AuthOpcode.SN_AUTH_RESPONSE.getCode(), 0, 0, (byte[]) value));
        }
        // Every remaining key needs an Integer, which is unboxed once for the branches below.
        if (!(value instanceof Integer)) {
            return null;
        }
        int intValue = (Integer) value;
        if (key == KEY_SEQUENCE) {
            return sequencedBuilder.buildPacket(new PacketRequest(0, 0, intValue, null));
        }
        // A plain command puts the key in the count slot and the int in the value slot; for key 22
        // the same command frame comes first and the timestamp frame is appended after it.
        byte[] command = commandBuilder.encode(new PacketRequest(0, key, intValue, null));
        if (key == KEY_TIME_SYNC) {
            return concat(command, timestampBuilder.encode(new PacketRequest(0, 0, intValue, null)));
        }
        return command;
    }

    /**
     * Joins two frames into a new array with a first: a of 3 bytes and b of 4 bytes give 7 bytes.
     * Neither argument may be null.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
