/*
 * Turns raw PCM bytes into smoothed per-channel peak pairs for a view subclass. prepare sizes a 30
 * ms chunk and an input buffer four chunks long. writeAudio appends data, processes every complete
 * chunk and keeps any remainder for the next call. reset drops both buffers, making writeAudio a
 * no-op until prepare runs again, and results go to the overridable onLeftPeaks and onRightPeaks
 * hooks.
 */
package com.solvifen.peldetia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

public abstract class WaveFormData extends View implements WaveFormSink {

    private int chunkMillis = 30;

    // Buffers
    private ByteBuffer inputBuffer;
    private byte[] chunk;

    private float leftUpper, leftLower;
    private float rightUpper, rightLower;
    private float smoothing = 0.5f;

    public WaveFormData(Context context) {
        super(context);
    }

    public WaveFormData(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaveFormData(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void prepare(int sampleRateInHz, int channelCount) {
        // Byte count for chunkMillis of 16-bit samples. Example: 44100 Hz, 2 channels, 30 ms gives
        // 44100*2*30*2/1000 = 5292 bytes.
        int playableSize = sampleRateInHz * channelCount * chunkMillis * 2 / 1000;

        // Existing buffers are kept, so a later prepare with another format reuses the old sizes
        // until reset clears them.
        if (chunk == null) {
            chunk = new byte[playableSize];
        }

        if (inputBuffer == null) {
            inputBuffer = ByteBuffer.allocateDirect(playableSize * 4);
        }
    }

    @Override
    public void writeAudio(byte[] audioData) {
        if (audioData == null || chunk == null || inputBuffer == null) {
            return;
        }

        // Throws BufferOverflowException if audioData is larger than the free space left after the
        // previous remainder.
        inputBuffer.put(audioData, 0, audioData.length);
        inputBuffer.flip();

        while (inputBuffer.remaining() / chunk.length > 0) {
            inputBuffer.get(chunk);
            processChunk(chunk);
        }

        // compact moves the leftover partial chunk to the front and returns the buffer to write
        // mode.
        inputBuffer.compact();
    }

    private void processChunk(byte[] chunk) {
        if (chunk == null) {
            return;
        }

        short l_left = 0, l_right = 0, l_hi = 0, l_lo = 0;
        short r_left = 0, r_right = 0, r_hi = 0, r_lo = 0;

        // :TODO: we're ignoring the number of channels, instead we just determine the layout and peaks from the raw data
        for (int i = 0, length = chunk.length / 4; i < length; i++) {
            // Each 4-byte frame is read as two little-endian signed 16-bit samples, left first,
            // then right.
            l_left = (short) (chunk[i * 4] & 0xFF | chunk[i * 4 + 1] << 8);
            r_right = (short) (chunk[i * 4 + 2] & 0xFF | chunk[i * 4 + 3] << 8);
            if (i == 0) {
                l_hi = l_lo = l_left;
                r_hi = r_lo = r_right;
            } else {
                if (l_left > l_hi) {
                    l_hi = l_left;
                } else if (l_left < l_lo) {
                    l_lo = l_left;
                }

                if (r_right > r_hi) {
                    r_hi = r_right;
                } else if (r_right < r_lo) {
                    r_lo = r_right;
                }
            }
        }
        updateRight(r_hi, r_lo);
        updateLeft(l_hi, l_lo);
    }

    private void updateRight(short high, short low) {
        // Exponential smoothing: new = sample/32768*(1-smoothing) + old*smoothing. Example: old 0
        // and high 16384 give 0.25.
        rightUpper = ((high / 32768f * (1 - smoothing)) + (rightUpper * smoothing));
        rightLower = ((low / 32768f * (1 - smoothing)) + (rightLower * smoothing));

        onRightPeaks(rightUpper, rightLower);
    }

    public synchronized void onRightPeaks(float prev, float next) {

    }

    private void updateLeft(short high, short low) {
        leftUpper = ((high / 32768f * (1 - smoothing)) + (leftUpper * smoothing));
        leftLower = ((low / 32768f * (1 - smoothing)) + (leftLower * smoothing));

        onLeftPeaks(leftUpper, leftLower);
    }

    public synchronized void onLeftPeaks(float prev, float next) {

    }

    @Override
    public void reset() {
        // The smoothed peak values are not cleared here, so they carry over to the next prepare.
        if (chunk != null) {
            chunk = null;
        }

        if (inputBuffer != null) {
            inputBuffer.clear();
            inputBuffer = null;
        }
    }
}
