package com.torbelio.voice.recording.utils;

import android.app.Activity;
import android.graphics.Point;

public class WindowUtils {

    /** Size of the activity's window in pixels (x = width, y = height). */
    public static Point getWindowSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
