/*
 * Draws a horizontal range picker: two full-height handle rectangles, shading outside them and a
 * centered line of text. The handles are created once, at the first layout, at the far left and
 * right. Touch drags move them only while the frame is shown. Each move reports the left handle's
 * left edge and the right handle's right edge to the listener, and lifting or cancelling the touch
 * reports a stop if a handle moved.
 */
package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.torbelio.mike.R;

public class SubtitleView extends View {

    private OnScrollBorderListener scrollListener;

    /**
     * Captured at the first layout and then kept, even if the view is later resized.
     */
    private int viewWidth, viewHeight;
    private String text;

    /**
     * Null until the first layout, so the interval getters, onDraw and touch handling all need the
     * view laid out first.
     */
    private RectF leftRect;
    private RectF rightRect;

    /**
     * Width of each handle in pixels; half of it also pads the touch zone on each side of a
     * handle.
     */
    private int handleWidth;
    private float lastX;

    private Bitmap thumbnail;
    /**
     * Set on ACTION_DOWN when the touch lands near a handle; if both zones match, moves go to the
     * left handle.
     */
    private boolean leftDragging;
    private boolean rightDragging;
    private boolean showFrame = false;
    // 选定区间的最小间距
    private int minInterval;
    private Paint paint;

    public SubtitleView(Context context) {
        super(context);
        init();
    }

    public SubtitleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubtitleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        int strokeWidth = (int) getResources().getDimension(R.dimen.yms_dimens_10_0_px);
        paint.setStrokeWidth(strokeWidth);
        // 预加载图片
        thumbnail = BitmapFactory.decodeResource(getResources(), R.mipmap.video_thumbnail);
        // The minimum interval starts out equal to the handle width.
        minInterval = handleWidth = (int) getResources().getDimension(R.dimen.yms_dimens_20_0_px);
    }

    public interface OnScrollBorderListener {
        void onScrollStop();

        void onIntervalChanged(float leftInterval, float rightInterval);
    }

    /**
     * A pixel offset from the view's left edge; valid only after layout.
     */
    public float getLeftInterval() {
        return leftRect.left;
    }

    public float getRightInterval() {
        return rightRect.right;
    }

    public boolean getShowFrame() {
        return showFrame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.WHITE);
        // Reset on every pass because the text step below switches the paint to a thinner stroke.
        paint.setStrokeWidth((int) getResources().getDimension(R.dimen.yms_dimens_10_0_px));
        if (showFrame) {
            Rect r1 = new Rect();
            r1.left = (int) leftRect.left;
            r1.top = (int) leftRect.top;
            r1.right = (int) leftRect.right;
            r1.bottom = (int) leftRect.bottom;
            // The whole thumbnail is scaled into each handle rectangle, with its bounds truncated
            // to integers.
            canvas.drawBitmap(thumbnail, null, r1, paint);
            // 绘制两个滑动块
            Rect r2 = new Rect();
            r2.left = (int) rightRect.left;
            r2.top = (int) rightRect.top;
            r2.right = (int) rightRect.right;
            r2.bottom = (int) rightRect.bottom;
            canvas.drawBitmap(thumbnail, null, r2, paint);

            // 绘制上下边框
            canvas.drawLine(leftRect.left, 0, rightRect.right, 0, paint);
            canvas.drawLine(leftRect.left, viewHeight, rightRect.right, viewHeight, paint);
        }
       
        // 绘制滑块外面的两个矩形阴影，限制选定区域
        paint.setColor(Color.parseColor("#99313133"));
        RectF leftRound = new RectF();
        leftRound.left = 0;
        leftRound.top = 0;
        leftRound.right = leftRect.left;
        leftRound.bottom = viewHeight;
        canvas.drawRect(leftRound, paint);
        RectF rightRound = new RectF();
        rightRound.left = rightRect.right;
        rightRound.top = 0;
        rightRound.right = viewWidth;
        rightRound.bottom = viewHeight;
        canvas.drawRect(rightRound, paint);

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        int textSize = getResources().getDimensionPixelSize(R.dimen.yms_dimens_25_0_px);
        paint.setTextSize(textSize);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.yms_dimens_2_0_px));
        // 绘制文字
        if (text == null) {
            // A baseline at mid-height plus a third of the text size roughly centers the glyphs;
            // with height 100 and size 30 it lands at 60. A fixed placeholder is drawn when no
            // text was set.
            canvas.drawText("第一句话", viewWidth / 2, viewHeight / 2 + textSize / 3, paint);
        } else {
            canvas.drawText(text, viewWidth / 2, viewHeight / 2 + textSize / 3, paint);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout sets the sizes and rectangles, so later layout passes keep the
        // positions the user dragged.
        if (viewWidth == 0) {
            viewWidth = getWidth();
            viewHeight = getHeight();

            leftRect = new RectF();
            leftRect.left = 0;
            leftRect.top = 0;
            leftRect.right = handleWidth;
            leftRect.bottom = viewHeight;
            rightRect = new RectF();
            rightRect.left = viewWidth - handleWidth;
            rightRect.top = 0;
            rightRect.right = viewWidth;
            rightRect.bottom = viewHeight;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    boolean intervalChanged;

    private boolean handleTouch(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                // 设置拖动范围（比handleWidth稍大一点）
                if (lastX > leftRect.left - handleWidth / 2 && lastX < (leftRect.right + handleWidth / 2)) {
                    leftDragging = true;
                }
                if (lastX > rightRect.left - handleWidth / 2 && lastX < (rightRect.right + handleWidth / 2)) {
                    rightDragging = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float movedX = e.getX();
                float distanceX = movedX - lastX;
                // Without the frame nothing moves, and lastX is left unchanged.
                if (!showFrame) {
                    break;
                }
                if (leftDragging) {
                    // Both edges shift together so the handle keeps its width, and the checks
                    // below snap it back. For example, with handleWidth 20, the right handle
                    // starting at 100 and the left handle at 70–90, a move of +25 gives 95–115,
                    // which is pinned to 80–100.
                    leftRect.left += distanceX;
                    leftRect.right += distanceX;
                    if (leftRect.left < 0) {
                        // 限制在最左端
                        leftRect.left = 0;
                        leftRect.right = handleWidth;
                    }
                    if (leftRect.right > rightRect.left) {
                        // 限制不能越过右边的拉块
                        leftRect.right = rightRect.left;
                        leftRect.left = rightRect.left - handleWidth;
                    }
                    intervalChanged = true;
                    invalidate();
                } else if (rightDragging) {
                    // Mirrors the left case: clamped to the view's right edge first, then pushed
                    // back so it never starts before the left handle's right edge.
                    rightRect.left += distanceX;
                    rightRect.right += distanceX;
                    if (rightRect.right > viewWidth) {
                        // 限制在最右端
                        rightRect.right = viewWidth;
                        rightRect.left = rightRect.right - handleWidth;
                    }
                    if (rightRect.left < leftRect.right) {
                        rightRect.left = leftRect.right;
                        rightRect.right = leftRect.right + handleWidth;
                    }
                    intervalChanged = true;
                    invalidate();
                }
                // Sent on every move while the frame is shown, even when no handle is being
                // dragged.
                if (scrollListener != null) {
                    scrollListener.onIntervalChanged(leftRect.left, rightRect.right);
                }
                lastX = e.getX();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                lastX = 0;
                leftDragging = false;
                rightDragging = false;
                // 拖动停止后，回调一次
                if (intervalChanged && scrollListener != null) {
                    scrollListener.onScrollStop();
                }
                intervalChanged = false;
                break;
            default:
                break;
        }

        // Returning false on an ACTION_DOWN away from both handles means the view gets no further
        // events for that gesture; after ACTION_UP both flags are cleared, so the result is false.
        return leftDragging || rightDragging;
    }

    public void setOnScrollBorderListener(OnScrollBorderListener listener) {
        scrollListener = listener;
    }

    /**
     * 设置最小间距，如果传入值超过视图本身宽度，自动缩小到视图宽度
     *
     * @param millis 最小间距
     */
    public void setMinInterval(int millis) {
        // Before the first layout viewWidth is 0, so the value is stored unclamped.
        minInterval = viewWidth > 0 && millis > viewWidth ? viewWidth : millis;
    }

    public void setShowFrame(boolean showFrame) {
        this.showFrame = showFrame;
        invalidate();
    }

    public void setText(String t) {
        text = t;
        invalidate();
    }
}
