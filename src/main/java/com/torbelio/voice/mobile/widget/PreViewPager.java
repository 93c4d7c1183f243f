package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The ViewPager of the guide and help pages. */
public class PreViewPager extends ViewPager {

    public PreViewPager(Context context) {
        super(context);
    }

    public PreViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a page-change listener (ViewPager.addOnPageChangeListener). */
    public void a(OnPageChangeListener listener) {
        addOnPageChangeListener(listener);
    }
}
