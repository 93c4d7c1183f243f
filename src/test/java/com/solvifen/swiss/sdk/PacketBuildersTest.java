/*
 * Checks the byte layout of outgoing frames from each packet builder and from
 * DefaultCommandEncoder, comparing against hex strings from HexUtils. Every expected frame starts
 * with FF5A, followed by a type byte or by fields written big-endian. Some builders take a
 * PacketRequest directly. The encoder instead picks a frame from a key and an int or byte-array
 * value, and returns null when none fits. The sequenced test sets PacketFactory's static sequence
 * and sourceId first, and both show up in the output.
 */
package com.solvifen.swiss.sdk;

import com.solvifen.cameraman.ble.HexUtils;
import com.solvifen.swiss.sdk.command.builder.LengthPacketBuilder;
import com.solvifen.swiss.sdk.command.builder.OtaPacketBuilder;
import com.solvifen.swiss.sdk.command.builder.SequencedPacketBuilder;
import com.solvifen.swiss.sdk.command.builder.TimestampPacketBuilder;
import com.solvifen.swiss.sdk.connection.command.DefaultCommandEncoder;
import com.solvifen.swiss.sdk.connection.request.PacketRequest;
import com.solvifen.swiss.sdk.packet.PacketFactory;
import com.solvifen.swiss.sdk.util.FileHeaderParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PacketBuildersTest {

    private static String hex(byte[] bytes) {
        return HexUtils.bytesToHex(bytes);
    }

    @Test
    public void commandFrameCarriesKeyAndValueAfterTheHeader() {
        // 300 becomes 012C and 34 becomes 0022, each two bytes big-endian after FF5A. The encoder
        // writes key 34 and then value 3 the same way.
        assertEquals("FF5A012C0022", hex(new LengthPacketBuilder().encode(new PacketRequest(0, 300, 34, null))));
        assertEquals("FF5A00220003", hex(new DefaultCommandEncoder().encode(34, 3)));
    }

    @Test
    public void commandValueWithAFullLowByteGoesOutBigEndian() {
        // Command 5 (the register) with 255 and 510: the mic reads high << 8 | low.
        assertEquals("FF5A000500FF", hex(new DefaultCommandEncoder().encode(5, 255)));
        // 510 is 1 * 256 + 254, so the high byte is 01 and the low byte FE.
        assertEquals("FF5A000501FE", hex(new DefaultCommandEncoder().encode(5, 510)));
    }

    @Test
    public void firmwareStagesFrameTheValueOrPassTheChunk() {
        OtaPacketBuilder builder = new OtaPacketBuilder();
        // With a first argument of 0, the request's value goes out as four bytes after FF5AF000;
        // with 2, the value 300 goes out as 0000012C.
        assertEquals("FF5AF00001020304", hex(builder.encode(new PacketRequest(0, 0, 0x01020304, null))));
        assertEquals("FF5AF0000000012C", hex(builder.encode(new PacketRequest(2, 0, 300, null))));
        byte[] chunk = {1, 2, 3};
        // With 1 the chunk is returned as is, and with 3 there is no frame.
        assertArrayEquals(chunk, builder.encode(new PacketRequest(1, 0, 0, chunk)));
        assertNull(builder.encode(new PacketRequest(3, 0, 0, null)));
        assertArrayEquals(chunk, new DefaultCommandEncoder().encode(1, chunk));
    }

    @Test
    public void encoderHasNoFrameForMissingOrMismatchedValues() {
        DefaultCommandEncoder encoder = new DefaultCommandEncoder();
        assertNull(encoder.encode(34, null));
        // Key 34 takes an int, so a byte array gets null; KEY_AUTH takes bytes, so an int gets
        // null.
        assertNull(encoder.encode(34, new byte[]{1}));
        assertNull(encoder.encode(DefaultCommandEncoder.KEY_AUTH, 5));
    }

    @Test
    public void sequencedFrameWrapsItsCounterAndEndsInAChecksum() {
        PacketFactory.sequence = 255;
        PacketFactory.sourceId = 1;
        SequencedPacketBuilder builder = new SequencedPacketBuilder();
        // Starting from 255, the first frame carries FF at byte 5 with source id 01 after it, and
        // the second wraps the counter to 0.
        byte[] last = builder.buildPacket(null);
        byte[] wrapped = builder.buildPacket(null);
        assertEquals("FF5AF20900FF0100", hex(last).substring(0, 16));
        assertEquals(0, wrapped[5]);
        // Byte 8 must equal FileHeaderParser.checksum called on the frame with 8 as its second
        // argument.
        assertEquals(FileHeaderParser.checksum(wrapped, 8), wrapped[8]);
    }

    @Test
    public void timeSyncSendsTheGivenTimeOrTheTimeSinceTheLastSync() {
        // 12345678 is 0x00BC614E, written big-endian after FF5A.
        assertEquals("FF5A00BC614E", hex(new TimestampPacketBuilder().encode(new PacketRequest(0, 0, 12345678, null))));
        byte[] sync = new DefaultCommandEncoder().encode(DefaultCommandEncoder.KEY_TIME_SYNC, 1000);
        // A time sync produces two six-byte frames back to back, each carrying 1000 as 03E8.
        assertEquals("FF5A001603E8FF5A000003E8", hex(sync));
    }

    @Test
    public void authResponsePutsTheSerialAtOffsetFour() {
        byte[] frame = new DefaultCommandEncoder().encode(DefaultCommandEncoder.KEY_AUTH, new byte[]{9, 8});
        assertEquals(20, frame.length);
        // In a 20-byte frame, the serial bytes 09 08 sit at offsets 4 and 5 after FF5AF110,
        // followed by a zero.
        assertEquals("FF5AF110090800", hex(frame).substring(0, 14));
    }
}
