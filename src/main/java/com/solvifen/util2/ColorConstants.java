/*
 * Packed ARGB colour ints: opaque white, plus white and black at alpha 102 out of 255.
 */
package com.solvifen.util2;

import android.graphics.Color;

public class ColorConstants {
    public static final int WHITE = Color.rgb(255,255,255);
    public static final int WHITE_TRANSLUCENT = Color.argb(102,255,255,255);
    public static final int BLACK_TRANSLUCENT = Color.argb(102,0,0,0);
}
