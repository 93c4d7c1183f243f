/*
 * An immutable pixel size used as a value: two sizes are equal when both sides match, they are
 * ordered by area, and they print as WIDTHxHEIGHT.
 */
package com.torbelio.cameraview.size;

import androidx.annotation.NonNull;

/**
 * A width and height in pixels.
 */
public class CameraSize implements Comparable<CameraSize> {

    private final int width;
    private final int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The same size with width and height swapped. */
    @NonNull
    public CameraSize flip() {
        return new CameraSize(height, width);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraSize)) return false;
        CameraSize other = (CameraSize) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Rotates width by 16 bits and xors in height, so 1920x1080 and its flip 1080x1920 hash
        // differently.
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    @Override
    public int compareTo(@NonNull CameraSize o) {
        // Orders by area: 1920x1080 against 1280x720 gives 2,073,600 - 921,600, which is positive.
        // Sizes of equal area, such as a size and its flip, compare as 0 though they are not
        // equal.
        return width * height - o.width * o.height;
    }

    @NonNull
    @Override
    public String toString() {
        return width + "x" + height;
    }
}
