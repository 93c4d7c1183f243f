/*
 * Draws an image view with its four corners cut round to transparency. Each draw renders the
 * normal ImageView content into an offscreen ARGB bitmap. The four corner helpers then erase the
 * wedge between each corner and a quarter-ellipse arc, and the result is copied onto the real
 * canvas. The radii are shared fields read by every corner helper.
 */
package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * 圆角ImageView
 */
public class RoundCornerImageView extends ImageView {

    /**
     * Starts as 5 in density-independent units; init multiplies it by the screen density and
     * truncates to int, so a density of 2.75 gives 13 pixels.
     */
    private int cornerRadiusX = 5;
    private int cornerRadiusY = 5;

    private Paint clearPaint;
    private Paint maskPaint;

    public RoundCornerImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        cornerRadiusX *= d.density;
        cornerRadiusY *= d.density;

        // Painting the transparent colour with SRC_OUT gives each covered pixel the source's zero
        // alpha, so a path drawn with this paint clears those pixels instead of painting over
        // them.
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        // Default-mode paint, used only to composite the finished bitmap onto the target canvas.
        maskPaint = new Paint();
        maskPaint.setXfermode(null);
    }

    /**
     * Bounds the region with the left edge, the top edge and the arc of the ellipse inscribed in a
     * 2 × radius box at the origin. Sweeping -90 degrees from the top point runs counter-clockwise
     * to the left point, so closing the path encloses only the area outside the curve.
     */
    private void drawTopLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, cornerRadiusY);
        path.lineTo(0, 0);
        path.lineTo(cornerRadiusX, 0);
        path.arcTo(new RectF(0, 0, cornerRadiusX * 2, cornerRadiusY * 2), -90.0F, -90.0F);
        path.close();
        canvas.drawPath(path, clearPaint);
    }

    /**
     * Same wedge for the bottom-left corner; the arc runs clockwise from the bottom point at 90
     * degrees to the left point at 180.
     */
    private void drawBottomLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, getHeight() - cornerRadiusY);
        path.lineTo(0, getHeight());
        path.lineTo(cornerRadiusX, getHeight());
        path.arcTo(new RectF(0, getHeight() - cornerRadiusY * 2, 0 + cornerRadiusX * 2, getHeight()), 90.0F, 90.0F);
        path.close();
        canvas.drawPath(path, clearPaint);
    }

    /**
     * The arc starts at the right point, where the last line ended, and sweeps clockwise to the
     * bottom point.
     */
    private void drawBottomRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth() - cornerRadiusX, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - cornerRadiusY);
        path.arcTo(new RectF(
                getWidth() - cornerRadiusX * 2,
                getHeight() - cornerRadiusY * 2,
                getWidth(),
                getHeight()
        ), 0, 90.0F);
        path.close();
        canvas.drawPath(path, clearPaint);
    }

    /**
     * The arc starts at the top point, where the last line ended, and sweeps clockwise to the
     * right point.
     */
    private void drawTopRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth(), cornerRadiusY);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - cornerRadiusX, 0);
        path.arcTo(new RectF(
                getWidth() - cornerRadiusX * 2,
                0,
                getWidth(),
                0 + cornerRadiusY * 2
        ), -90.0F, 90.0F);
        path.close();
        canvas.drawPath(path, clearPaint);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing into an offscreen ARGB bitmap lets the corners be erased to real transparency
        // before compositing. A zero-sized view is drawn directly, since createBitmap throws for
        // zero width or height.
        if (getWidth() <= 0 || getHeight() <= 0) {
            super.draw(canvas);
            return;
        }
        // A fresh bitmap each pass, recycled right after compositing, so it must not be kept
        // beyond this method.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        super.draw(c);
        // The corners are erased after super.draw, otherwise the image would paint back over the
        // cleared wedges.
        drawTopLeftCorner(c);
        drawTopRightCorner(c);
        drawBottomLeftCorner(c);
        drawBottomRightCorner(c);
        canvas.drawBitmap(bitmap, 0, 0, maskPaint);
        bitmap.recycle();
    }

    /**
     * 设置圆角半径
     *
     * @param theta 圆角半径（像素）
     */
    public void setRound(int theta) {
        // Takes raw pixels, unlike the density-scaled default, and requests no redraw, so the new
        // radius shows on the next draw pass.
        cornerRadiusX = theta;
        cornerRadiusY = theta;
    }
}
