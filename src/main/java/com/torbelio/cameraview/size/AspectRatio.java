/*
 * Builds width:height ratios divided by their greatest common divisor, so 1920x1080 and 1280x720
 * both give 16:9. Ratios compare and hash through their float value, x divided by y.
 */
package com.torbelio.cameraview.size;

import androidx.annotation.NonNull;

/**
 * A reduced x:y ratio.
 */
public class AspectRatio {

    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @NonNull
    public static AspectRatio of(int x, int y) {
        // Euclid's method runs on absolute values while the signs stay on x and y, so of(-4, 2)
        // gives -2:1.
        int gcd = gcd(Math.abs(x), Math.abs(y));
        // The gcd is 0 only when both sides are 0; such a ratio is kept as 0:0 instead of being
        // divided by zero.
        if (gcd == 0) return new AspectRatio(x, y);
        return new AspectRatio(x / gcd, y / gcd);
    }

    @NonNull
    public static AspectRatio of(@NonNull CameraSize size) {
        return of(size.getWidth(), size.getHeight());
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        return a;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float toFloat() {
        return (float) x / y;
    }

    @NonNull
    public AspectRatio flip() {
        return new AspectRatio(y, x);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AspectRatio)) return false;
        // Two ratios are equal when their floats match, and hashCode hashes the same float, so the
        // two methods agree.
        return toFloat() == ((AspectRatio) o).toFloat();
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(toFloat());
    }

    @NonNull
    @Override
    public String toString() {
        return x + ":" + y;
    }
}
