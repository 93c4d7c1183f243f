package com.solvifen.swiss.sdk.util;

/**
 * Byte-level helpers for frames and firmware file headers.
 */
public final class FileHeaderParser {
    /**
     * Key the firmware header is scrambled with: each header byte is XORed with it, byte by byte.
     */
    private static final byte[] HEADER_KEY = {0x53, 0x57, 0x49, 0x53, 0x53};

    private FileHeaderParser() {
    }

    /**
     * Sum of the first len bytes, unsigned, kept to its low eight bits.
     */
    public static byte checksum(byte[] data, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) (sum & 0xFF);
    }

    /**
     * Big-endian 16-bit value from a high and a low byte.
     */
    public static int readLength(byte[] header, int hiIdx, int loIdx) {
        return ((header[hiIdx] & 0xFF) << 8) | (header[loIdx] & 0xFF);
    }

    /**
     * Unscrambles the 20-byte firmware header; decoding an encoded header gives it back.
     */
    public static byte[] decode(byte[] header) {
        byte[] out = new byte[header.length];
        for (int i = 0; i < header.length; i++) {
            out[i] = (byte) (header[i] ^ HEADER_KEY[i % HEADER_KEY.length]);
        }
        return out;
    }

    /**
     * Big-endian value of bytes from..to, both included.
     */
    public static long readValue(byte[] data, int from, int to) {
        long value = 0;
        for (int i = from; i <= to; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }
}
