/*
 * Turns interleaved 16-bit little-endian stereo PCM into per-channel meter readings from 0 to 1,
 * on a scale from -60 dB up to 0 dB. Each process or write call sets the two meters from the
 * loudest sample in the buffer. A meter rises at once and falls back smoothly. A periodic refresh
 * call publishes the meters as integers from 0 to scale. It also moves a peak hold that sinks one
 * integer step per 500 ms and drops to the current level after two seconds without a new peak.
 */
package com.solvifen.peldetia.audio.util;

public class AudioLevelMeter {
    private int leftLevel;
    private int rightLevel;
    private int leftPeak;
    private int rightPeak;
    /**
     * Readings captured by the previous refresh. updateLevels runs before they are replaced, so
     * peak tracking always works one refresh behind the live meter.
     */
    private double leftPrev = 0D;
    private double rightPrev = 0D;
    private int amplitudeLimit = 32000;
    private double minDb = -60.0;
    private double leftMeter = 0D;
    private double rightMeter = 0D;
    /**
     * Integer range of the published levels. Zero makes updateLevels return at once, so the peak
     * holds never move.
     */
    private int scale = 0;
    private long lastTime = 0L;
    private long now = 0L;
    private long elapsedSinceLast = 0L;
    private long leftHoldStart = 0L;
    private long rightHoldStart = 0L;
    private long leftHoldElapsed = 0L;
    private long rightHoldElapsed = 0L;
    private final int holdTimeMs = 2000;
    private double leftPeakHold = 0D;
    private double rightPeakHold = 0D;
    private double decayStep = 0D;


    public AudioLevelMeter(int scale) {
        this.scale = scale;
    }

    private void updateLevels() {
        if (this.scale == 0) {
            return;
        }

        this.now = System.currentTimeMillis();
        if (this.lastTime == 0L) {
            this.lastTime = this.now;
        }

        if (this.leftHoldStart == 0L) {
            this.leftHoldStart = this.now;
        }

        if (this.rightHoldStart == 0L) {
            this.rightHoldStart = this.now;
        }

        // 经过的时间
        this.elapsedSinceLast = this.now - this.lastTime;
        this.leftHoldElapsed = this.now - this.leftHoldStart;
        this.rightHoldElapsed = this.now - this.rightHoldStart;

        // The peak sinks by 1/scale every 500 ms, which is one published step. With scale 100 and
        // 50 ms elapsed, 50 / 500 / 100 = 0.001.
        decayStep = 1D * elapsedSinceLast / 500.0 * 1D / scale;

        //如果超过2秒没有更新，则将峰值重置为当前电平并重新计时
        if (this.elapsedSinceLast > holdTimeMs) {
            this.leftPeakHold = this.leftPrev;
            this.rightPeakHold = this.rightPrev;
            this.leftHoldStart = this.now;
            this.rightHoldStart = this.now;
            this.lastTime = this.now;
            return;
        }

        //左通道峰值处理
        if (leftHoldElapsed > holdTimeMs) {
            this.leftPeakHold = leftPrev;
            this.leftHoldStart = this.now;
        } else {
            this.leftPeakHold -= decayStep;
            if (this.leftPeakHold < 0 || this.leftPeakHold < this.leftPrev) {
                this.leftPeakHold = this.leftPrev;
                this.leftHoldStart = this.now;
            }

        }

        //右通道峰值处理
        if (rightHoldElapsed > holdTimeMs) {
            this.rightPeakHold = this.rightPrev;
            this.rightHoldStart = this.now;
        } else {
            this.rightPeakHold -= decayStep;
            if (this.rightPeakHold < 0 || this.rightPeakHold < this.rightPrev) {
                this.rightPeakHold = this.rightPrev;
                this.rightHoldStart = this.now;
            }
        }
        this.lastTime = this.now;
    }


    public void process(byte[] buffer) {
        processSamples(buffer, buffer.length);
    }

    public void write(byte[] buffer, int length) {
        processSamples(buffer, length);
    }

    public int getLeftPeak() {
        return this.leftPeak;
    }

    public int getRightPeak() {
        return this.rightPeak;
    }

    public int getLeftLevel() {
        return this.leftLevel;
    }

    public int getRightLevel() {
        return this.rightLevel;
    }

    public double getLeftMeter() {
        return this.leftMeter;
    }

    public double getRightMeter() {
        return this.rightMeter;
    }

    /**
     * Call periodically. Peak tracking runs first, then the live meters are captured and truncated
     * into integer levels; with scale 100, a reading of 0.587 publishes as 58.
     */
    public void refresh() {
        updateLevels();
        this.leftPrev = getLeftMeter();
        this.rightPrev = getRightMeter();
        this.leftLevel = ((int) (this.leftPrev * scale));
        this.rightLevel = ((int) (this.rightPrev * scale));
        this.leftPeak = ((int) (this.leftPeakHold * scale));
        this.rightPeak = ((int) (this.rightPeakHold * scale));
    }

    public void reset() {
        setLeftMeter(0.0);
        setRightMeter(0.0);
        this.leftPeakHold = 0.0;
        this.rightPeakHold = 0.0;
    }

    private void processSamples(byte[] buffer, int length) {
        double leftMax = 0.0D;
        double rightMax = 0.0D;
        // Each four-byte frame holds a left sample then a right sample. Any tail shorter than a
        // full frame is skipped, and only the loudest magnitude per channel is kept.
        for (int i = 0; i < length / 4; i++) {
            int byteIndex = i * 4;
            // Low byte first, so 0x00 then 0x40 gives 16384. A high byte of 0x80 or more makes the
            // short negative. Math.abs works on the int-promoted value, so -32768 gives exactly
            // 1.0.
            short leftSample = (short) ((buffer[byteIndex] & 0xFF) | ((buffer[(byteIndex + 1)] & 0xFF) << 8));
            short rightSample = (short) ((buffer[(byteIndex + 2)] & 0xFF) | ((buffer[(byteIndex + 3)] & 0xFF) << 8));
            checkSamples(leftSample, rightSample);
            double leftAbsFloat = Math.abs(leftSample) / 32768D;
            double rightAbsFloat = Math.abs(rightSample) / 32768D;
            if (leftMax < leftAbsFloat) {
                leftMax = leftAbsFloat;
            }
            if (rightMax < rightAbsFloat) {
                rightMax = rightAbsFloat;
            }
        }
        // Maps amplitude to 0..1 in dB. For 16384: 0.5 gives 20 log10(0.5) ≈ -6.02 dB, and (-6.02
        // + 60) / 60 ≈ 0.90. Silence or an empty buffer gives -Infinity, which the clamp below
        // turns into 0.
        double leftMeasured = (20.0D * Math.log10(leftMax) - this.minDb) / Math.abs(this.minDb);
        double rightMeasured = (20.0D * Math.log10(rightMax) - this.minDb) / Math.abs(this.minDb);
        if (leftMeasured > 1.0D) {
            leftMeasured = 1.0D;
        }
        if (leftMeasured < 0.0D) {
            leftMeasured = 0.0D;
        }
        if (rightMeasured > 1.0D) {
            rightMeasured = 1.0D;
        }
        if (rightMeasured < 0.0D) {
            rightMeasured = 0.0D;
        }
        // A rise is taken at once, while a fall is smoothed. For example, a meter at 0.9 with a
        // new reading of 0.5 becomes 0.9 times 0.2 plus 0.5 times 0.8 = 0.58.
        if (leftMeasured > this.leftMeter) {
            this.leftMeter = leftMeasured;
        } else {
            this.leftMeter = (this.leftMeter * 0.2D + leftMeasured * 0.8D);
        }
        if (rightMeasured > this.rightMeter) {
            this.rightMeter = rightMeasured;
        } else {
            this.rightMeter = (this.rightMeter * 0.2D + rightMeasured * 0.8D);
        }
        setLeftMeter(this.leftMeter);
        setRightMeter(this.rightMeter);
    }

    /**
     * Zeroes only the published integers. The meters and peak holds are kept, so the next refresh
     * brings the levels back.
     */
    public void clearLevels() {
        this.leftLevel = 0;
        this.rightLevel = 0;
        this.leftPeak = 0;
        this.rightPeak = 0;
    }

    public void setLeftMeter(double val) {
        this.leftMeter = val;
    }

    private void checkSamples(int sampleL, int sampleR) {
        try {
            int r = Math.abs(sampleR);
            if (r < amplitudeLimit) {
                int l = Math.abs(sampleL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRightMeter(double val) {
        this.rightMeter = val;
    }

}
