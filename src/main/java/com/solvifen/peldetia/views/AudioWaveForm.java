/*
 * Draws a recording screen: a centred title row (icon, text, second icon) that reports taps, then
 * a numbered countdown inside a filling ring, then live stereo peak bars that scroll out from a
 * centre line, with gradient overlays fading their outer ends. Peaks arrive through onLeftPeaks
 * and onRightPeaks into four lists, which the draw methods trim and read under the same instance
 * lock. prepare must run before anything moves: it sets running, lays out the title row and
 * gradients, and either starts the countdown or jumps straight to index 0. reset stops drawing,
 * clears the samples, cancels the timer and restores index 4. index decides what onDraw shows: 4
 * when idle, 3 to 1 during the countdown, 0 for live waves.
 */
package com.solvifen.peldetia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbelio.record.R;
import com.solvifen.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AudioWaveForm extends WaveFormData implements View.OnTouchListener {

    private Paint  leftGradientPaint, rightGradientPaint, countPaint, indicatorPaint, barPaint, bgPaint;
    private RectF  leftRect, rightRect, arcRect;
    /**
     * Countdown ring fill from 0 to 100; the timer adds 1 every 9 ms and drawProgressRing maps it
     * to degrees, so 50 sweeps 180.
     */
    private float  progress      = 0f;
    /**
     * Pixel radius of the centre-line end circles; it also insets that line, and four times it (56
     * px) is taken off the bar height.
     */
    private float  margin        = 14.0f;
    private int    barSpacing    = 1;
    private int    barWidth      = 1;
    /**
     * Each sample takes barWidth plus barSpacing, 2 px, so capping each side at half-width divided
     * by 2 samples fills it: a 540 px half keeps fewer than 270.
     */
    private int    sampleDivisor = 2;
    private String title         = "";
    private float  lightX;
    private float  lightY;
    private float  moreX;
    private float  moreY;
    private float  titleX;
    private float  titleY;
    private int    viewWidth;
    private int    viewHeight;
    /**
     * 4 is the idle value that reset restores; the countdown steps it through 3, 2 and 1, and 0
     * means the waves are live.
     */
    private int defaultIndex = 4;
    private int index        = defaultIndex;

    /**
     * Tap box of the title row, set by layoutElements; touchBottom is also the top edge of the
     * wave and ring area.
     */
    private float    touchLeft, touchRight, touchTop, touchBottom;
    private Paint    bitmapPaint, textPaint;
    private Bitmap   lightBitmap, moreBitmap;
    private int     titleSize = 15;
    /**
     * Set by prepare and cleared by reset; drawContent needs it for waves and ring, and the bar
     * loops recheck it on every bar.
     */
    private boolean running;
    private boolean stopped;
    private Timer   timer;
    private boolean showTimeProgress = true;
    private ItemClickListener    itemClickListener;
    private WaveFormSink.TimerListener timerFinishListener;
    /**
     * Peak history per channel, oldest first; appended by onLeftPeaks and onRightPeaks, trimmed
     * from the front while drawing.
     */
    private final ArrayList<Float> leftUpperSamples  = new ArrayList<>();
    private final ArrayList<Float> leftLowerSamples  = new ArrayList<>();
    private final ArrayList<Float> rightUpperSamples = new ArrayList<>();
    private final ArrayList<Float> rightLowerSamples = new ArrayList<>();
    /**
     * True only while handling ACTION_UP, so setOnTouchInit reacts once per lifted finger.
     */
    private boolean pressed;
    private Paint  arcPaint;

    public interface ItemClickListener {
        void onClick();
    }

    /**
     * Uses viewWidth as drawButtons last set it; drawButtons runs this again whenever the
     * measured width changes. A null title returns early and keeps the previous positions and touch box.
     */
    private void layoutElements() {
        if (title == null) {
            return;
        }
        Rect bounds = new Rect();
        textPaint.getTextBounds(title, 0, title.length(), bounds);
        int textWidth = bounds.width();
        // Both icons are decoded again on every layout pass.
        lightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.record_audio_light_bt);
        moreBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.record_audio_more_bt);
        int titleDrawableWidth = lightBitmap.getWidth();
        int titleDrawableHeight = lightBitmap.getHeight();
        int dropDownDrawableWidth = moreBitmap.getWidth();
        int dropDownDrawableHeight = moreBitmap.getHeight();
        // 20 dp equals the two 10 dp gaps, so the tap box spans exactly icon, gap, text, gap,
        // icon.
        float totalDrawablePadding = DisplayUtils.dpToPxInt(20);
        float verticalItemMargin = DisplayUtils.dpToPxInt(10);
        float drawablesAndDiffWidth = titleDrawableWidth + textWidth + dropDownDrawableWidth + totalDrawablePadding;
        // Centres the row: with 48 px icons, 200 px of text and 40 px of gaps (336 px) in a 1080
        // px view, the row starts at 540 - 168 = 372.
        float leftPadding = viewWidth / 2f - drawablesAndDiffWidth / 2f;
        lightX = leftPadding;
        titleX = leftPadding + titleDrawableWidth + verticalItemMargin;
        moreX = titleX + textWidth + verticalItemMargin;
        touchLeft = leftPadding;
        touchRight = leftPadding + drawablesAndDiffWidth;
        touchTop = getPaddingTop();
        touchBottom = DisplayUtils.dpToPxInt(30);
        // the icons are vertically centred in the title row
        float rowCenter = touchBottom / 2f;
        Paint.FontMetricsInt fontMetricsInt = this.textPaint.getFontMetricsInt();
        lightY = rowCenter - titleDrawableHeight / 2f;
        // Baseline that centres the text between touchTop and touchBottom; font top is negative
        // and bottom positive, so subtracting both moves the glyph box's middle onto the row's
        // middle.
        titleY = (touchTop + touchBottom - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
        moreY = rowCenter - dropDownDrawableHeight / 2f;
    }

    private void drawWaves(Canvas canvas) {
        drawLeftBars(canvas);
        drawRightBars(canvas);
    }

    private void drawContent(Canvas canvas) {
        drawButtons(canvas);
        // The centre line shows when idle (4) and while waves are live (0), but not during the 3
        // to 1 countdown.
        if (getIndex() == 4 || getIndex() == 0) {
            drawCenterLine(canvas);
        }
        if (running && getIndex() == 0) {
            drawWaves(canvas);
            // Schedules the next frame in 20 ms, so the waves redraw about 50 times a second until
            // running clears or index leaves 0.
            postInvalidateDelayed(20);
        }
        // Drawn after the bars so the overlays fade the outer bar ends.
        drawGradientOverlays(canvas);
        if (running && getIndex() > 0) {
            drawProgressRing(canvas);
        }
    }

    /**
     * The click fires only on ACTION_UP, and only when the point is inside the
     * title-row box set by layoutElements.
     */
    private void setOnTouchInit(MotionEvent event) {
        if (pressed) {
            if (itemClickListener == null) {
                return;
            }
            float eventX = event.getX();
            float eventY = event.getY();
            if (eventX >= touchLeft && eventY >= touchTop && eventX <= touchRight && eventY <= touchBottom) {
                itemClickListener.onClick();
            }
        }
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressed = false;
                setOnTouchInit(event);
                break;
            case MotionEvent.ACTION_MOVE:
                pressed = false;
                setOnTouchInit(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                setOnTouchInit(event);
                break;
            case MotionEvent.ACTION_UP:
                pressed = true;
                setOnTouchInit(event);
                break;
        }
        // Consuming every event keeps the view receiving the gesture through to ACTION_UP.
        return true;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setItemOnClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void setShowTimeProgress(boolean show) {
        showTimeProgress = show;
    }

    @Override
    public void setTimerListener(WaveFormSink.TimerListener timerListener) {
        timerFinishListener = timerListener;
    }

    public void setTitle(String str) {
        title = str;
        // Measures the new text so the row stays centred; a null title keeps the old layout.
        layoutElements();
        postInvalidate();
    }

    private void configureTextPaint(Paint paint) {
        configurePaint(paint);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.record_audio_connect_state_color));
        paint.setTextSize(DisplayUtils.spToPxInt(titleSize));
    }

    private void initPaints() {
        textPaint = new Paint();
        configureTextPaint(textPaint);
        bitmapPaint = new Paint();
        configurePaint(bitmapPaint);
        indicatorPaint = new Paint();
        configurePaint(indicatorPaint);
        indicatorPaint.setStrokeWidth(6.0f);
        barPaint = new Paint();
        configurePaint(barPaint);
        bgPaint = new Paint();
        configurePaint(bgPaint);
        bgPaint.setColor(getResources().getColor(R.color.record_audio_waveform_bg));
        arcPaint = new Paint();
        configurePaint(arcPaint);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(DisplayUtils.dpToPxInt(2));
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        countPaint = new Paint();
        configurePaint(countPaint);
        countPaint.setStyle(Paint.Style.FILL);
        countPaint.setAntiAlias(true);
        countPaint.setTextSize(DisplayUtils.dpToPxInt(80));
        countPaint.setTextAlign(Paint.Align.CENTER);
        setOnTouchListener(this);
    }

    private void initRightGradient() {
        // Built only while the paint or rect is null; once both exist, later size changes keep the
        // first geometry.
        if (rightGradientPaint == null || rightRect == null) {
            rightGradientPaint = new Paint();
            configurePaint(rightGradientPaint);
            rightGradientPaint.setColor(getResources().getColor(R.color.record_audio_waveform_bg));
            float width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            float top = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
            float center = width / 2f;
            // Fades from the background colour at the right edge to transparent two bar widths
            // right of centre, so the right-hand bars dim toward the edge.
            LinearGradient gradient = new LinearGradient(width, top, center + barWidth * 2f, top, getResources().getColor(R.color.record_audio_waveform_bg), getResources().getColor(R.color.transparent), Shader.TileMode.MIRROR);
            rightGradientPaint.setShader(gradient);
            float left2 = getPaddingTop();
            float lineWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            float lineHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            rightRect = new RectF(center + barWidth * 2f, left2, lineWidth, lineHeight);
        }
    }

    // counts the index down by one every 100 ticks of 9 ms
    private synchronized void startCountdown() {
        // Runs before the timer, so from index 4 the ring shows 3 at once, then 2 and 1, 900 ms
        // each; onTick fires after about 2.7 s.
        index = index - 1;
        if (arcRect == null) {
            arcRect = new RectF();
        }
        // Each countdown owns its timer; a task whose timer is no longer the current field (after
        // reset or a newer start) returns without touching state.
        final Timer countdownTimer = new Timer();
        timer = countdownTimer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (AudioWaveForm.this) {
                    if (timer != countdownTimer) {
                        return;
                    }
                    progress += 1.0f;
                    postInvalidate();
                    if (progress >= 100.0f) {
                        progress = 0.0f;
                        index = index - 1;
                        // Reaching 0 ends the countdown: the listener is told, the timer is
                        // cancelled and cleared, and drawContent switches from the ring to the
                        // waves.
                        if (index <= 0) {
                            if (timerFinishListener != null) {
                                timerFinishListener.onTick();
                            }
                            timer.cancel();
                            timer = null;
                        }
                        setIndex(index);
                    }
                }

            }
        }, 0, 9);
    }

    private void init(Context context) {
        initPaints();
    }

    @Override
    public void prepare(int audioType, int sampleRate) {
        super.prepare(audioType, sampleRate);
        running = true;
        stopped = false;
        layoutElements();
        initLeftGradient();
        initRightGradient();
        // Without the countdown, index goes straight to 0 and onTick fires at once, so the waves
        // show on the next draw.
        if (showTimeProgress) {
            startCountdown();
        } else {
            index = 0;
            if (timerFinishListener != null) {
                timerFinishListener.onTick();
            }
        }
        postInvalidate();
    }

    private void initLeftGradient() {
        if (leftGradientPaint == null || leftRect == null) {
            leftGradientPaint = new Paint();
            configurePaint(leftGradientPaint);
            leftGradientPaint.setColor(getResources().getColor(R.color.record_audio_waveform_bg));
            // Here width holds the vertical midpoint and height half the inner width; the gradient
            // runs from background colour at x = paddingTop to transparent two bar widths left of
            // centre, mirroring the right side.
            float left = getPaddingTop();
            float width = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
            float height = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
            LinearGradient gradient = new LinearGradient(left, width, height - barWidth * 2f, width, getResources().getColor(R.color.record_audio_waveform_bg), getResources().getColor(R.color.transparent), Shader.TileMode.MIRROR);
            leftGradientPaint.setShader(gradient);
            float left2 = getPaddingLeft();
            float top = getPaddingTop();
            float height2 = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            leftRect = new RectF(left2, top, height - barWidth * 2f, height2);
        }
    }

    private void drawProgressRing(Canvas canvas) {
        // The ring fills the space from 25 dp below the title row to 25 dp above the bottom,
        // centred horizontally; its diameter is that height.
        float arcTop = touchBottom + DisplayUtils.dpToPxInt(25);
        float arcBottom = viewHeight - DisplayUtils.dpToPxInt(25);
        float arcCenter = arcTop + ((arcBottom - arcTop) / 2);
        float arcRadius = ((arcBottom - arcTop) / 2f);
        // arcRect is created by startCountdown.
        arcRect.set(viewWidth / 2f - arcRadius, arcTop, viewWidth / 2f + arcRadius, arcBottom);
        // The sweep starts at 3 o'clock (0 degrees); progress 25 gives a quarter circle.
        canvas.drawArc(arcRect, 0, progress * 360 / 100, false, arcPaint);
        // ascent is negative, so this baseline puts the digit's middle on arcCenter.
        float countY = arcCenter - (this.countPaint.descent() + countPaint.ascent()) / 2;
        canvas.drawText(getIndex() + "", viewWidth / 2f, countY, countPaint);
    }

    private void configurePaint(Paint paint) {
        // Shared defaults; each caller sets its own colour, style or width afterwards.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.record_audio_waveform_line));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4.0f);
    }

    public AudioWaveForm(Context context) {
        super(context);
        init(context);
    }

    public AudioWaveForm(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet);
        init(context);
    }

    public AudioWaveForm(Context context, AttributeSet paramAttributeSet, int paramInt) {
        super(context, paramAttributeSet, paramInt);
        init(context);
    }

    private void drawGradientOverlays(Canvas canvas) {
        // Builds the overlays on demand if a draw comes before prepare.
        if (leftGradientPaint == null || leftRect == null) {
            initLeftGradient();
        }
        if (rightGradientPaint == null || rightRect == null) {
            initRightGradient();
        }
        if (leftGradientPaint != null && leftRect != null) {
            canvas.drawRect(leftRect, leftGradientPaint);
        }
        if (rightGradientPaint != null && rightRect != null) {
            canvas.drawRect(rightRect, rightGradientPaint);
        }
    }

    private synchronized void trimLeftSamples(float width) {
        // Drops the oldest samples until fewer than width / sampleDivisor remain: 540 px with
        // divisor 2 keeps at most 269.
        while (leftUpperSamples.size() >= width / sampleDivisor) {
            leftUpperSamples.remove(0);
        }
        while (leftLowerSamples.size() >= width / sampleDivisor) {
            leftLowerSamples.remove(0);
        }
    }

    private synchronized void drawLeftBars(Canvas canvas) {
        if (leftUpperSamples == null || leftUpperSamples.size() == 0) {
            return;
        }
        if (leftLowerSamples == null || leftLowerSamples.size() == 0) {
            return;
        }
        // vCenter is the middle of the area below the title row; height is how many pixels a
        // sample of 1 reaches from it.
        float vCenter = (viewHeight + touchBottom) / 2;
        float height = (viewHeight - touchBottom) / 2f - margin * 4f;
        float renderWidth = viewWidth / 2f;
        // A half-width that is not an even number loses 1 px, so 539 becomes 538 while 540 stays.
        renderWidth = (renderWidth % 2 != 0 ? renderWidth - 1 : renderWidth);
        trimLeftSamples(renderWidth);
        // newest samples are drawn first, moving left from the centre
        for (int i = leftUpperSamples.size(); i >= 5 && running; ) {
            // With the i >= 5 guard, index 4 is the last drawn, so the four oldest samples never
            // show; clearing running stops the loop mid-frame.
            if ((i = i - 1) < 0) return;
            float top = leftUpperSamples.get(i) * height;
            float bottom = leftLowerSamples.get(i) * height;

            // Magnitudes under 1 px are pushed to ±1 so even silence shows a 1 px bar; positive
            // samples rise above vCenter.
            if (top >= 0 && top < 1) {
                top = 1;
            } else if (top > -1 && top < 0) {
                top = -1;
            }
            if (bottom >= 0 && bottom < 1) {
                bottom = 1;
            } else if (bottom > -1 && bottom < 0) {
                bottom = -1;
            }
            top = vCenter - top;
            bottom = vCenter - bottom;
            // Bars step left 2 px each: from 540 the first spans 538 to 539, the next 536 to 537.
            float right = renderWidth - barWidth;
            renderWidth = right - barSpacing;
            drawBar(canvas, barPaint, renderWidth, top, right, bottom);
        }
    }

    private void drawButtons(Canvas canvas) {
        int lastWidth = viewWidth;
        // The inner size is recomputed each frame; a change in width triggers a fresh layout.
        viewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        viewHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (lightBitmap == null || title == null || moreBitmap == null || lastWidth != viewWidth) {
            layoutElements();
        }
        if (lightBitmap != null && bitmapPaint != null) {
            canvas.drawBitmap(lightBitmap, lightX, lightY, bitmapPaint);
        }
        if (title != null && textPaint != null) {
            canvas.drawText(title, titleX, titleY, textPaint);
        }
        if (moreBitmap != null && bitmapPaint != null) {
            canvas.drawBitmap(moreBitmap, moreX, moreY, bitmapPaint);
        }
    }

    private synchronized void drawBar(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        if (paint == null || canvas == null) {
            return;
        }
        canvas.drawRect(left, top, right, bottom, paint);
    }

    private synchronized void drawRightBars(Canvas canvas) {
        if (rightUpperSamples == null || rightUpperSamples.size() == 0) {
            return;
        }
        if (rightLowerSamples == null || rightLowerSamples.size() == 0) {
            return;
        }
        // After these steps endX is the horizontal centre and centerX the width of the right half.
        float centerX = viewWidth;
        float endX = centerX / 2f;
        centerX -= endX;
        float centerY = (viewHeight + touchBottom) / 2;
        float maxBarHeight = (viewHeight - touchBottom) / 2f - margin * 4f;

        float x = endX;
        // The right half gets the same even-width adjustment as the left before trimming.
        trimRightSamples(centerX % 2 != 0 ? centerX - 1 : centerX);
        // newest samples are drawn first, moving right from the centre
        for (int i = rightUpperSamples.size(); i >= 5 && running; ) {
            if ((i = i - 1) < 0) return;
            float shapeTop = rightUpperSamples.get(i) * maxBarHeight;
            float shapeBottom = rightLowerSamples.get(i) * maxBarHeight;
            if (shapeTop >= 0 && shapeTop < 1) {
                shapeTop = 1;
            } else if (shapeTop > -1 && shapeTop < 0) {
                shapeTop = -1;
            }
            if (shapeBottom >= 0 && shapeBottom < 1) {
                shapeBottom = 1;
            } else if (shapeBottom > -1 && shapeBottom < 0) {
                shapeBottom = -1;
            }
            shapeTop = centerY - shapeTop;
            shapeBottom = centerY - shapeBottom;
            // Arguments evaluate left to right, so each bar runs from x + barWidth to that plus
            // barSpacing: from 540 the bars sit at 541 to 542, then 543 to 544.
            drawBar(canvas, barPaint, x += barWidth, shapeTop, x += barSpacing, shapeBottom);
        }
    }

    private void drawCenterLine(Canvas canvas) {
        if (indicatorPaint == null) {
            return;
        }
        // Integer division happens before the float conversion.
        float cx = viewWidth / 2;
        canvas.drawLine(cx, touchBottom + margin, cx, viewHeight - margin, indicatorPaint);
        // The end circles of radius margin sit two margins in from each end of the line area.
        canvas.drawCircle(cx, margin * 2 + touchBottom, margin, indicatorPaint);
        canvas.drawCircle(cx, viewHeight - margin * 2, margin, indicatorPaint);
    }

    private synchronized void trimRightSamples(float width) {
        while (rightUpperSamples.size() >= width / sampleDivisor) {
            rightUpperSamples.remove(0);
        }
        while (rightLowerSamples.size() >= width / sampleDivisor) {
            rightLowerSamples.remove(0);
        }
    }

    @Override
    public synchronized void onLeftPeaks(float hi, float low) {
        // Holds the lock that drawing and trimming also take, so appends don't interleave with
        // removals.
        super.onLeftPeaks(hi, low);
        if (leftUpperSamples != null) {
            leftUpperSamples.add(hi);
        }
        if (leftLowerSamples != null) {
            leftLowerSamples.add(low);
        }
    }

    @Override
    public synchronized void onRightPeaks(float hi, float low) {
        super.onRightPeaks(hi, low);
        if (rightUpperSamples != null) {
            rightUpperSamples.add(hi);
        }
        if (rightLowerSamples != null) {
            rightLowerSamples.add(low);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Cleared first so a running bar loop exits; nulling the timer below makes any pending
        // countdown task return.
        running = false;
        stopped = true;
        synchronized (this) {
            if (leftUpperSamples != null) {
                leftUpperSamples.clear();
            }
            if (leftLowerSamples != null) {
                leftLowerSamples.clear();
            }
            if (rightUpperSamples != null) {
                rightUpperSamples.clear();
            }
            if (rightLowerSamples != null) {
                rightLowerSamples.clear();
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // Returns to the idle index, so the next prepare starts its countdown from 3 again.
            setIndex(defaultIndex);
        }
        postInvalidate();
    }
}
