/*
 * Runs AuthUtil.checkSerial against a local AppServer over an empty temporary folder. It checks
 * the code passed to the callback and what the check stores in preferences. Result records that
 * code, and its await pumps the main looper until the value leaves the MIN_VALUE sentinel or 10 s
 * pass.
 */
package com.torbelio.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.torbelio.voice.mobile.base.net.BaseCallback;
import com.torbelio.voice.recording.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AuthUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;
    private File data;
    private Context context;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("server");
        server = NetTestSupport.startServer(data);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        NetTestSupport.stopServer(server);
    }

    /** Callback that remembers the status code the app passes on (or -100 for an error). */
    private static class Result extends BaseCallback {
        /**
         * MIN_VALUE marks "no answer yet" because no callback here sets it: a success stores the
         * server's code and an error stores -100.
         */
        final AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);

        @Override
        public void onSuccess(Object obj, int code) {
            this.code.set(code);
        }

        @Override
        public void onError(Object obj, int code, String errorInfo) {
            // Every error becomes -100, so the assertion can tell an error from a server status.
            this.code.set(-100);
        }

        int await() throws InterruptedException {
            NetTestSupport.await(() -> code.get() != Integer.MIN_VALUE);
            return code.get();
        }
    }

    @Test
    public void serialCheckStoresTheServersRefusal() throws Exception {
        // Sets ANDROID_ID so the serial check has a device id to work with.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        Result refused = new Result();
        AuthUtil.checkSerial(context, refused);
        // Status 13 arrives through onSuccess, not onError: the refusal is a normal answer that
        // carries a code.
        assertEquals(13, refused.await());
        // The refusal sets the error flag and leaves the last-check time at its default of 0.
        assertTrue(PreferenceUtils.getDefaultBoolean(AuthUtil.SERIAL_ERROR_KEY, false));
        assertEquals(0L, PreferenceUtils.getDefaultLong(AuthUtil.SERIAL_LAST_TIME_KEY, 0L));
    }
}
