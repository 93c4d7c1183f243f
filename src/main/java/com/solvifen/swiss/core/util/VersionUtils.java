package com.solvifen.swiss.core.util;

/**
 * Compares dotted version strings such as firmware "0.4.26".
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Compares part by part as numbers, so "0.4.9" is below "0.4.26". A missing part counts as 0,
     * so "0.4" equals "0.4.0". Returns a negative number, 0 or a positive number as v1 is below,
     * equal to or above v2.
     */
    public static int compare(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
