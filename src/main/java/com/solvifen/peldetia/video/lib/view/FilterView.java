/*
 * Horizontal swipe that steps through a fixed ring of filter colours, painting a coloured band
 * while the finger moves and animating it with a Scroller after release. handleTouch records
 * direction and travel; on release it starts the Scroller either toward the full screen width,
 * which commits the change, or back to zero. A main-looper handler posts MSG_SCROLL_TICK every 50
 * ms to invalidate, and onDraw reads the Scroller offset through drawScrolling. When the Scroller
 * is done, the selected index moves, the listener hears about it, and MSG_SCROLL_END stops the
 * ticks.
 */
package com.solvifen.peldetia.video.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.torbelio.record.R;
import com.torbelio.record.RecordManager;
import com.solvifen.util.LogUtils;
import com.solvifen.util.ResourceUtils;

public class FilterView extends View {

    private int viewWidth;
    private int viewHeight;

    /**
     * −1 means no filter; otherwise it indexes colors, so the range is −1 to colors.length − 1.
     */
    private int selectedIndex = -1;

    private OnFilterChangeListener filterListener;

    public interface OnFilterChangeListener {
        public void onFilterChanged(int filterIndex, int direction);
    }

    private Scroller scroller;

    /**
     * Set to −1 at release so later MOVE or UP events are ignored until the next ACTION_DOWN.
     */
    private int downX;

    /**
     * True from release until the Scroller ends; touches are ignored meanwhile.
     */
    private boolean isScrolling;

    private static final int SCROLL_TICK_DELAY = 50;

    private static final int MSG_SCROLL_TICK = 10001 + 3;

    private static final int MSG_SCROLL_END = 10001 + 4;

    private Paint paint;

    private int screenWidth;

    /**
     * Finger travel from downX in px, then the Scroller's current x during the animation; it sets
     * the band width.
     */
    private int scrollDelta;

    /**
     * 1 for a rightward swipe, −1 for leftward, 0 when idle.
     */
    private int direction;

    /**
     * Colour resource ids, one per filter.
     */
    private int[] colors = new int[] { R.color.color_font_green,
            R.color.color_font_blue, R.color.color_font_blue_green,
            R.color.white, R.color.white, R.color.white, };

    /**
     * True when the release went past a third of the screen width, so the end of the animation
     * changes the filter.
     */
    private boolean shouldSelect;

    private Handler handler;

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onDraw does not request further frames, so this handler drives the animation. Each tick
        // re-posts itself after 50 ms and invalidates; MSG_SCROLL_END removes every pending tick.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case MSG_SCROLL_TICK:
                    handler.sendEmptyMessageDelayed(MSG_SCROLL_TICK,
                            SCROLL_TICK_DELAY);
                    invalidate();
                    break;
                case MSG_SCROLL_END:
                    handler.removeMessages(MSG_SCROLL_TICK);
                    break;
                }

            }
        };
        // Screen width, not view width, sets both the commit threshold and the animation target.
        screenWidth = ResourceUtils.getScreenSize().x;
        scroller = new Scroller(RecordManager.getContext());
        paint = new Paint();
        paint.setStrokeWidth(10.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScrolling(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    public void setOnFilterChangeListener(OnFilterChangeListener listener) {
        filterListener = listener;
    }

    /**
     * 滚动过程中的绘制
     */
    public void drawScrolling(Canvas canvas) {
        if (direction == -1) {
            animateToPrevious(canvas);
        } else if (direction == 1) {
            animateToNext(canvas);
        }
    }

    boolean hasMoved = false;

    /**
     * Runs for direction −1: the band shrinks from the right as scrollDelta grows. When the
     * Scroller is done it moves to the next index, wrapping 5 → −1.
     */
    private void animateToPrevious(Canvas canvas) {
        if (isScrolling && scroller.computeScrollOffset()) {
            scrollDelta = scroller.getCurrX();
            drawRightHighlight(canvas);
        } else { // 结束或者不是scrolling
            drawRightHighlight(canvas);
            if (isScrolling) {
                if (shouldSelect) {
                    selectNext();
                    int index = selectedIndex;
                    // Wrapping to no filter still notifies the listener with −1 and always
                    // schedules MSG_SCROLL_END. The normal path below schedules it only when a
                    // listener is set.
                    if (-1 == selectedIndex ) {
                        handler.sendEmptyMessageDelayed(MSG_SCROLL_END, 300);
                        if (filterListener != null)
                            filterListener.onFilterChanged(selectedIndex,
                                    direction);
                        scrollDelta = 0;
                        direction = 0;
                        isScrolling = false;
                        return;
                    }

                    if (filterListener != null) {
                        filterListener.onFilterChanged(index, direction);
                        handler.sendEmptyMessageDelayed(MSG_SCROLL_END, 300);
                    }
                }
                scrollDelta = 0;
                direction = 0;
                isScrolling = false;
            }
        }
    }

    /**
     * 右滑（direction 为 1）过程中的绘制与切换
     */
    private void animateToNext(Canvas canvas) {
        // Mirror of animateToPrevious for direction 1: the band grows from the left, then the
        // index steps back, wrapping −1 → 5.
        if (isScrolling && scroller.computeScrollOffset()) {
            scrollDelta = scroller.getCurrX();
            drawLeftHighlight(canvas);
        } else {
            drawLeftHighlight(canvas);
            if (isScrolling) {
                if (shouldSelect) {
                    selectPrevious();
                    int index = selectedIndex;
                    if (-1 == selectedIndex ) {
                        handler.sendEmptyMessageDelayed(MSG_SCROLL_END, 300);
                        if (filterListener != null)
                            filterListener.onFilterChanged(selectedIndex,
                                    direction);
                        scrollDelta = 0;
                        direction = 0;
                        isScrolling = false;
                        return;
                    }

                    if (filterListener != null) {
                        filterListener.onFilterChanged(index, direction);
                        handler.sendEmptyMessageDelayed(MSG_SCROLL_END, 300);
                    }
                }
                scrollDelta = 0;
                direction = 0;
                isScrolling = false;
            }
        }
    }

    /**
     * 绘制左滑（direction 为 -1）时的高亮区域
     */
    private void drawRightHighlight(Canvas canvas) {
        // Width viewWidth − scrollDelta, coloured with the filter before the selected one.
        // Example: selectedIndex 2 uses colors[1]; at 0 or −1 it is transparent.
        RectF src = new RectF(0, 0, viewWidth - scrollDelta, viewHeight);
        if (selectedIndex - 1 >= 0) {
            paint.setColor(getResources().getColor(colors[selectedIndex - 1]));
        } else {// 全部恢复透明，清除原色彩
            paint.setColor(getResources().getColor(R.color.transparent));
        }
        canvas.drawRect(src, paint);
        
    }

    /**
     * 绘制右滑（direction 为 1）时的高亮区域
     */
    private void drawLeftHighlight(Canvas canvas) {
        // Width scrollDelta, coloured with the filter after the selected one. From −1 that is
        // colors[0]; at the last index it is transparent.
        RectF src = new RectF(0, 0, scrollDelta, viewHeight);
        if (selectedIndex + 1 < colors.length) {
            paint.setColor(getResources().getColor(colors[selectedIndex + 1]));
        } else {
            paint.setColor(getResources().getColor(R.color.transparent)); // 清除原色彩
        }
        canvas.drawRect(src, paint);
    }

    /**
     * Steps down, going from −1 to the last index.
     */
    private void selectPrevious() {
        if (-- selectedIndex < -1) {
            selectedIndex = colors.length - 1;
        }
    }

    /**
     * Steps up, going from the last index to −1.
     */
    private void selectNext() {
        if (++ selectedIndex >= colors.length) {
            selectedIndex = -1;
            
        }
        
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouch(event);
        return true;
    }

    /*
     * handles the swipe gesture that changes the filter
     */
    public void handleTouch(MotionEvent event) {
        // Ignores input while an animation runs, so a second swipe cannot restart it midway.
        if (isScrolling) {
            return;
        }
        hasMoved = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = (int) event.getX();
            return;
        case MotionEvent.ACTION_MOVE:// 检测方向和偏移量
            if (downX == -1) {
                return;
            }
            int moveX = (int) event.getX();
            if (moveX > downX) {
                direction = 1;
            } else {
                direction = -1;
            }

            scrollDelta = Math.abs(moveX - downX);
            // Ticks start once travel passes 50px. hasMoved is cleared on every call, so each
            // later move past 50px posts another tick.
            if (scrollDelta > 50 && !hasMoved) {
                LogUtils.error("FilterView", "ACTION_MOVE:offset = " + scrollDelta);
                handler.sendEmptyMessage(MSG_SCROLL_TICK);
                hasMoved = true;
            }

            return;
        case MotionEvent.ACTION_UP:
            if (downX == -1) {
                return;
            }
            // A release with no recorded travel is treated as a tap and does nothing.
            if (scrollDelta == 0) {
                return;
            }

            isScrolling = true;
            downX = -1;
            // Short swipes never started ticks during MOVE, so they start here and stop after 300
            // ms.
            if (scrollDelta <= 50) {
                handler.sendEmptyMessage(MSG_SCROLL_TICK);
                handler.sendEmptyMessageDelayed(MSG_SCROLL_END, 300);
            }

            // Integer division gives the durations. Example: width 1080, delta 500 → scroll 500 to
            // 1080 over (1 − 0) × 100 = 100 ms. Below the threshold, delta 200 scrolls back to 0
            // with duration (0) × 100 = 0, so the Scroller reports done on the first frame.
            if (scrollDelta > screenWidth / 3) {
                scroller.startScroll(scrollDelta, 0, screenWidth - scrollDelta,
                        0, (1 - scrollDelta / screenWidth) * 100);
                shouldSelect = true;
            } else {
                scroller.startScroll(scrollDelta, 0, - scrollDelta, 0,
                        (scrollDelta / screenWidth) * 100);
                shouldSelect = false;
            }
            return;
        }
    }
}
