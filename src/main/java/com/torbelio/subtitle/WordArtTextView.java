/*
 * Draws outlined text by pairing the view with an unattached TextView whose paint strokes the
 * glyph outlines. Each draw paints that stroke copy first and the normal fill on top. Layout,
 * measurement, text, text size and layout params are mirrored into the copy so the two line up.
 */
package com.torbelio.subtitle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbelio.mike.R;

@SuppressLint("AppCompatCustomView")
public class WordArtTextView extends TextView {
    private TextView strokeView = null;

    public WordArtTextView(Context context) {
        super(context);
        strokeView = new TextView(context);
        setupStroke();
    }

    /**
     * A 1-pixel stroke in a fixed colour resource. Gravity is copied only here, so later
     * setGravity calls do not reach the stroke copy.
     */
    public void setupStroke() {
        TextPaint paint = strokeView.getPaint();
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);

        // stroke color
        strokeView.setTextColor(getResources().getColor(R.color.color_font_black_dark));
        strokeView.setGravity(getGravity());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        strokeView.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        strokeView.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The stroke copy's text is synced at measure time, and a redraw is posted when it
        // changed.
        CharSequence strokeText = strokeView.getText();
        if (strokeText == null || !strokeText.equals(getText())) {
            strokeView.setText(getText());
            postInvalidate();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        strokeView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        strokeView.setLayoutParams(params);
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        strokeView.setTextSize(size);
    }

    /**
     * The XML attributes also go to the stroke copy, so it gets the same size and font before
     * setupStroke sets its style.
     */
    public WordArtTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeView = new TextView(context, attrs);
        setupStroke();
    }

    public WordArtTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strokeView = new TextView(context, attrs, defStyle);
        setupStroke();
    }
}
