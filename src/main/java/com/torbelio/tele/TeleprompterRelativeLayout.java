/*
 * A floating-window layout that turns touches into press, long-press drag and two-finger spread
 * callbacks. dispatchTouchEvent sees each event before the children: a down starts a one-second
 * Handler timer, after which moves are reported as drags; a second finger switches to pinch mode
 * and reports how much the finger spread has changed on each axis. Lifting the last finger ends
 * active mode and, three seconds later unless another touch begins, reports the press as over.
 */
package com.torbelio.tele;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

/**
 * 在悬浮窗布局上，控制手机提词器的长按、拖动、缩放
 */
public class TeleprompterRelativeLayout extends RelativeLayout {
    // 点击显示，按住1s
    private final int MSG_PRESS_TIMEOUT = 1200;
    // 点击显示，松手后，3s关闭
    private final int MSG_RELEASE_TIMEOUT = MSG_PRESS_TIMEOUT + 1;

    private Context context;
    // 长按、缩放、拖动事件
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // The codes 1200 and 1201 only identify messages; the delays, 1000 ms and 3000 ms, are
            // given where the messages are sent.
            switch (msg.what) {
                case MSG_PRESS_TIMEOUT:
                    // Reached after one second of holding with no second finger and no vertical
                    // move past 20 px.
                    longPressed = true;
                    if (listener != null) {
                        listener.onActiveChanged(true);
                    }
                    break;
                case MSG_RELEASE_TIMEOUT:
                    if (listener != null) {
                        // Arrives 3000 ms after the last finger leaves; a new ACTION_DOWN removes
                        // it first, so a quick second touch keeps the press state.
                        listener.onPressChanged(false);
                    }
                    break;
                default:
            }
        }
    };

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private GestureListener listener;
    private float downRawX, downRawY, startSpreadX, startSpreadY;
    private boolean longPressed = false, pinching = false;

    public interface GestureListener {
        void onHorizontalSpread(float offset);

        void onVerticalSpread(float offset);

        void onDragged(float offsetX, float offsetY);

        void onPressChanged(boolean pressed);

        void onActiveChanged(boolean active);
    }

    public void setListener(GestureListener li) {
        listener = li;
    }

    // 获取双指手势 x 轴像素间隔
    private float getHorizontalSpread(MotionEvent event) {
        float spreadX;
        // getRawX(int) exists only from Android Q, so older versions subtract view-relative
        // positions instead; the result is signed, first pointer minus second.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            spreadX = event.getX() - event.getX(1);
        } else {
            spreadX = event.getRawX() - event.getRawX(1);
        }
        return spreadX;
    }

    // 获取双指手势 y 轴像素间隔
    private float getVerticalSpread(MotionEvent event) {
        float spreadY;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            spreadY = event.getY() - event.getY(1);
        } else {
            spreadY = event.getRawY() - event.getRawY(1);
        }
        return spreadY;
    }

    private void handleDrag(MotionEvent event) {
        float offsetX = event.getRawX() - downRawX;
        float offsetY = event.getRawY() - downRawY;
        if (Math.abs(offsetY) > 10 || Math.abs(offsetX) > 10) {
            if (listener != null) listener.onDragged(offsetX, offsetY);
        }
    }

    private void handlePinch(MotionEvent event) {
        float spreadX = getHorizontalSpread(event);
        float spreadY = getVerticalSpread(event);
        // A positive ratio means the fingers have not crossed on that axis since the pinch began.
        // The value sent is the change in absolute spread: a start of -200 and a current -260
        // report +60. A start of 0 gives Infinity or NaN, so only a positive current spread is
        // then reported.
        if (spreadX / startSpreadX > 0 && listener != null) {
            listener.onHorizontalSpread(Math.abs(spreadX) - Math.abs(startSpreadX));
        }
        if (spreadY / startSpreadY > 0 && listener != null) {
            listener.onVerticalSpread(Math.abs(spreadY) - Math.abs(startSpreadY));
        }
    }

    public TeleprompterRelativeLayout(Context context) {
        super(context);
        this.context = context;
    }

    public TeleprompterRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TeleprompterRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeMessages(MSG_RELEASE_TIMEOUT);
                //长按1秒后激活缩放与拖动模式
                handler.sendEmptyMessageDelayed(MSG_PRESS_TIMEOUT, 1000);

                downRawY = event.getRawY();
                downRawX = event.getRawX();
                if (listener != null) {
                    listener.onPressChanged(true);
                }
                break;
            // getAction keeps the pointer index bits, so these cases match a finger landing at
            // index 0 or 1; a third finger at index 2 falls to default.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN +
                    (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
                handler.removeMessages(MSG_PRESS_TIMEOUT);

                // The spreads at the moment the second finger lands are the baseline for every
                // later pinch report.
                startSpreadX = getHorizontalSpread(event);
                startSpreadY = getVerticalSpread(event);
                pinching = true;

                if (listener != null) {
                    listener.onActiveChanged(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_UP +
                    (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
                pinching = false;
                // When drag mode is already on, lifting one finger keeps it active.
                if (listener != null && !longPressed) {
                    listener.onActiveChanged(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Pinch takes priority over drag; before the long press fires, a vertical move
                // past 20 px cancels it, while horizontal movement does not.
                if (pinching) {
                    handlePinch(event);
                } else if (longPressed) {
                    handleDrag(event);
                } else if (Math.abs(event.getRawY() - downRawY) > 20) {
                    handler.removeMessages(MSG_PRESS_TIMEOUT);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeMessages(MSG_PRESS_TIMEOUT);
                pinching = false;
                longPressed = false;
                if (listener != null) {
                    listener.onActiveChanged(false);
                }
                handler.sendEmptyMessageDelayed(MSG_RELEASE_TIMEOUT, 3000);
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(event);
    }
}
