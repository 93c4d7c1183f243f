/*
 * A RelativeLayout that reports finger presses and drags to a listener while still letting its
 * children handle the same touches. dispatchTouchEvent records the raw screen position at
 * ACTION_DOWN, sends offsets from that point on each move and signals press start and end;
 * onTouchEvent claims any touch no child takes, so the rest of the gesture keeps arriving.
 */
package com.torbelio.tele;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 在MobileRelativeLayout布局上，控制手机拖动
 */
public class MobileRelativeLayout extends RelativeLayout {
    private DragListener listener;
    /**
     * Screen coordinates from getRawX/getRawY, so the offset stays correct when the layout itself
     * moves during the drag.
     */
    private float downRawX;
    private float downRawY;

    public interface DragListener {
        void onDragged(float offsetX, float offsetY);

        void onPressChanged(boolean pressed);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setListener(DragListener li) {
        listener = li;
    }

    private void notifyDrag(MotionEvent event) {
        float offsetX = event.getRawX() - downRawX;
        float offsetY = event.getRawY() - downRawY;
        // Offsets are measured from the down point, not from the previous move, and moves within
        // 10 px on both axes are dropped. Example: down at y=400 and a move to y=412 reports
        // offsetY 12.
        if (Math.abs(offsetY) > 10 || Math.abs(offsetX) > 10) {
            if (listener != null) {
                listener.onDragged(offsetX, offsetY);
            }
        }
    }

    public MobileRelativeLayout(Context context) {
        super(context);
    }

    public MobileRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobileRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Tracking happens here, before the children, so a drag is seen even when a child consumes
        // the touch. ACTION_CANCEL is handled like ACTION_UP, so it sends onPressChanged(false).
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawY = ev.getRawY();
                downRawX = ev.getRawX();
                if (listener != null) {
                    listener.onPressChanged(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                notifyDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onPressChanged(false);
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
