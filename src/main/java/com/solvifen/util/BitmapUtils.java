package com.solvifen.util;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * Scales so the longer side becomes maxSide, keeping the aspect ratio: 200x100 with maxSide 50
     * gives 50x25. The source bitmap is left as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) maxSide / Math.max(width, height);
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
