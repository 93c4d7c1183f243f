package com.solvifen.peldetia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Scrolling stereo waveform of the PCM16 being played: each 30-ms chunk (WaveFormData) adds one
 * column, the left channel drawn above the centre line and the right one below.
 */
public class AudioWave extends WaveFormData {

    /** False once a player or the device manager has stopped feeding waves. */
    public static boolean running;
    /** True while a view is being fed. */
    public static boolean isAnimating;

    private static final int COLUMNS = 200;
    private final float[] left = new float[COLUMNS];
    private final float[] right = new float[COLUMNS];
    private int count;
    private boolean showTimeProgress;
    private final Paint leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AudioWave(Context context) {
        super(context);
        init();
    }

    public AudioWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        leftPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        rightPaint.setColor(Color.rgb(0xFF, 0x88, 0x00));
    }

    public void setAudioFormat(int channels, int sampleRate) {
        prepare(sampleRate, channels);
        running = true;
    }

    public void updateWave(byte[] pcm) {
        isAnimating = true;
        writeAudio(pcm);
        postInvalidate();
    }

    @Override
    public void setShowTimeProgress(boolean show) {
        showTimeProgress = show;
    }

    @Override
    public void setTimerListener(TimerListener listener) {
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public synchronized void onLeftPeaks(float hi, float lo) {
        left[count % COLUMNS] = Math.max(Math.abs(hi), Math.abs(lo));
        count++;
    }

    @Override
    public synchronized void onRightPeaks(float hi, float lo) {
        right[count % COLUMNS] = Math.max(Math.abs(hi), Math.abs(lo));
    }

    public void stop() {
        running = false;
        isAnimating = false;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        count = 0;
        isAnimating = false;
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = Math.min(count, COLUMNS);
        if (n == 0) return;
        float mid = getHeight() / 2f;
        float step = (float) getWidth() / COLUMNS;
        // The newest column is drawn at the right edge.
        for (int i = 0; i < n; i++) {
            int slot = (count - n + i) % COLUMNS;
            float x = getWidth() - (n - i) * step;
            canvas.drawRect(x, mid - left[slot] * mid, x + step * 0.8f, mid, leftPaint);
            canvas.drawRect(x, mid, x + step * 0.8f, mid + right[slot] * mid, rightPaint);
        }
    }
}
