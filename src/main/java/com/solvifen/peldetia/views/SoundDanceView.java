/*
 * Draws a vertical level meter: bars stacked from the bottom, each coloured by the tenth of the
 * scale it sits in, plus a thin peak marker that drops back one bar per redraw. setLevelData
 * compresses a raw level onto the scale and asks for a redraw. onDraw stores the canvas and a
 * fresh paint in fields that drawActiveBars then uses, so that method depends on running inside
 * onDraw. onMeasure fits the bar count to the height, and setLevelMax and setMaxLevel change how
 * many bars a level maps to.
 */
package com.solvifen.peldetia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SoundDanceView extends View {
    private String[] ACTIVE_COLORS            = new String[]{
            "#FFFFFFFF", "#FFFFFFFF", "#FFFFFFFF", "#FFFFFFFF", "#FFFFFFFF",
            "#FFFFFFFF", "#FFFFFFFF", "#FFF5A623", "#FFF5A623", "#FFE6372E",};

    private String[] DIM_COLORS            = new String[]{
            "#66FFFFFF", "#66FFFFFF", "#66FFFFFF", "#66FFFFFF", "#66FFFFFF",
            "#66FFFFFF", "#66F5A623", "#66F5A623", "#66F5A623", "#66E6372E",};
    public static final int     DEFAULT_SCALE_MAX = 54;
    private static final int DEFAULT_LEVEL_COUNT = 35;
    private              int     level;
    /**
     * Converts a level out of maxLevel into bars out of levelMax: 35/54, so level 54 lights 35
     * bars.
     */
    private              float   levelRatio        = (float) DEFAULT_LEVEL_COUNT / DEFAULT_SCALE_MAX;
    private              Paint   barPaint;
    private              int     viewWidth;
    private              int     viewHeight;
    private              int     barHeight;
    private              int     barGap;
    private              Canvas  canvas;
    private              boolean dirty             = false;
    private int maxLevel = DEFAULT_SCALE_MAX;
    private int levelMax = DEFAULT_LEVEL_COUNT;

    private Paint dimPaint;

    private float scale;

    public SoundDanceView(Context paramContext) {
        super(paramContext);
    }

    /**
     * Paints every slot in the dim colours; it uses the canvas stored by onDraw.
     */
    private void drawDimBars() {
        if (dimPaint == null) {
            dimPaint = new Paint();
        }
        for (int i = 0; i < levelMax; i++) {
            // The ratio picks a colour by tenth: bar 20 of 35 gives 0.57, the sixth entry.
            float ratio = (float) i / (float) levelMax;
            if (ratio < 0.1) {
                dimPaint.setColor(Color.parseColor(DIM_COLORS[0]));
            } else if (ratio < 0.2) {
                dimPaint.setColor(Color.parseColor(DIM_COLORS[1]));
            } else if (ratio < 0.3) {
                dimPaint.setColor(Color.parseColor(DIM_COLORS[2]));
            } else if (ratio < 0.4) {
                dimPaint.setColor(Color.parseColor(DIM_COLORS[3]));
            } else if (ratio < 0.5) {
                dimPaint.setColor(Color.parseColor(DIM_COLORS[4]));
            } else if (ratio < 0.6) {
                dimPaint.setColor(Color.parseColor(DIM_COLORS[5]));
            } else if (ratio < 0.7) {
                dimPaint.setColor(Color.parseColor(DIM_COLORS[6]));
            } else if (ratio < 0.8) {
                dimPaint.setColor(Color.parseColor(DIM_COLORS[7]));
            } else if (ratio < 0.9) {
                dimPaint.setColor(Color.parseColor(DIM_COLORS[8]));
            } else {
                dimPaint.setColor(Color.parseColor(DIM_COLORS[9]));
            }
            // Slot i is barHeight tall, with its bottom (barHeight + barGap) * i above the view
            // bottom; with 4 + 2 px, bar 3 spans 18 to 22 px up.
            canvas.drawRect(0, viewHeight - ((barHeight + barGap) * i + barHeight), viewWidth, viewHeight - (barHeight + barGap) * i, dimPaint);
        }
    }

    private int peakLevel;

    public void drawActiveBars() {
        // scale shrinks the count to match the fewer bars that fit: level 54 lights 35 bars at
        // scale 1, and 23 at scale 0.667.
        int lvl = (int) (level * scale * levelRatio);
        for (int i = 0; i < lvl; i++) {
            float ratio = (float) i / (float) this.levelMax;

            if (ratio < 0.1) {
                barPaint.setColor(Color.parseColor(ACTIVE_COLORS[0]));
            } else if (ratio < 0.2) {
                barPaint.setColor(Color.parseColor(ACTIVE_COLORS[1]));
            } else if (ratio < 0.3) {
                barPaint.setColor(Color.parseColor(ACTIVE_COLORS[2]));
            } else if (ratio < 0.4) {
                barPaint.setColor(Color.parseColor(ACTIVE_COLORS[3]));
            } else if (ratio < 0.5) {
                barPaint.setColor(Color.parseColor(ACTIVE_COLORS[4]));
            } else if (ratio < 0.6) {
                barPaint.setColor(Color.parseColor(ACTIVE_COLORS[5]));
            } else if (ratio < 0.7) {
                barPaint.setColor(Color.parseColor(ACTIVE_COLORS[6]));
            } else if (ratio < 0.8) {
                barPaint.setColor(Color.parseColor(ACTIVE_COLORS[7]));
            } else if (ratio < 0.9) {
                barPaint.setColor(Color.parseColor(ACTIVE_COLORS[8]));
            } else {
                barPaint.setColor(Color.parseColor(ACTIVE_COLORS[9]));
            }
            canvas.drawRect(0, viewHeight - ((barHeight + barGap) * i + barHeight), 0 + viewWidth, viewHeight - (barHeight + barGap) * i, barPaint);
        }

        // the peak marker falls back by one bar per frame
        if (lvl >= peakLevel) {
            peakLevel = lvl;
        } else {
            peakLevel -= 1;
        }
        int y = peakLevel;
        // No marker is drawn at 0.
        if (y == 0) {
            return;
        }
        barPaint.setColor(Color.parseColor("#FFE6372E"));
        // The marker is barGap tall at the bottom of slot peakLevel, one gap above the highest lit
        // bar while the level holds.
        canvas.drawRect(0, viewHeight - ((barHeight + barGap) * y + barGap), 0 + viewWidth, viewHeight - (barHeight + barGap) * y, barPaint);
    }

    public void reset() {
        // Clears the peak and sets level 0, which also requests a redraw.
        peakLevel = 0;
        setLevelData(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new paint is made on each draw; the canvas is kept for drawActiveBars.
        barPaint = new Paint();
        this.canvas = canvas;
        barPaint.setColor(Color.BLUE);
        drawActiveBars();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        scale = 1.0f;
        // Each level needs 3 px; a 70 px view with 35 levels gets scale 0.667, so 23 bars fit.
        if (levelMax * 3 > viewHeight) {
            scale = (float) viewHeight / ((float) (levelMax * 3));
        }
        // Below 3 px the scaled count is 0: one level then takes the whole height.
        barHeight = (int) (viewHeight / Math.max(1, (int) (levelMax * scale)));
        // A third of each slot becomes gap: a 6 px slot gives a 2 px gap and a 4 px bar.
        barGap = barHeight / 3;
        barHeight -= barGap;
    }

    public void setLevelData(int level) {
        // Levels up to 45 are divided into fifths (0 to 9) and each unit above adds one: 30 gives
        // 6, 60 gives 24; the result is capped at maxLevel.
        if (level <= 45) {
            this.level = level / 5;
        } else {
            this.level = 9 + (level - 45);
        }
        if(this.level > maxLevel) {
            this.level = maxLevel;
        }
        postInvalidateDelayed(0);
    }

    public void setLevelMax(int levelMax) {
        // 0 falls back to 35 bars; the ratio is recomputed either way.
        if (levelMax != 0) {
            this.levelMax = levelMax;
            this.levelRatio = (this.levelMax  * 1.0f) / this.maxLevel;
        } else {
            this.levelMax = DEFAULT_LEVEL_COUNT;
            this.levelRatio = (this.levelMax * 1.0f) / this.maxLevel;
        }
        this.dirty = false;
        postInvalidateDelayed(0);
    }

    public void setMaxLevel(int maxLevel) {
        // Recomputes the ratio; setLevelData also caps levels at this value.
        this.maxLevel = maxLevel;
        this.levelRatio = (this.levelMax  * 1.0f) / this.maxLevel;
    }


    public SoundDanceView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }
}
