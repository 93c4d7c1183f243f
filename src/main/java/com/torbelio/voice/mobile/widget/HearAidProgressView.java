/*
 * Circular progress control that shows either a compact icon with a percentage (STATE_ICON) or a
 * gradient ring whose arc spans progress/maxValue of a full turn (STATE_RING). Touching switches
 * to the ring. Dragging maps the finger's angle around the centre to a progress value. Lifting
 * reports the value and arms a 3 s Handler message that returns the view to the icon. Handler
 * message 0 cancels a pending revert when a new touch starts, and message 1 performs the revert.
 * Listener calls mark drag updates with false and the release with true.
 */
package com.torbelio.voice.mobile.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.solvifen.util.DisplayUtils;
import com.torbelio.mike.R;

public class HearAidProgressView extends View {

    public static final String TAG = HearAidProgressView.class.getSimpleName();

    private Paint progressPaint, trackPaint;
    private TextPaint textPaint;

    /**
     * STATE_ICON draws the small icon and percentage; STATE_RING draws the full ring, which drags
     * change.
     */
    public final static int STATE_ICON = 0;
    public final static int STATE_RING = 1;
    private final static int DEFAULT_STATE = STATE_RING;
    private final static int INITIAL_STATE = STATE_ICON;

    /**
     * Starts as the icon; ACTION_DOWN moves it to the ring, and message 1 or reset() moves it
     * back.
     */
    private int state = INITIAL_STATE;


    /**
     * setProgress keeps progress in 0..100, while drawing clamps it again to 0..maxValue, so with
     * maxValue 50 a progress of 80 draws as 50% and a full 360-degree arc.
     */
    private int maxValue = 100, progress = 50;

    private CircleProgressListener listener;

    @SuppressLint("HandlerLeak")
    Handler tapHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    removeMessages(1);
                    break;
                case 1:
                    state = INITIAL_STATE;
                    postInvalidate();
                    break;
            }
        }
    };
    /**
     * Set only when a touch switches the view from icon to ring; drags are ignored for 500 ms
     * after that, but not while the ring was already showing.
     */
    private long lastTouchTime = 0;

    public HearAidProgressView(Context context) {
        this(context, null);
    }

    public HearAidProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HearAidProgressView(Context context,
                               @Nullable AttributeSet attrs,
                               int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HearAidProgressView(Context context,
                               @Nullable AttributeSet attrs,
                               int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    /**
     * Null checks keep the paints from being rebuilt. trackPaint is white and is also used to draw
     * the bitmaps; progressPaint gets its colours from a shader set on each draw.
     */
    private void initPaints(){
        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(DisplayUtils.spToPxInt(10));
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        if (trackPaint == null) {
            trackPaint = new Paint();
            trackPaint.setColor(Color.WHITE);
            trackPaint.setAntiAlias(true);
            trackPaint.setDither(true);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(DisplayUtils.dpToPxInt(4));
        }

        if (progressPaint == null) {
            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setDither(true);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeWidth(DisplayUtils.dpToPxInt(4));
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        drawProgress(canvas);

    }

    private void drawProgress(Canvas canvas) {
        // circles

        // common variables
        float centerX = (float) getWidth() / 2, centerY = (float) getHeight() / 2;
        // Fraction of a full turn: progress 50 of maxValue 100 gives 180 degrees.
        float sweepAngle = clampProgress(progress) * 1.0f / maxValue * 360;

        if (state == STATE_ICON) {
            // The icon layout is offset from the centre: the bitmap's top-left is at (centerX - 37
            // dp, centerY), and the percentage is centred 18.5 dp left of centre and 30 dp below
            // it.
            float deltaRadius = DisplayUtils.dpToPxInt(37);
            float textMargin = DisplayUtils.dpToPxInt(7);
            float textY = centerY + deltaRadius - textMargin;

            // icon
            canvas.drawBitmap(BitmapFactory.decodeResource(getResources(),
                    R.mipmap.icon_hear_aid),
                    centerX - deltaRadius,
                    centerY,
                    trackPaint);

            // text
            textPaint.setTextSize(DisplayUtils.spToPxInt(10));
            canvas.drawText(clampProgress(progress) + "%", centerX - deltaRadius / 2, textY, textPaint);

        } else {
            // progress
            int[] colors = new int[]{
                    getResources().getColor(R.color.color_hear_aid_progress_1),
                    getResources().getColor(R.color.color_hear_aid_progress_2),
                    getResources().getColor(R.color.color_hear_aid_progress_3),
                    getResources().getColor(R.color.color_hear_aid_progress_4),
                    getResources().getColor(R.color.color_hear_aid_progress_5),
                    getResources().getColor(R.color.color_hear_aid_progress_6),
            };

            // Rotating the gradient 90 degrees about the centre moves its start from 3 o'clock to
            // 6 o'clock, where the progress arc begins.
            Matrix matrix = new Matrix();
            matrix.setRotate(90, (float) getWidth() / 2, (float) getHeight() / 2);
            // The six colour stops are spread over the swept fraction, not the whole circle: at
            // 180 degrees they sit at 0, 1/12, 2/12 up to 5/12 of a turn, and the last colour
            // holds beyond that.
            SweepGradient lgc = new SweepGradient(
                    (float) getWidth() / 2,
                    (float) getHeight() / 2,
                    colors,
                    new float[]{0, sweepAngle / 360.0f / 6, sweepAngle * 2 / 360.0f / 6,
                            sweepAngle * 3 / 360.0f / 6, sweepAngle * 4 / 360.0f / 6,
                            sweepAngle * 5 / 360.0f / 6,
                    });
            lgc.setLocalMatrix(matrix);
            progressPaint.setShader(lgc);

            // ring radius
            float radius = DisplayUtils.dpToPxInt(87) / 2.0f;
            // Value in dp, converted for each inset: the 43.5 dp outer radius less 4 dp gives the
            // arc a 39.5 dp radius.
            int circleRectWidth = 4;

            RectF rectF = new RectF(centerX - radius + DisplayUtils.dpToPxInt(circleRectWidth),
                    centerY - radius + DisplayUtils.dpToPxInt(circleRectWidth),
                    centerX + radius - DisplayUtils.dpToPxInt(circleRectWidth),
                    centerY + radius - DisplayUtils.dpToPxInt(circleRectWidth));


            // tracks
            canvas.drawArc(rectF, 0, 360, false, trackPaint);
            // Drawn over the white full-circle track, starting at 90 degrees (6 o'clock) and
            // running clockwise, which matches calculateAngle's zero point.
            canvas.drawArc(rectF, 90, sweepAngle, false, progressPaint);

            // bitmaps
            int deltaWidth = DisplayUtils.dpToPxInt(10);
            // The ear bitmap is scaled into a 20 dp wide box from 17 dp to 47 dp below the view's
            // top, measured from the top edge rather than from centerY.
            int rectTopAndBottom = DisplayUtils.dpToPxInt(17), rectBottom = DisplayUtils.dpToPxInt(47);

            canvas.drawBitmap(
                    BitmapFactory.decodeResource(getResources(), R.mipmap.icon_hear_aid_ear),
                    null,
                    new Rect((int) centerX - deltaWidth,
                            rectTopAndBottom,
                            (int) centerX + deltaWidth,
                            rectBottom),
                    trackPaint);

            // texts
            textPaint.setTextSize(DisplayUtils.spToPxInt(16));
            // The percentage sits 20 dp above the bottom of the ring's outer radius.
            canvas.drawText(clampProgress(progress) + "%", centerX, centerY + radius - DisplayUtils.dpToPxInt(20), textPaint);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if (state != STATE_RING) {
                    state = STATE_RING;
                    lastTouchTime = SystemClock.elapsedRealtime();
                }
                // Cancels a revert queued by an earlier release, so the ring stays up during this
                // touch.
                tapHandler.sendEmptyMessage(0);
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After the 3000 ms delay, with no new ACTION_DOWN in between, the icon returns.
                if(state!= STATE_ICON){
                    tapHandler.sendEmptyMessageDelayed(1, 3000);
                }
                // The release reports the current value with true; drag updates below report
                // false.
                if (listener != null) {
                    listener.onProgressChanged(progress, true);
                }
                postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Elapsed real time is used for this window, so wall-clock changes do not affect
                // it.
                if (SystemClock.elapsedRealtime() - lastTouchTime > 500) {
                    // The angle around the centre scales to progress: a finger straight left of
                    // centre is at 90 degrees, so 90 / 360 * 100 = 25 with maxValue 100.
                    int pro = (int) (calculateAngle(
                            new Point(getWidth() / 2, getHeight() / 2), new Point((int) event.getX(), (int) event.getY()))
                            / 360 * maxValue);
                    pro = clampProgress(pro);
                    // Stops the value from wrapping across the 6 o'clock start. From progress 98,
                    // a finger just past the bottom that gives 2 stays at 100. From 3, a jump to
                    // 97 becomes 0. The 95/85 and 5/15 bounds are fixed and are not scaled by
                    // maxValue.
                    if (progress > 95 && pro < 85) {
                        pro = 100;
                    }
                    if(progress < 5 && pro > 15) {
                        pro = 0;
                    }
                    setProgress(pro);
                    if (listener != null) {
                        listener.onProgressChanged(pro, false);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Returns degrees in 0..360 measured clockwise on screen from straight down: down-left 0..90,
     * up-left 90..180, up-right 180..270, down-right 270..360. Screen y grows downward, so diff_y
     * > 0 means below the centre.
     */
    private double calculateAngle(Point central, Point point) {
        double corner = 0;
        float diff_x = point.x - central.x, diff_y = point.y - central.y;
        //第三象限
        if (diff_x < 0 && diff_y > 0) {
            corner = Math.toDegrees(Math.atan(Math.abs(diff_x / diff_y)));
        }
        //第二象限
        if (diff_x < 0 && diff_y < 0) {
            corner = 90 + Math.toDegrees(Math.atan(Math.abs(diff_y / diff_x)));
        }
        //第一象限
        if (diff_x > 0 && diff_y < 0) {
            corner = 180 + Math.toDegrees(Math.atan(Math.abs(diff_x / diff_y)));
        }
        //第四象限
        if (diff_x > 0 && diff_y > 0) {
            corner = 270 + Math.toDegrees(Math.atan(Math.abs(diff_y / diff_x)));
        }
        // Points on an axis fail all four strict quadrant tests and are set here; the exact centre
        // stays at 0.
        if (diff_y == 0) {
            if (diff_x > 0) {
                corner = 270;

            }
            if (diff_x < 0) {
                corner = 90;

            }
        }
        if (diff_x == 0) {
            if (diff_y > 0) {
                corner = 0;

            }
            if (diff_y < 0) {
                corner = 180;

            }
        }
        return corner;
    }


    public void setCircleProgressListener(CircleProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Used as the divisor for both drawing and drag mapping; setProgress still clamps to 100 on
     * its own.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        this.progress = progress;
        postInvalidate();
    }

    /**
     * Clamps to 0..maxValue for drawing and drag results, unlike the fixed 0..100 in setProgress.
     */
    private int clampProgress(int p) {
        if (p > maxValue) {
            return maxValue;
        }
        return Math.max(p, 0);
    }

    /**
     * Switches to the icon at once; a revert message already queued will later set the same state
     * again.
     */
    public void reset() {
        state = INITIAL_STATE;
        postInvalidate();
    }

    public interface CircleProgressListener {
        void onProgressChanged(int progress, boolean isInResultStatus);
    }
}
