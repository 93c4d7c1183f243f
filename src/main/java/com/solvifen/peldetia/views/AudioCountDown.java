package com.solvifen.peldetia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that shows the seconds of the countdown before a recording; reset() clears and hides
 * it.
 */
public class AudioCountDown extends TextView {

    public AudioCountDown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset() {
        setText("");
        setVisibility(GONE);
    }
}
