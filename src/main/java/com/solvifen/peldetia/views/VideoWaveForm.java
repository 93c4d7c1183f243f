/*
 * Draws a live two-channel level meter on either side of a centred channel-switch icon, with a
 * text label on each side. Peak pairs arrive through onLeftPeaks and onRightPeaks from the
 * parent's audio processing and are appended to four lists guarded by this object's monitor.
 * onDraw trims and draws those lists, then invalidates itself again while drawing is true. prepare
 * turns drawing on and lays out the labels; reset turns it off, clears the lists and paints over
 * the view once. A tap released inside the label band calls the item click listener.
 */
package com.solvifen.peldetia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbelio.record.R;
import com.solvifen.util.DisplayUtils;

import java.util.ArrayList;

public class VideoWaveForm extends WaveFormData implements View.OnTouchListener {

    /**
     * Scale factor subtracted four times from the half height to get the bar scale; nothing in
     * this class changes it, so the scale is the half height minus 4 px.
     */
    private float amplitudeScale = 1;//放大倍数

    /**
     * Set by reset and consumed by the next drawGrid, which paints the whole content width once
     * with the background colour.
     */
    private boolean clearPending; // 是否清屏

    /**
     * True between prepare and reset; it gates label and bar drawing and the self-invalidating
     * redraw, and each bar loop rechecks it so a reset ends the loop early.
     */
    private boolean drawing; // 是否在绘制

    private int barWidth = 1;//每个电平条宽度
    private int barGap = 1;//电平条间隔
    /**
     * barWidth plus barGap is the 2 px each bar occupies, which equals sampleStep, so trimming a
     * list to span/sampleStep entries keeps about as many values as bars fit.
     */
    private int sampleStep = 2;//采样大小

    /**
     * Parallel per-channel lists of smoothed peaks, one entry per audio chunk, oldest first; they
     * are added on whichever thread calls writeAudio and trimmed and read while drawing, in every
     * case while holding this object's lock.
     */
    private final ArrayList<Float> leftMaxValues = new ArrayList<>();
    private final ArrayList<Float> leftMinValues = new ArrayList<>();
    private final ArrayList<Float> rightMaxValues = new ArrayList<>();
    private final ArrayList<Float> rightMinValues = new ArrayList<>();

    private Paint barPaint;
    private Paint gridPaint;//网格
    private Paint leftAreaPaint;          // 左半边灰色背景
    private Paint rightAreaPaint;         // 右半边灰色背景
    /**
     * Rotation values 1 and 3 switch the bars to a baseline at the bottom edge, with the full
     * height as the scale.
     */
    private int displayRotation;

    private String leftLabel;
    private String rightLabel;

    private float leftLabelY;         // 左LLabel位置Y坐标
    private float leftLabelX;         // 左Label位置X坐标
    private float iconX;               // 图标位置X坐标
    private float iconY;               // 图标位置Y坐标
    private float rightLabelX;        // 右Label位置X坐标
    private float rightLabelEnd;      // 右Label位置结束坐标
    private float rightLabelY;        // 右Label位置Y坐标

    private Paint leftLabelPaint;     // 画左label的画笔
    private Paint rightLabelPaint;    // 画右label的画笔
    private Paint iconPaint;          // 画图标画笔
    private Paint centerLinePaint;

    /**
     * Decoded again on every layoutLabels call.
     */
    private Bitmap switchIcon;        // 切换通道图标
    /**
     * Content size without padding, refreshed by drawGrid on every draw, so it is 0 until the
     * first draw.
     */
    private int viewWidth;             // 控件View宽
    private int viewHeight;            // 控件View高

    private int textSize = 16;        // 画文字尺寸大小

    private VideoWaveForm.ItemClickListener onItemClickListener; // 点击通道切换

    /**
     * Tap rectangle set by layoutLabels: horizontally from the left label's start to the right
     * label's end, vertically over the padded content height.
     */
    private float touchTop;  // 点击区域头部
    private float touchLeft; // 点击区域左边
    private float touchRight; // 点击区域右边
    private float touchBottom;// 点击区域底部

    private RectF leftArea; // 左半边灰色区域
    private RectF rightArea;// 右半边灰色区域

    /**
     * True only while an ACTION_UP is being handled, so only a release can trigger the listener.
     */
    private boolean touchActive;// 点击标志

    public void setDisplayRotation(int rotation) {
        this.displayRotation = rotation;
    }

    public void setItemOnClickListener(VideoWaveForm.ItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Positions are recomputed here through layoutLabels, as on prepare or when a label or the
     * icon is null. postInvalidate allows calls from any thread.
     */
    public void setText(String leftStr, String rightStr) {
        this.leftLabel = leftStr;
        this.rightLabel = rightStr;
        layoutLabels();
        this.postInvalidate();
    }

    public interface ItemClickListener {
        void onItemClick();
    }

    @Override
    public void prepare(int sampleRateInHz, int channelCount) {
        super.prepare(sampleRateInHz, channelCount);
        // A prepare after reset restarts the redraw loop; clearPending is dropped so drawGrid does
        // not run its background pass over the new frame.
        drawing = true;
        clearPending = false;
        layoutLabels();
        invalidate();
    }

    public VideoWaveForm(Context context) {
        super(context);
        init(context);
    }

    public VideoWaveForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoWaveForm(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Default label texts come from string resources; setText replaces them.
        leftLabel = getResources().getString(R.string.record_video_l_mic);
        rightLabel = getResources().getString(R.string.record_video_r_mic);
        initPaints();
    }

    /**
     * 画线画笔初始
     *
     * @param paint 画笔
     */
    private void configurePaint(Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.record_audio_waveform_line));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4);
    }

    private void configureTextPaint(Paint paint) {
        configurePaint(paint);
        // setFlags replaces every flag with anti-aliasing alone; the style and stroke set by
        // configurePaint remain, and the colour is overridden next.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.record_audio_connect_state_color));//设置字体颜色
        // 16 sp, converted to pixels through DisplayUtils.
        paint.setTextSize(DisplayUtils.spToPxInt(textSize));
        paint.setStrokeWidth(4);
    }

    /**
     * 画笔
     */
    private void initPaints() {
        leftLabelPaint = new Paint();
        configureTextPaint(leftLabelPaint);

        rightLabelPaint = new Paint();
        configureTextPaint(rightLabelPaint);

        iconPaint = new Paint();
        configurePaint(iconPaint);

        centerLinePaint = new Paint();
        configurePaint(centerLinePaint);
        centerLinePaint.setStrokeWidth(6);

        barPaint = new Paint();
        configurePaint(barPaint);

        gridPaint = new Paint();
        configurePaint(gridPaint);
        gridPaint.setColor(getResources().getColor(R.color.record_audio_waveform_bg));

        //点击
        setFocusable(true);
        // The view listens to its own touches, and onTouch consumes each event.
        setOnTouchListener(this);
    }

    private void initLeftArea() {
        // Runs once: after the paint and rectangle exist, later calls keep the first geometry even
        // if the view size changes.
        if (leftAreaPaint != null && leftArea != null) {
            return;
        }

        leftAreaPaint = new Paint();
        configurePaint(leftAreaPaint);
        leftAreaPaint.setColor(getResources().getColor(R.color.record_audio_waveform_bg));
        float l, t, r, b;
        l = getPaddingLeft();
        t = getPaddingTop();
        // The right edge is half the content width minus 2*barGap, leaving a 4*barGap gap at the
        // centre before the right area. Example: 400 px content with no padding ends the left area
        // at 198, and the right area starts at 202.
        r = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 2.0f - barGap * 2.0f;
        b = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        leftArea = new RectF(l, t, r, b);
    }

    private void initRightArea() {
        if (rightAreaPaint != null && rightArea != null) {
            return;
        }

        rightAreaPaint = new Paint();
        configurePaint(rightAreaPaint);
        rightAreaPaint.setColor(getResources().getColor(R.color.record_audio_waveform_bg));
        float l, t, r, b;
        l = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 2.0f + barGap * 2.0f;
        t = getPaddingTop();
        r = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        b = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        rightArea = new RectF(l, t, r, b);
    }

    /**
     * Computes icon, label and tap positions from the label texts, their paints and the icon size,
     * using viewWidth and viewHeight as last set by drawGrid.
     */
    private void layoutLabels() {

        //切换通道图标
        switchIcon = BitmapFactory.decodeResource(getResources(), R.drawable.record_video_switch_channel);
        int iconWidth = switchIcon.getWidth();
        int iconHeight = switchIcon.getHeight();

        //左边文字
        Rect leftBound = new Rect();
        leftLabelPaint.getTextBounds(leftLabel, 0, leftLabel.length(), leftBound);
        int bw = leftBound.width();
        //右边文字
        Rect rightBound = new Rect();
        rightLabelPaint.getTextBounds(rightLabel, 0, rightLabel.length(), rightBound);
        int dw = rightBound.width();

        // Layout is symmetric around viewWidth/2: the icon is centred, the left label ends 10 dp
        // before the icon and the right label starts 8 dp after it. Example: viewWidth 400, icon
        // 40 px, left text 60 px, 10 dp = 20 px and 8 dp = 16 px give iconX 180, leftLabelX 100
        // and rightLabelX 236.
        float textWidthLeft = DisplayUtils.dpToPxInt(10);//文字间隔
        float textWidthRight = DisplayUtils.dpToPxInt(8);

        // 图标坐标
        iconX = viewWidth / 2.0f - iconWidth / 2.0f;
        // 左label
        leftLabelX = iconX - bw - textWidthLeft;
        // 右label
        rightLabelX = viewWidth / 2.0f + iconWidth / 2.0f + textWidthRight;
        rightLabelEnd = rightLabelX + dw;

        Paint.FontMetricsInt fml = leftLabelPaint.getFontMetricsInt();
        Paint.FontMetricsInt fmr = rightLabelPaint.getFontMetricsInt();

        iconY = viewHeight / 2.0f - iconHeight / 2f;
        // Baseline that centres the text vertically: half of the content height minus bottom minus
        // top, where top is negative. Example: height 100, top -30, bottom 8 gives (100 - 8 + 30)
        // / 2 = 61.
        leftLabelY = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - fml.bottom - fml.top) / 2.0f;
        rightLabelY = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - fmr.bottom - fmr.top) / 2.0f;

        touchLeft = leftLabelX;
        touchTop = getPaddingTop();
        touchBottom = viewHeight - getPaddingBottom();
        touchRight = rightLabelEnd;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    private void drawContent(Canvas canvas) {
        drawGrid(canvas);

        if (drawing) {
            drawLabels(canvas);
            drawBars(canvas);
            // Invalidating from inside onDraw schedules the next frame, so the view redraws
            // continuously until reset sets drawing to false.
            invalidate();
        }
    }

    private void drawLabels(Canvas canvas) {
        // Serves only as a readiness check: initPaints creates this paint together with the label
        // paints.
        if (centerLinePaint == null) {
            return;
        }

        if (leftLabel == null || switchIcon == null || rightLabel == null) {
            layoutLabels();
        }

        if (leftLabel != null && leftLabelPaint != null) {
            canvas.drawText(leftLabel, leftLabelX, leftLabelY, leftLabelPaint);
        }
        if (switchIcon != null && iconPaint != null) {
            canvas.drawBitmap(switchIcon, iconX, iconY, iconPaint);
        }

        if (rightLabel != null && rightLabelPaint != null) {
            canvas.drawText(rightLabel, rightLabelX, rightLabelY, rightLabelPaint);
        }

    }

    /**
     * 画中间线内容
     *
     * @param canvas 画布
     */
    private synchronized void drawBars(Canvas canvas) {
        // Holding this object's lock keeps the peak lists from changing while they are trimmed and
        // drawn; the left side is drawn first, then the right.
        drawLeftBars(canvas);
        drawRightBars(canvas);
    }

    /**
     * Calls the listener only when touchActive is set and the event falls inside the inclusive
     * rectangle from layoutLabels.
     */
    private void setOnTouchInit(MotionEvent event) {
        if (touchActive && onItemClickListener != null) {
            if (event.getX() >= touchLeft && event.getY() >= touchTop && event.getX() <= touchRight && event.getY() <= touchBottom) {
                onItemClickListener.onItemClick();
            }
        }
    }

    /**
     * 画中线左边电平条
     *
     * @param canvas 画布
     */
    private void drawLeftBars(Canvas canvas) {
        // Nothing is drawn until both lists for this side have entries.
        if (leftMaxValues == null || leftMaxValues.size() == 0) {
            return;
        }

        if (leftMinValues == null || leftMinValues.size() == 0) {
            return;
        }

        // Bars grow leftward from dpToPxInt(5) before the left label, newest entry next to the label.
        float right = leftLabelX - DisplayUtils.dpToPxInt(5);//右边边距
        float horizontalCenter = viewHeight / 2.0f; //中线
        // Bar scale is half the height less 4*amplitudeScale, so a full-scale peak of 1.0 stops 4
        // px short of the edge. Example: viewHeight 200 gives centre 100 and scale 96.
        float verticalCenter = horizontalCenter - 4 * amplitudeScale; //垂直高度
        //判断是否横屏
        if (displayRotation == 1 || displayRotation == 3) {
            // With rotation 1 or 3, centre and scale both become the full height, so positive
            // peaks rise from the bottom edge.
            verticalCenter = horizontalCenter = viewHeight;
        }
        // A whole odd start becomes even (101 becomes 100); a fractional start only drops by one,
        // e.g. 101.5 becomes 100.5.
        if (right % 2 != 0) {
            right -= 1;
        }
        // Drops the oldest entries so the list fits the span from x 0 to right. Example: right 100
        // keeps at most 49 entries.
        trimLeft(right);
        // Walks from newest to oldest. Because i is tested before it is decremented, indices down
        // to 4 are drawn, the oldest four entries never are, and nothing is drawn while there are
        // fewer than five entries.
        for (int i = leftMaxValues.size(); i >= 5 && drawing; ) {
            i--;
            if (i < 0) {
                return;
            }
            float maxValue = leftMaxValues.get(i) * verticalCenter;
            float minValue = leftMinValues.get(i) * verticalCenter;

            /** 电平数据过大或过小修复*/
            if (maxValue >= 0 && maxValue < 1) {
                // Magnitudes under 1 px snap to +1 or -1, and zero snaps to +1, so a tiny positive
                // max and a tiny negative min still give a 2 px bar around the centre.
                maxValue = 1;
            } else if (maxValue > -1 && maxValue < 0) {
                maxValue = -1;
            }

            if (minValue >= 0 && minValue < 1) {
                minValue = 1;
            } else if (minValue > -1 && minValue < 0) {
                minValue = -1;
            }

            // Max lies above the centre and min below it because screen y grows downward. Example:
            // scale 96, centre 100, peaks 0.5 and -0.25 give 48 and -24, so the bar spans y 52 to
            // 124.
            float lineTop = horizontalCenter - maxValue;
            float lineBottom = horizontalCenter - minValue;

            if (displayRotation == 1 || displayRotation == 3) {
                // In rotations 1 and 3 the top is shifted by minValue: a negative min moves it
                // down by that amount.
                lineTop -= minValue;
            }

            // Each bar sits barGap to the left of the previous bar's left edge and is barWidth
            // wide, and right becomes its left edge. Example: right 100 gives the first bar 98 to
            // 99 and the next 96 to 97.
            float lineRight = right - barGap;
            right = lineRight - barWidth;

            drawBar(canvas, barPaint, right, lineTop, lineRight, lineBottom);
        }
    }

    /**
     * 保持电平条长度 app长时间录制占用大量内存
     *
     * @param barWidth 画布宽
     */
    private synchronized void trimLeft(float barWidth) {
        // barWidth here is the pixel span passed in, which shadows the field. Entries are removed
        // from the front, the oldest, until size < span/sampleStep; each list is trimmed on its
        // own.
        while (leftMaxValues.size() >= barWidth / sampleStep) {
            leftMaxValues.remove(0);
        }
        while (leftMinValues.size() >= barWidth / sampleStep) {
            leftMinValues.remove(0);
        }
    }

    /**
     * Same trimming for the right lists, using the span to the right of the right label.
     */
    private synchronized void trimRight(float barWidth) {
        while (rightMaxValues.size() >= barWidth / sampleStep) {
            rightMaxValues.remove(0);
        }
        while (rightMinValues.size() >= barWidth / sampleStep) {
            rightMinValues.remove(0);
        }
    }

    /**
     * 画中线右边电平条
     *
     * @param canvas 画布
     */
    private void drawRightBars(Canvas canvas) {
        if (rightMaxValues == null || rightMaxValues.size() == 0) {
            return;
        }

        if (rightMinValues == null || rightMinValues.size() == 0) {
            return;
        }

        // 每个电平数据位置
        float l = rightLabelEnd + DisplayUtils.dpToPxInt(8);

        // l starts 8 dp past the right label's end and advances right with each bar; left is the
        // width beyond l, used only to make the value even and to trim. Example: viewWidth 400 and
        // l 300 give left 100, so up to 49 entries are kept.
        float left = viewWidth - l;
        float horizontalCenter = viewHeight / 2.0f; //中线
        float verticalCenter = viewHeight / 2.0f - 4 * amplitudeScale; //垂直高度
        //判断是否横屏
        if (displayRotation == 1 || displayRotation == 3) {
            verticalCenter = horizontalCenter = viewHeight;
        }
        if (left % 2 != 0) {
            left -= 1;
        }
        trimRight(left);
        // Same newest-first walk as on the left, with the newest bar next to the label.
        for (int i = rightMaxValues.size(); i >= 5 && drawing; ) {
            i--;
            if (i < 0) {
                return;
            }
            float maxValue = rightMaxValues.get(i) * verticalCenter;
            float minValue = rightMinValues.get(i) * verticalCenter;

            if (maxValue >= 0 && maxValue < 1) {
                maxValue = 1;
            } else if (maxValue > -1 && maxValue < 0) {
                maxValue = -1;
            }

            if (minValue >= 0 && minValue < 1) {
                minValue = 1;
            } else if (minValue > -1 && minValue < 0) {
                minValue = -1;
            }

            float lineTop = horizontalCenter - maxValue;
            float lineBottom = horizontalCenter - minValue;

            // Example: l 300 gives the first bar 301 to 302 and the next 303 to 304.
            float lineLeft = barGap + l;
            l = lineLeft + barWidth;

            if (displayRotation == 1 || displayRotation == 3) {
                lineTop -= minValue;
            }

            drawBar(canvas, barPaint, lineLeft, lineTop, l, lineBottom);
        }
    }

    /**
     * 画灰色背景
     *
     * @param canvas 画布
     */
    private void drawAreas(Canvas canvas) {
        // Each grey area is created lazily on first use, then both rectangles are filled.
        if (leftAreaPaint == null || leftArea == null) {
            initLeftArea();
        }

        if (rightAreaPaint == null || rightArea == null) {
            initRightArea();
        }

        if (leftAreaPaint != null && leftArea != null) {
            canvas.drawRect(leftArea, leftAreaPaint);
        }

        if (rightAreaPaint != null && rightArea != null) {
            canvas.drawRect(rightArea, rightAreaPaint);
        }
    }

    /**
     * 画电平条
     *
     * @param canvas 画布
     * @param barP   画笔
     * @param left   电平左坐标
     * @param top    电平top坐标
     * @param right  电平右坐标
     * @param bottom 电平bottom坐标
     */
    private synchronized void drawBar(Canvas canvas, Paint barP, float left, float top, float right, float bottom) {
        if (barP == null || canvas == null) {
            return;
        }

        canvas.drawRect(left, top, right, bottom, barP);
    }

    /**
     * 画网格
     *
     * @param canvas 画布
     */
    private void drawGrid(Canvas canvas) {
        // Recomputes the padded content size on every draw; layoutLabels and the bar methods read
        // these values.
        viewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        viewHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        if (clearPending) {
            // A single pass after reset: paints a background-coloured vertical line at each x from
            // 0 to viewWidth, from the top padding down to viewHeight, then clears the flag.
            for (int x = 0; x < viewWidth; x++) {
                canvas.drawLine(x, getPaddingTop(), x, viewHeight, gridPaint);
            }
            clearPending = false;
        }
    }

    @Override
    public synchronized void onLeftPeaks(float maxPeak, float minPeak) {
        // Runs on the thread that called writeAudio; locking on this object pairs it with the
        // synchronized trim and draw methods.
        super.onLeftPeaks(maxPeak, minPeak);
        if (leftMaxValues != null && leftMinValues != null) {
            leftMaxValues.add(maxPeak);
            leftMinValues.add(minPeak);
        }
    }

    @Override
    public synchronized void onRightPeaks(float maxPeak, float minPeak) {
        // Same as the left side, for the right lists.
        super.onRightPeaks(maxPeak, minPeak);
        if (rightMaxValues != null && rightMinValues != null) {
            rightMaxValues.add(maxPeak);
            rightMinValues.add(minPeak);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // drawing is cleared first so a running bar loop stops early; the lists are then emptied
        // under the lock once any current drawBars call has finished.
        drawing = false;
        clearPending = true;
        synchronized (this) {
            if (leftMaxValues != null) {
                leftMaxValues.clear();
            }
            if (leftMinValues != null) {
                leftMinValues.clear();
            }
            if (rightMaxValues != null) {
                rightMaxValues.clear();
            }
            if (rightMinValues != null) {
                rightMinValues.clear();
            }
        }
        // Schedules one more draw, in which drawGrid does the wipe; with drawing false, no further
        // redraw follows.
        invalidate();
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public void setShowTimeProgress(boolean showTimeProgress) {

    }

    @Override
    public void setTimerListener(WaveFormSink.TimerListener listener) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        /*设置监听区域和范围*/
        switch (event.getAction()) {
            // Down, move and cancel clear touchActive so setOnTouchInit ignores them; only up can
            // fire the listener, using the release position.
            case MotionEvent.ACTION_DOWN:
                touchActive = false;
                setOnTouchInit(event);
                break;
            case MotionEvent.ACTION_MOVE:
                touchActive = false;
                setOnTouchInit(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                touchActive = false;
                setOnTouchInit(event);
                break;
            case MotionEvent.ACTION_UP:
                touchActive = true;
                setOnTouchInit(event);
                break;
        }
        // Returning true consumes every touch, so no other handler receives these events.
        return true;
    }

}
