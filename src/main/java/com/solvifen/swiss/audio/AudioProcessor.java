/*
 * Processes 16-bit little-endian PCM frames in three steps: optional gain, native noise
 * suppression at the 48000 rate the upsampler produces, then resampling to the chosen output rate.
 * initialize builds two NoiseSuppression instances and the 44100/48000 resamplers. setNoiseMode
 * picks which suppressor is current, and setNoiseLevel turns suppression on or off and sets its
 * strength. processFrame runs the steps in that order. Bytes that do not fill a whole suppressor
 * frame are kept in pendingBuffer for the next call, so consecutive calls must belong to one
 * stream. release frees the native objects, and initialize can rebuild them.
 */
package com.solvifen.swiss.audio;

import com.solvifen.swiss.core.model.ActiveMode;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.jni.noisesuppression.NoiseSuppression;
import com.solvifen.swiss.jni.resample.Resample;
import com.solvifen.swiss.sdk.SdkConfig.Audio.SampleRate;

public class AudioProcessor {
    /**
     * Defaults to 4, the value that keeps the low suppressor; mapLevel only enables suppression
     * while this is 4 or 8.
     */
    private int noiseMode = 4;
    private boolean noiseEnabled = false;
    private NoiseSuppression lowNoise;
    private NoiseSuppression highNoise;
    private NoiseSuppression currentNoise;
    private Resample upsampler;
    private Resample downsampler;
    /**
     * Holds bytes from the previous call that did not fill a whole suppressor frame; pendingCount
     * is their length and stays below one frame size.
     */
    private byte[] pendingBuffer;
    private int pendingCount;
    private final int minSample = -32768;
    private final int maxSample = 32767;
    /**
     * Output rate of processFrame; while it is not 44100, any 44100 input is upsampled before
     * suppression.
     */
    private int targetRate = SampleRate.RATE_44100;
    /**
     * -1 matches none of the levels mapLevel returns (0, 1 or 2), so the first setNoiseLevel call
     * always reaches the suppressor.
     */
    private int lastLevel = -1;
    private ActiveMode activeMode = ActiveMode.BITMAP_BOTH_ACTIVE;

    public AudioProcessor() {
        initialize();
    }

    // Scales only the odd-indexed 16-bit samples by vol, clamping the result.
    private byte[] applyGain(byte[] src, double vol) {
        if (src == null) {
            return null;
        }
        short[] samples = new short[src.length / 2];
        byte[] result = new byte[src.length];
        for (int i = 0; i < src.length / 2; i += 1) {
            int out;
            // Joins two bytes low-first; the short cast restores the sign of the sample.
            samples[i] = (short) ((src[i * 2] & 0xFF) | ((src[i * 2 + 1] & 0xFF) << 8));
            if (i % 2 != 0) {
                out = (int) (samples[i] * vol);
            } else {
                out = samples[i];
            }
            // Gain can overflow 16 bits, e.g. 20000 at vol 2.0 gives 40000, which is clamped to
            // 32767.
            out = clampSample(out);
            result[i * 2] = (byte) (out & 0xFF);
            result[i * 2 + 1] = (byte) ((0xFF00 & out) >> 8);
        }
        return result;
    }

    /**
     * Maps a NoiseLevel to an integer strength and sets noiseEnabled as a side effect. This only
     * happens while noiseMode is 4 or 8: OFF disables suppression, HIGHT gives 2, MEDIUM gives 1,
     * and any other level enables suppression with 0. In other modes noiseEnabled is left as it
     * was and 0 is returned.
     */
    private int mapLevel(NoiseLevel noiseLevel) {
        int result = 0;
        if (noiseMode == 4 || noiseMode == 8) {
            noiseEnabled = true;
            switch (noiseLevel) {
                case OFF:
                    noiseEnabled = false;
                    break;
                case HIGHT:
                    result = 2;
                    break;
                case MEDIUM:
                    result = 1;
                    break;
            }
        }
        return result;
    }

    private int clampSample(int out) {
        if (out > maxSample) {
            out = maxSample;
        }
        if (out < minSample) {
            out = minSample;
        }
        return out;
    }

    public int getTargetRate() {
        return targetRate;
    }

    public void setAggressiveness(int level) {
        if (currentNoise != null) {
            currentNoise.setChannel(level);
        }
    }

    public void setNoiseLevel(NoiseLevel noiseLevel) {
        int level = mapLevel(noiseLevel);
        if (lastLevel != level) {
            // The strength is a tenth of the mapped level, e.g. MEDIUM gives 1 and then 0.1F;
            // repeating the same level skips the native call.
            currentNoise.setLevel(level / 10.0F);
            lastLevel = level;
        }
    }

    public void setActiveMode(ActiveMode activeMode) {
        this.activeMode = activeMode;
    }

    public byte[] processFrame(byte[] data, int rate, double vol) {
        // Null or empty input is returned as is and leaves the pending bytes untouched.
        if (data == null || data.length <= 0) {
            return data;
        }
        if (vol != 1.0) {
            data = applyGain(data, vol);
        }
        byte[] result = null;
        // 44100 input is raised to 48000 whenever suppression is on or the output is not 44100;
        // rate then records 48000 for the final resampling check.
        if (rate == SampleRate.RATE_44100) {
            if (noiseEnabled || targetRate != SampleRate.RATE_44100) {
                rate = 48000;
                data = upsampler.process(data, data.length);
            }
        }
        // Re-applied on every frame: 0 while both sides are active, -1 otherwise.
        if (activeMode == ActiveMode.BITMAP_BOTH_ACTIVE) {
            setAggressiveness(0);
        } else {
            setAggressiveness(-1);
        }
        if (currentNoise != null && noiseEnabled) {
            int duration = currentNoise.getFrameSize();
            // When the pending and new bytes together fall short of one frame, nothing is
            // suppressed or buffered, and the frame goes on only to resampling.
            if (data.length + pendingCount >= duration) {
                // Feed whole frames to the suppressor; leftover bytes are kept for the next call.
                byte[] newBuffer = new byte[(data.length + pendingCount) / duration * duration];
                byte[] bufferData = new byte[duration];
                int offset = 0, newOffset = 0;
                // Example with a 960-byte frame, 100 pending bytes and 2000 new bytes: the output
                // holds 1920 bytes. The first pass joins the 100 pending bytes with the first 860
                // new ones, the second pass takes bytes 860 to 1820, and the last 180 become the
                // new pending bytes.
                do {
                    // Pending bytes can only be used on the first pass, because pendingCount is
                    // cleared here.
                    if (pendingCount > 0) {
                        System.arraycopy(pendingBuffer, 0, bufferData, 0, pendingCount);
                        offset = duration - pendingCount;
                        System.arraycopy(data, 0, bufferData, pendingCount, offset);
                        pendingCount = 0;
                    } else {
                        System.arraycopy(data, offset, bufferData, 0, duration);
                        offset += duration;
                    }
                    byte[] finalData = currentNoise.process(bufferData, duration);
                    System.arraycopy(finalData, 0, newBuffer, newOffset, duration);
                    newOffset += duration;
                } while (data.length - offset >= duration);
                if (offset < data.length) {
                    pendingCount = data.length - offset;
                    System.arraycopy(data, offset, pendingBuffer, 0, pendingCount);
                }
                data = newBuffer;
                result = data;
            }
        }
        // With 44100 input, suppression on and a 44100 target, the frame went up to 48000 above
        // and comes back down here. With a 48000 target, the earlier upsample already matched, so
        // nothing happens; result, when set, is the same array as data.
        if (rate != targetRate) {
            if (targetRate == SampleRate.RATE_44100) {
                if (downsampler != null) {
                    data = downsampler.process(result != null ? result : data, result != null ? result.length : data.length);
                }
            }
            if (targetRate != SampleRate.RATE_44100 && upsampler != null) {
                data = upsampler.process(result != null ? result : data, result != null ? result.length : data.length);
            }
        }
        return data;
    }

    /**
     * Suppressors are created only when null, so repeated calls keep them, while both resamplers
     * are rebuilt on every call; currentNoise goes back to the low suppressor whatever noiseMode
     * holds.
     */
    public void initialize() {
        if (lowNoise == null) {
            lowNoise = new NoiseSuppression();
            lowNoise.init(4, 48000, 2);
            // Sized to one low-suppressor frame, which is enough for any leftover shorter than a
            // frame.
            pendingBuffer = new byte[lowNoise.getFrameSize()];
            pendingCount = 0;
        }

        if (highNoise == null) {
            highNoise = new NoiseSuppression();
            highNoise.init(8, 48000, 2);
        }
        upsampler = new Resample(44100, 48000, 2);
        downsampler = new Resample(48000, 44100, 2);
        currentNoise = lowNoise;
    }

    public void setNoiseMode(int mode) {
        noiseMode = mode;
        // Mode 8 selects the high suppressor and any other value the low one; the last mapped
        // level is re-applied so switching keeps the strength.
        currentNoise = mode == 8 ? highNoise : lowNoise;
        currentNoise.setLevel(lastLevel / 10.0F);
    }

    /**
     * Nulls each native object after freeing it, so a later initialize recreates the suppressors.
     */
    public void release() {
        if (lowNoise != null) {
            lowNoise.release();
            lowNoise = null;
        }
        if (highNoise != null) {
            highNoise.release();
            highNoise = null;
        }
        if (pendingBuffer != null) {
            pendingBuffer = null;
            pendingCount = 0;
        }
        if (upsampler != null) {
            upsampler.release();
            upsampler = null;
        }
        if (downsampler != null) {
            downsampler.release();
            downsampler = null;
        }
    }

    public void setTargetRate(int targetRate) {
        this.targetRate = targetRate;
    }
}
