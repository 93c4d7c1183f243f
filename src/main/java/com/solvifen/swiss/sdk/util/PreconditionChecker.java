/*
 * Null checks that answer with a boolean instead of throwing.
 */
package com.solvifen.swiss.sdk.util;

public final class PreconditionChecker {
    private PreconditionChecker() {
    }

    public static boolean isNonNull(Object object) {
        return object != null;
    }

    /**
     * True when every argument is non-null.
     */
    public static boolean check(Object... objects) {
        // A null array, as from check((Object[]) null), gives false; a call with no arguments
        // passes an empty array and gives true.
        if (objects == null) {
            return false;
        }
        for (Object object : objects) {
            if (object == null) {
                return false;
            }
        }
        return true;
    }
}
