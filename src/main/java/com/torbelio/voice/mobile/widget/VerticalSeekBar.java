/*
 * Turns the platform SeekBar into a vertical bar by swapping its measured sizes and rotating its
 * canvas, so the base class still lays out and draws a horizontal bar. onMeasure and onSizeChanged
 * hand the base class swapped dimensions, and onDraw rotates the canvas before the base drawing
 * and drawTrack. onTouchEvent replaces the base touch handling: it maps the touch's y to progress
 * with the top at max and reports through the listener kept in seekListener. When max equals
 * mTickCount the bar works in steps: it draws tick lines and a filled lowest segment, reports
 * every move, and never goes below 1.
 */
package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.solvifen.util.DisplayUtils;

/**
 * 垂直滚动条
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept so updateThumb can reposition the thumb.
     */
    private Drawable thumbDrawable;                 // VerticalSeekBar : 滚动按钮的Drawable形状
    private Paint tickPaint;                        // VerticalSeekBar : 刻度画笔
    private Paint progressPaint;                      // VerticalSeekBar : 进度的画笔
    private int mTickCount = 4;                         // VerticalSeekBar : 刻度数量
    /**
     * setOnSeekBarChangeListener stores the listener only here, without passing it to SeekBar, and
     * every callback in this class goes through it.
     */
    private OnSeekBarChangeListener seekListener;     // VerticalSeekBar : 滚动事件监听
    private int mCornerRadius = DisplayUtils.dpToPxInt(5);                 // VerticalSeekBar : 圆角半径

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * VerticalSeekBar : 绘制刻度
     */
    private void drawTrack(Canvas canvas) {
        // drawTrack runs on the rotated canvas, where canvas x runs up the bar along the view
        // height and canvas y runs across its width, so height sets the tick spacing and width the
        // line length.
        int width = getWidth();
        int height = getHeight();
        int max = getMax();
        if (tickPaint == null) {
            tickPaint = new Paint();
            tickPaint.setStrokeWidth(1);
            tickPaint.setStyle(Paint.Style.FILL);
            tickPaint.setAntiAlias(true);
            tickPaint.setColor(Color.parseColor("#33FFFFFF"));
        }
        if (progressPaint == null) {
            progressPaint = new Paint();
            progressPaint.setStrokeWidth(4);
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setAntiAlias(true);
            progressPaint.setColor(Color.parseColor("#298269"));
        }
        // Ticks and the filled segment are drawn only when max equals mTickCount; for example,
        // height 400 gives itemHeight 100 and lines at 0, 100, 200 and 300 up from the bottom.
        if (max == mTickCount) {
            int itemHeight = height / mTickCount;
            getProgress();
            for (int i = 0; i < mTickCount; i++) {
                int start = itemHeight * i;
                canvas.drawLine(start, 0, start, width, tickPaint);
            }
            // The lowest segment is filled whatever the progress, and this strip together with the
            // two quarter-circle wedges after it rounds its corners at the bottom end by
            // mCornerRadius.
            canvas.drawRect(new RectF(mCornerRadius, 0, itemHeight + 1, width), progressPaint);
            canvas.drawRect(new RectF(0, mCornerRadius, mCornerRadius, width - mCornerRadius), progressPaint);
            canvas.drawArc(new RectF(0, width - mCornerRadius * 2, mCornerRadius * 2, width), 90, 90, true, progressPaint);
            canvas.drawArc(new RectF(0, 0, mCornerRadius * 2, mCornerRadius * 2), 180, 90, true, progressPaint);
        }
    }

    private void disallowParentIntercept() {
        // Called on each MOVE so that a scrolling parent does not take over the vertical drag.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    void notifyStopTracking() {
        if (seekListener != null) {
            seekListener.onStopTrackingTouch(this);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 and then translating by -height maps canvas point (x, y) to view point
        // (y, height - x), so the base class's horizontal bar starts at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
        drawTrack(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are swapped for measuring and the result is swapped back: a 40 × 400 slot is
        // measured as a 400 × 40 horizontal bar and reported as 40 × 400.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Sizes are passed swapped so that the base class sizes its track and thumb for the
        // rotated, horizontal frame.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    // VerticalSeekBar : 本次拖动的起始进度
    int lastProgress = -1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes nothing; an enabled one returns true for every event, so the
        // whole gesture stays here.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                notifyStartTracking();
                // -1 marks that no MOVE has been seen yet in this drag.
                lastProgress = -1;
                break;

            case MotionEvent.ACTION_MOVE:
                disallowParentIntercept();
                // The top edge maps to max and the bottom edge to 0: with max 100 and height 400,
                // y 100 gives 100 - 25 = 75; a y outside the view is clamped below.
                int curProgress = getMax() - (int) (getMax() * event.getY() / getHeight());
                if (curProgress > getMax()) {
                    curProgress = getMax();
                }
                if (curProgress < 0) {
                    curProgress = 0;
                }
                // In tick mode the lowest step is 1; with max 4 and height 400, y 400 gives 0,
                // which becomes 1.
                if (getMax() == mTickCount && curProgress == 0) {
                    curProgress = 1;
                }
                setProgress(curProgress);
                // Without ticks the listener hears only of values more than 5 away from the first
                // move of this drag, and of the final value when the drag ends. lastProgress is set
                // once per drag.
                if (seekListener != null && Math.abs(curProgress - lastProgress) > 5 && lastProgress >= 0) {
                    seekListener.onProgressChanged(this, curProgress, true);
                }
                // In tick mode every MOVE is reported, including repeats of the same step.
                if (seekListener != null && getMax() == mTickCount) {
                    seekListener.onProgressChanged(this, curProgress, true);
                }
                if (lastProgress < 0) {
                    lastProgress = curProgress;
                }
                break;

            case MotionEvent.ACTION_UP:
                // The final value is reported only outside tick mode and only if the drag had at
                // least one MOVE, since tick mode has already reported each step.
                if (seekListener != null && lastProgress >= 0 && getMax() != mTickCount) {
                    seekListener.onProgressChanged(this, getProgress(), true);
                }
                notifyStopTracking();
                setPressed(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (seekListener != null && lastProgress >= 0 && getMax() != mTickCount) {
                    seekListener.onProgressChanged(this, getProgress(), true);
                }
                notifyStopTracking();
                setPressed(false);
                break;
        }
        return true;
    }

    /**
     * VerticalSeekBar : 设置滚动事件监听
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        seekListener = l;
    }

    /**
     * VerticalSeekBar : 设置滚动按钮的Drawable
     */
    @Override
    public void setThumb(Drawable thumb) {
        thumbDrawable = thumb;
        super.setThumb(thumb);
    }

    /**
     * VerticalSeekBar : 更新滚动按钮的位置（滚动事件回调）
     */
    void updateThumb(float position, boolean fromUser) {
        // Lays the thumb out along getHeight(), the bar's length in the rotated frame, and passes
        // Integer.MIN_VALUE as gap so the thumb keeps its current cross-axis bounds.
        if (thumbDrawable != null) {
            layoutThumb(getHeight(), thumbDrawable, position, Integer.MIN_VALUE);
            invalidate();
        }
        if (seekListener != null) {
            seekListener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    /**
     * VerticalSeekBar : 布局滚动按钮
     */
    private void layoutThumb(int width, Drawable thumb, float scale, int gap) {
        int available = width - getPaddingLeft() - getPaddingRight();
        final int thumbWidth = thumb.getIntrinsicWidth();
        final int thumbHeight = thumb.getIntrinsicHeight();
        // The thumb's left edge is scale times the space between the paddings, rounded to the
        // nearest pixel, so 0.5 of 300 px gives 150; any gap other than Integer.MIN_VALUE sets the
        // top to gap and the height to the intrinsic height.
        final int thumbPos = (int) (scale * available + 0.5f);
        final int top, bottom;
        if (gap == Integer.MIN_VALUE) {
            final Rect oldBounds = thumb.getBounds();
            top = oldBounds.top;
            bottom = oldBounds.bottom;
        } else {
            top = gap;
            bottom = gap + thumbHeight;
        }
        final Rect bounds = new Rect(thumbPos, top, thumbPos + thumbWidth, bottom);
        thumb.setBounds(bounds);
    }

    /**
     * VerticalSeekBar : 通知开始拖动
     */
    void notifyStartTracking() {
        if (seekListener != null) {
            seekListener.onStartTrackingTouch(this);
        }
    }
}
