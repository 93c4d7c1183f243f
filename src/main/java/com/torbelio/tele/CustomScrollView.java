/*
 * A ScrollView whose touch handling can be switched off and which records whether the current
 * finger has moved far enough to count as a scroll. onTouchEvent stores the down point, sets a
 * moved flag once a move passes 20 px on either axis, then passes the event to ScrollView; callers
 * read the flag and must reset it with clearMovedStatus, since no touch event clears it.
 */
package com.torbelio.tele;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 继承ScrollView，可设置为不能手动滑动
 * 加入了判断是否滚动事件
 */
public class CustomScrollView extends ScrollView {
    private float downY;
    private float downX;
    /**
     * When true, onTouchEvent returns false at once, so touches never reach ScrollView's own
     * handling and no moved state is recorded.
     */
    private boolean noManualSliding = false;
    public void clearMovedStatus() {
        currentlyMoved = false;
    }

    private boolean currentlyMoved = false;
    public boolean getCurrentlyMovedStatus() {
        return currentlyMoved;
    }
    
    /*
     * 重写onTouchEvent事件,增加判断事件
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (noManualSliding) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指初次接触控件则标记Y X坐标
                downY = event.getY();
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // X或Y方向移动超过20个像素即视为已滚动
                if (Math.abs(downY - event.getY()) > 20.0f || Math.abs(downX - event.getX()) > 20.0f) {
                    // Example: down at y=100 and a move to y=125 gives 25 > 20, so the flag is set
                    // and stays set through ACTION_UP.
                    currentlyMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Passing true turns manual sliding off; false turns it back on.
     */
    public void setNoManualSliding(boolean sliding) {
        noManualSliding = sliding;
    }


    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
