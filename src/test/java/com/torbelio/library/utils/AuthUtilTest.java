package com.torbelio.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        final AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);

        @Override
        public void onSuccess(Object obj, int code) {
            this.code.set(code);
        }

        @Override
        public void onError(Object obj, int code, String errorInfo) {
            this.code.set(-100);
        }

        int await() throws InterruptedException {
            NetTestSupport.await(() -> code.get() != Integer.MIN_VALUE);
            return code.get();
        }
    }

    @Test
    public void serialCheckStoresTheServersVerdict() throws Exception {
        Files.write(new File(data, "serials.properties").toPath(), "phone-bad=13\n".getBytes(StandardCharsets.UTF_8));

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-bad");
        Result refused = new Result();
        AuthUtil.checkSerial(context, refused);
        assertEquals(13, refused.await());
        assertTrue(PreferenceUtils.getDefaultBoolean(AuthUtil.SERIAL_ERROR_KEY, false));
        assertEquals(0L, PreferenceUtils.getDefaultLong(AuthUtil.SERIAL_LAST_TIME_KEY, 0L));

        // an accepted id clears the flag and starts the week
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-good");
        Result accepted = new Result();
        AuthUtil.checkSerial(context, accepted);
        assertEquals(0, accepted.await());
        assertFalse(PreferenceUtils.getDefaultBoolean(AuthUtil.SERIAL_ERROR_KEY, true));
        long last = PreferenceUtils.getDefaultLong(AuthUtil.SERIAL_LAST_TIME_KEY, 0L);
        assertTrue(System.currentTimeMillis() - last < 60_000L);
    }

    @Test
    public void withoutTheKeyTheVerifiedMccIsNotStoredSoTheRegionCheckStaysUnpassed() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        File extra = new File(context.getExternalFilesDir("auth"), AuthUtil.EXTRA_AUTH_FILE_PATH);
        extra.getParentFile().mkdirs();
        Files.write(extra.toPath(), "U29tZSBlbmNyeXB0ZWQgdGV4dA==".getBytes(StandardCharsets.UTF_8));

        try {
            DataHandleUtils.encrypt("{\"mcc\":\"460\"}");
            fail("the stand-in native library has no key");
        } catch (Exception expected) {
            assertNotNull(expected.getMessage());
        }
        // what ActDeviceAuth does after a successful SMS check
        AuthUtil.updateLocalAuth(context, "mcc", "460");

        // BaseActivity.snCheck forces the verification screen while this is empty
        assertTrue(TextUtils.isEmpty(AuthUtil.loadLocalAuth(context).getMcc()));
    }
}
