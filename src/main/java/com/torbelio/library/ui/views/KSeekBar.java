/*
 * Seek bar that swaps its thumb image to follow the touch gesture. It shows a pressed icon when
 * the finger goes down and the default icon again when the finger lifts or the gesture is
 * cancelled.
 */
package com.torbelio.library.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.torbelio.mike.R;
import com.solvifen.util.ResourceUtils;
import com.torbelio.voice.mobile.base.ApiUtils;

public class KSeekBar extends SeekBar {

    public KSeekBar(Context context) {
        this(context, null);
    }

    public KSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            setThumb(ResourceUtils.getDrawable2(ApiUtils.getAppContext(), R.mipmap.icon_seekbar_press));
        } else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
            setThumb(ResourceUtils.getDrawable2(ApiUtils.getAppContext(), R.mipmap.icon_seekbar_default));
        }
        return super.onTouchEvent(event);
    }
}
