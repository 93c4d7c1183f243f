package com.torbelio.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NetTestSupport.NetTestApp.class)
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
    public void smsCodeAsPrintedGivesTheMccAndAWrongCodeIsRefused() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(new TeeStream(out, printed), true));
        Result sent = new Result();
        try {
            AuthUtil.sendSms(context, "460", 86, "13800000000", sent);
            assertEquals(0, sent.await());
        } finally {
            System.setOut(out);
        }
        int id = AuthUtil.responseBean.getResultBean().getId();
        Matcher m = Pattern.compile("verification code (\\d{6}) \\(id " + id + "\\)").matcher(printed.toString("UTF-8"));
        assertTrue("code printed by the server", m.find());
        String code = m.group(1);
        String wrong = code.equals("000000") ? "111111" : "000000";

        Result refused = new Result();
        AuthUtil.verifyCode(wrong, id, refused);
        assertEquals(10, refused.await());
        assertNull(AuthUtil.verifyCodeBean.getResult());

        Result accepted = new Result();
        AuthUtil.verifyCode(code, id, accepted);
        assertEquals(0, accepted.await());
        assertEquals("460", AuthUtil.verifyCodeBean.getResult().getMcc());
    }

    @Test
    public void serialCheckStoresTheServersRefusal() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        Result refused = new Result();
        AuthUtil.checkSerial(context, refused);
        assertEquals(13, refused.await());
        assertTrue(PreferenceUtils.getDefaultBoolean(AuthUtil.SERIAL_ERROR_KEY, false));
        assertEquals(0L, PreferenceUtils.getDefaultLong(AuthUtil.SERIAL_LAST_TIME_KEY, 0L));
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

    /** Writes to two streams. */
    private static class TeeStream extends OutputStream {
        private final OutputStream a;
        private final OutputStream b;

        TeeStream(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int x) throws java.io.IOException {
            a.write(x);
            b.write(x);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
