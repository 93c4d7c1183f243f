/*
 * A CompoundButton drawn as a switch: onMeasure sizes it from a fixed track height plus the wider
 * of the two labels, and onDraw paints the track, the current label and a thumb whose place comes
 * from thumbPosition. setChecked keeps thumbPosition in step with the checked state, either moving
 * it at once or animating it with a ValueAnimator that redraws on each frame.
 */
package com.torbelio.library.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;

/**
 * A sliding on/off switch: a rounded track (green when on, grey when off) with a white thumb that
 * slides between the ends, and optional labels for the two states. Tapping toggles it and calls
 * the OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {
    private static final int COLOR_ON = Color.parseColor("#34C759");
    private static final int COLOR_OFF = Color.parseColor("#9E9E9E");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private CharSequence onText;
    private CharSequence offText;
    /**
     * Slide duration in milliseconds.
     */
    private long animationDuration = 300;
    /** Thumb position, 0 = off end, 1 = on end. */
    private float thumbPosition;
    /**
     * The slide that is currently running or last ran; kept so a new slide can cancel it.
     */
    private ValueAnimator animator;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        // The superclass constructor may already have set the checked state from XML attributes,
        // so the thumb is placed at the matching end here.
        thumbPosition = isChecked() ? 1 : 0;
    }

    /** Labels drawn on the track when checked and when not checked. */
    public void setText(CharSequence onText, CharSequence offText) {
        this.onText = onText;
        this.offText = offText;
        // The measured width depends on the label widths, so a new layout is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    /** How long the thumb takes to slide; 0 jumps at once. */
    public void setAnimationDuration(long duration) {
        this.animationDuration = duration;
    }

    @Override
    public void setChecked(boolean checked) {
        // Must be read before super.setChecked changes the state; the thumb only moves on a real
        // change, so repeated calls with the same value don't restart the slide.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed) {
            slideThumb(checked ? 1 : 0);
        }
    }

    private void slideThumb(float target) {
        if (animator != null) {
            // Cancelling keeps two animators from writing thumbPosition at once; the new one
            // starts from wherever the thumb is now, so reversing mid-slide continues smoothly.
            animator.cancel();
        }
        // With no duration, or while detached and drawing no frames, the thumb jumps straight to
        // the target.
        if (animationDuration <= 0 || !isAttachedToWindow()) {
            thumbPosition = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(thumbPosition, target);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(a -> {
            thumbPosition = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(dp(10));
        float textWidth = Math.max(onText == null ? 0 : paint.measureText(onText.toString()),
                offText == null ? 0 : paint.measureText(offText.toString()));
        int height = (int) dp(24);
        // The track is 24dp high and twice that wide plus the widest label; at density 1 with a
        // widest label of 20px, that gives 24×68 before padding, which resolveSize then fits to
        // the parent's specs.
        int width = (int) (height * 2 + textWidth);
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        float radius = height / 2;

        paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);

        CharSequence label = isChecked() ? onText : offText;
        if (label != null) {
            paint.setColor(Color.WHITE);
            // The paint is shared with the track and thumb, so colour and size are set again
            // before the text is measured and drawn.
            paint.setTextSize(dp(10));
            float textWidth = paint.measureText(label.toString());
            // The label sits on the side away from the thumb: at the left when checked, where the
            // thumb is at the right, and at the right when not checked.
            float textX = isChecked() ? left + radius / 2 : right - radius / 2 - textWidth;
            // Shifting by half of (descent + ascent) puts the text's vertical centre on the
            // track's centre line.
            float textY = top + radius - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(label.toString(), textX, textY, paint);
        }

        float inset = dp(2);
        float thumbRadius = radius - inset;
        // The thumb centre runs from left + radius to right − radius; with a track from 0 to 68
        // and a height of 24, cx = 12 + 44 × thumbPosition, which is 12 when off and 56 when on.
        float cx = left + radius + (right - left - height) * thumbPosition;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, thumbRadius, paint);
    }
}
