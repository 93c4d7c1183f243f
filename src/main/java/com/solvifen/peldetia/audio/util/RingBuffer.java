/*
 * Byte FIFO over a fixed array. write appends at writePos and read consumes from readPos, and each
 * position wraps to index 0 at capacity. One slot is always left empty so that equal positions
 * mean empty, which leaves capacity - 1 bytes usable. Both calls move as many bytes as fit and
 * return the count, so callers must handle short transfers.
 */
package com.solvifen.peldetia.audio.util;

import android.util.Log;

import com.solvifen.util.LogUtils;

public class RingBuffer {
    private final byte[] buffer;
    private final int capacity;
    private int readPos;
    private int writePos;

    public RingBuffer(int size) {
        this.capacity = size;
        this.buffer = new byte[size];
        this.readPos = 0;
        this.writePos = 0;
    }

    /**
     * Example with capacity 8, readPos 2 and writePos 5: 3 bytes are readable and 8 - 5 + 2 - 1 =
     * 4 are free, 7 in total.
     */
    private int available(boolean writing) {
        int length = 0;
        if (writing) {
            if ((this.writePos > this.readPos)) {
                length = this.capacity - this.writePos + this.readPos - 1;

            } else if (this.writePos < this.readPos) {

                length = this.readPos - this.writePos - 1;

            } else {
                length = this.capacity - 1;
            }
        } else {
            if (this.writePos > this.readPos) {
                length = this.writePos - this.readPos;
            } else if (this.writePos < this.readPos) {
                length = this.capacity + this.writePos - this.readPos;

            } else {
                length = 0;
            }
        }

        return length;
    }

    public int getFreeSpace() {
        return available(true);
    }

    /**
     * Drops unread bytes by moving both positions back to 0. The array contents are left as they
     * are.
     */
    public void reset() {
        this.readPos = 0;
        this.writePos = 0;
    }

    /**
     * The offset argument is a byte count: bytes are copied from data[0] up to the smaller of
     * offset and the free space.
     */
    public int write(byte[] data, int offset) {
        if (this.buffer == null || data == null)
            return 0;

        int space = available(true);
        if (space == 0) {
            LogUtils.error(RingBuffer.class.getSimpleName(), "Buffer overrun. Data will not be written");
            return 0;
        }

        int length = Math.min(offset, space);
        for (int i = 0; i < length; i++) {
            this.buffer[(this.writePos++)] = data[i];
            if (this.writePos == this.capacity) {
                this.writePos = 0;
            }
        }

        return length;
    }

    public int getAvailable() {
        return available(false);
    }

    /**
     * Copies into data from index 0, up to the smaller of offset and the readable count. Returns 0
     * and logs when nothing is readable.
     */
    public int read(byte[] data, int offset) {
        if (this.buffer == null || data == null) {
            return 0;
        }
        int length = available(false);
        if (length == 0) {
            Log.d(RingBuffer.class.getSimpleName(), "No data");
            return 0;
        }

        length = Math.min(offset, length);
        for (int i = 0; i < length; i++) {
            data[i] = this.buffer[(this.readPos++)];
            if (this.readPos == this.capacity) {
                this.readPos = 0;
            }
        }

        return length;
    }

}
