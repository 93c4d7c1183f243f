/*
 * Draws a horizontal strip of video thumbnails between two draggable handles that mark a selected
 * range, and reports where the handles are. setViewWidth supplies the thumbnail count and aspect
 * scale, and onLayout then sizes the view to two handles plus that many thumbnails and places the
 * handles at the ends. dispatchTouchEvent sends every touch to handleTouch, which picks a handle
 * on down and moves it on each move while the frame is shown. Each handle is clamped to the view's
 * edges and to the horizontal centre of the screen, computed from the window position and
 * layoutTranslationX. Handle positions go out through onBorderChanged, and onScrollEnd follows a
 * touch that moved a handle. onDraw paints the thumbnails, shades the parts outside the handles,
 * and draws the handles and border lines only while showFrame is true.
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

import com.torbelio.library.utils.ScreenUtils;
import com.torbelio.mike.R;
import com.solvifen.media.util.VideoSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 缩略图
 */
public class ThumbnailView extends View {
    /**
     * Shared by all drawing: its color is switched to the shade color for the shields and back to
     * white for the handles and lines, and its stroke width sets the thickness of the top and
     * bottom lines.
     */
    private Paint paint;
    private int viewWidth;          // 视图宽度
    private int viewHeight;         // 视图高度
    private int bitmapWidth;        // 边框位图宽度
    private float touchX;           // 手指的x坐标
    private int thumbnailWidth;     // 子图像宽度
    /**
     * Thumbnail width as a fraction of view height, set by setViewWidth to 1, 3/4 or 9/16.
     */
    private float scale;
    private int thumbnailCount;     // 缩略图数量
    /**
     * leftRect and rightRect are created in the first onLayout, so the getters, touch handling and
     * onDraw rely on a layout having run; both span the full view height and are handleWidth wide.
     */
    private RectF leftRect;         // 左把手区域
    private RectF rightRect;        // 右把手区域
    /**
     * windowX and windowRight are window coordinates refreshed on every layout and used to turn
     * handle positions into window x values.
     */
    private int windowX;            // 窗口x坐标
    private int windowRight;        // 窗口最右坐标
    private int minInterval;        // 最小截取间隔
    /**
     * Extra horizontal offset, set by the caller, added to window positions when clamping handles
     * against the screen centre.
     */
    private float layoutTranslationX;   // 视图平移位移
    /**
     * Read once in init from the default display width; neither handle's inner edge may cross this
     * window x.
     */
    private int halfParentWidth;        // 屏幕宽度的一半
    private int handleWidth ;       // 拖动把手的宽度
    private Bitmap frameBitmap;     // 边框位图
    /**
     * While false, drags and the setB*ScrollX calls move nothing, and the handles and lines are
     * not drawn.
     */
    private boolean showFrame;      // 边框可见
    private boolean leftDragging;   // 左把手是否被拖动
    private boolean rightDragging;  // 右把手是否被拖动
    private List<Bitmap> thumbnails; // 缩略图
    private OnScrollBorderListener scrollBorderListener;    // 边框滚动监听

    public ThumbnailView(Context context) {
        super(context);
        init();
    }

    public ThumbnailView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThumbnailView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        layoutTranslationX = 0;
        showFrame = false;
        thumbnailWidth = 0;
        thumbnailCount = 0;
        scale = 1;
        paint = new Paint();
        paint.setAntiAlias(true);
        int strokeWidth = (int) getResources().getDimension(R.dimen.yms_dimens_10_0_px);
        paint.setStrokeWidth(strokeWidth);
        frameBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.video_thumbnail);
        thumbnails = new ArrayList<>();
        handleWidth = (int) getResources().getDimension(R.dimen.yms_dimens_20_0_px);
        // Starts equal to handleWidth; setMinInterval replaces it.
        minInterval = handleWidth;
        halfParentWidth = getParentWidth() / 2;
        bitmapWidth = frameBitmap.getWidth();
    }

    private int getParentWidth() {
        return ScreenUtils.getDefaultDisplay(getContext()).getWidth();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    /**
     * Window x of the left handle's inner (right) edge, which is where the selected range starts
     * on screen.
     */
    public int getLeftBitmapX() {
        return (int) (windowX + handleWidth + leftRect.left);
    }

    public float getLeftInterval() {
        return leftRect.left;
    }

    /**
     * Window x of the right handle's inner (left) edge; with windowRight equal to windowX +
     * viewWidth this reduces to windowX + rightRect.right - handleWidth.
     */
    public int getRightBitmapX() {
        return (int) (windowRight - handleWidth - (viewWidth - rightRect.right));
    }

    public float getRightInterval() {
        return rightRect.right;
    }

    public boolean getShowFrame() {
        return showFrame;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    private boolean handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                // A handle is hit when the touch lies within half a handle width beyond either
                // side of it, so with handleWidth 20 and leftRect 0..20 the left zone is x in
                // (-10, 30); when both zones match, MOVE moves only the left handle.
                leftDragging = (touchX > (leftRect.left - handleWidth / 2)
                        && touchX < (leftRect.right + handleWidth / 2));
                rightDragging = (touchX > ((rightRect.left - handleWidth / 2))
                        && touchX < (rightRect.right + handleWidth / 2));
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float distance = x - touchX;
                // With the frame hidden nothing moves, but the return value still claims the
                // gesture if a handle was hit.
                if (!showFrame) {
                    return leftDragging | rightDragging;
                }
                if (leftDragging) {
                    scrolled = true;
                    leftRect.left += distance;
                    leftRect.right += distance;

                    // The left handle cannot go past the view's left edge.
                    if (leftRect.left < 0) {
                        leftRect.left = 0;
                        leftRect.right = handleWidth;
                    }

                    // Keeps the left inner edge, in window space after translation, from passing
                    // the screen centre by setting leftRect.left so that boundX equals
                    // halfParentWidth. Example: windowX 100, handleWidth 20, translation -50 and
                    // halfParentWidth 540 give leftRect.left = 540 + 50 - 120 = 470.
                    float boundX = getLeftBitmapX() + layoutTranslationX;
                    if (boundX > halfParentWidth) {
                        leftRect.left = halfParentWidth - layoutTranslationX - (getLeftBitmapX() - leftRect.left);
                        leftRect.right = leftRect.left + handleWidth;
                    }
                    invalidate();
                } else if (rightDragging) {
                    scrolled = true;
                    rightRect.left += distance;
                    rightRect.right += distance;
                    if (rightRect.right > viewWidth) {
                        rightRect.right = viewWidth;
                        rightRect.left = rightRect.right - handleWidth;
                    }
                    // Mirrors the left clamp: if the right inner edge would lie left of the screen
                    // centre, rightRect.right is raised by the shortfall so that edge lands
                    // exactly on halfParentWidth.
                    if (getRightBitmapX() + layoutTranslationX < halfParentWidth) {
                        rightRect.right -= getRightBitmapX() + layoutTranslationX - halfParentWidth;
                        rightRect.left = rightRect.right - handleWidth;
                    }
                    invalidate();
                }
                //通知边框变化
                if (scrollBorderListener != null) {
                    // This runs on every MOVE while the frame is shown, whether or not a handle
                    // moved.
                    scrollBorderListener.onBorderChanged(leftRect.left, rightRect.right);
                }
                // Each MOVE is measured from the previous event's x, not from the down position,
                // so distances add up step by step.
                touchX = x;
                return leftDragging | rightDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL share this reset, and onScrollEnd fires only if a handle actually
                // moved during this touch.
                touchX = 0;
                leftDragging = false;
                rightDragging = false;
                if (scrolled && null != scrollBorderListener) {
                    scrollBorderListener.onScrollEnd();
                }
                scrolled = false;
            default:
                break;
        }
        return leftDragging | rightDragging;
    }

    // 本次触摸是否拖动过把手
    boolean scrolled;

    @Override
    protected void onDraw(Canvas canvas) {
        // Thumbnails sit side by side after the left handle's width, each viewHeight * scale wide,
        // and the int accumulator truncates at each step; for example, viewHeight 100 at 9/16
        // gives left edges 20, 76, 132 and so on.
        int left = handleWidth;
        for (Bitmap bitmap : thumbnails) {
            Rect rect = new Rect();
            rect.left = left;
            rect.top = (int) leftRect.top;
            left += viewHeight * scale;
            rect.right = left;
            rect.bottom = (int) leftRect.bottom;
            canvas.drawBitmap(bitmap, null, rect, paint);
        }

        // Shades the thumbnails outside the selected range; at the initial handle positions both
        // shields have zero width.
        paint.setColor(Color.parseColor("#99313133"));
        RectF left_shield = new RectF();
        left_shield.left = handleWidth;
        left_shield.top = 0;
        left_shield.right = leftRect.left + handleWidth;
        left_shield.bottom = viewHeight;
        canvas.drawRect(left_shield, paint);

        RectF right_shield = new RectF();
        right_shield.left = rightRect.right - handleWidth;
        right_shield.top = 0;
        right_shield.right = viewWidth - handleWidth;
        right_shield.bottom = viewHeight;
        canvas.drawRect(right_shield, paint);
        paint.setColor(Color.WHITE);


        if (showFrame) {
            Rect rect = new Rect();
            rect.left = (int) leftRect.left;
            rect.top = (int) leftRect.top;
            rect.right = (int) leftRect.right;
            rect.bottom = (int) leftRect.bottom;
            canvas.drawBitmap(frameBitmap, null, rect, paint);
            rect = new Rect();
            rect.left = (int) rightRect.left;
            rect.top = (int) rightRect.top;
            rect.right = (int) rightRect.right;
            rect.bottom = (int) rightRect.bottom;
            canvas.drawBitmap(frameBitmap, null, rect, paint);
            canvas.drawLine(leftRect.left, 0, rightRect.right, 0, paint);
            canvas.drawLine(leftRect.left, viewHeight, rightRect.right, viewHeight, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The window position is refreshed on every layout because getLeftBitmapX, getRightBitmapX
        // and the centre clamps depend on it.
        super.onLayout(changed, left, top, right, bottom);
        int[] location = new int[2];
        getLocationInWindow(location);
        windowX = location[0];
        windowRight = location[0] + right - left;
        // On the first layout both handles are built at the ends of the strip and the view is
        // resized to handleWidth * 2 + thumbnailCount * thumbnailWidth. Example: handleWidth 20,
        // height 100, scale 9/16 and 5 thumbnails give thumbnailWidth 56, rightRect 300..320 and a
        // view 320 px wide.
        if (viewWidth == 0) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            leftRect = new RectF();
            leftRect.left = 0;
            leftRect.top = 0;
            leftRect.right = handleWidth;
            leftRect.bottom = viewHeight;
            thumbnailWidth = (int) (scale * viewHeight);
            rightRect = new RectF();
            rightRect.left = thumbnailWidth * thumbnailCount + handleWidth;
            rightRect.top = 0;
            rightRect.right = rightRect.left + handleWidth;
            rightRect.bottom = viewHeight;
            if (viewWidth != rightRect.right) {
                layout(left, top, left + (int) rightRect.right, bottom);
                viewWidth = (int) rightRect.right;
            }
        } else {
            // Later layouts recompute the width from the current count and scale, which is where
            // setViewWidth changes take effect; the handle rects stay where they are.
            thumbnailWidth = (int) (scale * viewHeight);
            viewWidth = handleWidth * 2 + thumbnailCount * thumbnailWidth;
            if (viewWidth != getWidth()) {
                layout(left, top, left + viewWidth, bottom);
            }
        }
    }

    /**
     * Moves the left handle by distance and clamps it only at the left edge; unlike a drag, it
     * skips the screen-centre clamp and does not set scrolled, so no onScrollEnd follows.
     */
    public void setBLeftScrollX(float distance) {
        if (!showFrame) {
            return;
        }
        leftRect.left += distance;
        leftRect.right += distance;

        if (leftRect.left < 0) {
            leftRect.left = 0;
            leftRect.right = handleWidth;
        }
        if (scrollBorderListener != null) {
            scrollBorderListener.onBorderChanged(leftRect.left, rightRect.right);
        }
        invalidate();
    }

    public void setBRightScrollX(float distance) {
        if (!showFrame) {
            return;
        }
        // A positive distance here moves the right handle left; only the view's right edge limits
        // it.
        rightRect.left -= distance;
        rightRect.right -= distance;
        if (rightRect.right > viewWidth) {
            rightRect.right = viewWidth;
            rightRect.left = rightRect.right - handleWidth;
        }
        if (scrollBorderListener != null) {
            scrollBorderListener.onBorderChanged(leftRect.left, rightRect.right);
        }
        invalidate();
    }

    public void setLayoutTranslationX(float translationX) {
        this.layoutTranslationX = translationX;
    }

    public void setMinInterval(int interval) {
        // Once layout has set viewWidth the interval is capped at it; before that any value is
        // stored as given.
        if (viewWidth > 0 && interval > viewWidth) {
            interval = viewWidth;
        }
        minInterval = interval;
    }


    public void setMobileListener(List<Bitmap> thumbnails) {
        // The given list itself is kept and iterated on each draw, so its contents at draw time
        // are what appears.
        this.thumbnails = thumbnails;
        invalidate();
    }

    public void setOnScrollBorderListener(OnScrollBorderListener scrollBorderListener) {
        this.scrollBorderListener = scrollBorderListener;
    }

    public void setShowFrame(boolean show) {
        this.showFrame = show;
        invalidate();
    }

    public void setViewWidth(int thumbnailCount, int frameRadio) {
        // Maps the ratio code to scale as a frame's height over its width, and a ratio not listed
        // leaves scale as it was. It only stores values for the next onLayout and neither relays
        // out nor redraws the view.
        VideoSettings.FrameRatio ratio = VideoSettings.FrameRatio.fromCode(frameRadio);
        switch (ratio) {
            case FRAME_1_1:
                scale = 1f;
                break;
            case FRAME_4_3:
                scale = (float) 3 / 4;
                break;
            case FRAME_16_9:
                scale = (float) 9 / 16;
                break;
        }
        this.thumbnailCount = thumbnailCount;
    }

    /**
     * 边框变化事件监听
     */
    public interface OnScrollBorderListener {
        /**
         * Called on ACTION_UP or ACTION_CANCEL after a touch that moved a handle.
         */
        void onScrollEnd();
        /**
         * 边框变化事件
         *
         * @param minVideoLength 左把手的左边界
         * @param maxVideoLength 右把手的右边界
         */
        void onBorderChanged(float minVideoLength, float maxVideoLength);
    }
}
