/*
 * Stream helpers that do nothing on null arguments and print an IOException's stack trace instead
 * of throwing it, so callers never handle checked exceptions.
 */
package com.solvifen.swiss.sdk.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public final class IoUtils {
    private IoUtils() {
    }

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void write(OutputStream out, byte[] data) {
        if (out == null || data == null) {
            return;
        }
        try {
            // Flushing after each write pushes the bytes out of any buffering at once.
            out.write(data);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
