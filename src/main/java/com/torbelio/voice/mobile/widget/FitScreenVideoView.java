/*
 * VideoView variant whose onMeasure passes the width and height measure spec values it receives
 * straight to setMeasuredDimension instead of deriving a size from the video; its three
 * constructors only forward to VideoView.
 */
package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.VideoView;

import com.torbelio.voice.mobile.base.ApiUtils;

public class FitScreenVideoView extends VideoView {
    public FitScreenVideoView(Context context) {
        super(context);
    }

    public FitScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitScreenVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WindowManager wm = (WindowManager) ApiUtils.getAppContext().getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getWidth();

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
}
