package com.torbelio.library.utils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.server.AppServer;

/** Test support for the network jobs: the server stand-in on 127.0.0.1 and a wait on the main looper. */
public final class NetTestSupport {

    private NetTestSupport() {
    }

    /** Starts the server stand-in on a free port over dataDir and points the app at it. */
    public static AppServer startServer(File dataDir) throws IOException {
        AppServer server = new AppServer(0, dataDir).start();
        System.setProperty("app.server.url", server.getBaseUrl());
        return server;
    }

    public static void stopServer(AppServer server) {
        System.clearProperty("app.server.url");
        if (server != null) server.stop();
    }

    /** Runs the main looper (where the request callbacks land) until done holds, for at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for the server's answer");
            Thread.sleep(20);
        }
    }
}
