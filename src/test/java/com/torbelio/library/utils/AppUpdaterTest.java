/*
 * Runs AppUpdater.checkUpdate against a local AppServer that serves files from a temporary folder,
 * with NetTestSupport setting app.server.url to it. check() blocks by pumping the main looper
 * until the StringCallback records "success" or "error". The first test then reads the parsed
 * update from AppUpdater.getUpdateBean. setUp starts a server over a fresh folder for each test,
 * and tearDown stops it and clears the property.
 */
package com.torbelio.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lzy.okgo.callback.StringCallback;
import com.solvifen.media.storage.MediaFileUtils;
import com.torbelio.voice.mobile.entry.AppUpdateBean;
import com.torbelio.voice.mobile.entry.impl.UpdateResult;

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
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Response;
import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("server");
        server = NetTestSupport.startServer(data);
    }

    @After
    public void tearDown() {
        NetTestSupport.stopServer(server);
    }

    /**
     * Returns a reference holding "success" or "error". The wait fails the test after 10 s if
     * neither callback fires.
     */
    private AtomicReference<String> check(Context context) throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        AppUpdater.checkUpdate(context, new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                outcome.set("success");
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                outcome.set("error");
            }
        });
        NetTestSupport.await(() -> outcome.get() != null);
        return outcome;
    }

    @Test
    public void newerVersionOnTheServerGivesTheDialogData() throws Exception {
        File apk = new File(data, "app/app-2.9.0.apk");
        Files.write(apk.toPath(), "apk bytes".getBytes(StandardCharsets.UTF_8));
        // The record gives version, info and file name as properties lines. The test expects the
        // update fields to come from these and from the named APK.
        Files.write(new File(data, "app/update.properties").toPath(),
                "version=2.9.0\ninfo=Fixes\nfile=app-2.9.0.apk\n".getBytes(StandardCharsets.UTF_8));

        Context context = RuntimeEnvironment.getApplication();
        assertEquals("success", check(context).get());

        AppUpdateBean bean = AppUpdater.getUpdateBean();
        UpdateResult result = bean.getResult();
        assertTrue(result.hasUpdate());
        assertEquals("2.9.0", result.getVersion());
        assertEquals("Fixes", result.getInfo());
        // The sign is expected to be the MD5 that MediaFileUtils computes over the APK's bytes.
        assertEquals(MediaFileUtils.computeMd5(apk), result.getSign());
        assertNotNull(result.getFile());
    }

    @Test
    public void answerWithNonZeroStatusGoesToOnError() throws Exception {
        // no update record on the server: it answers status 1
        assertEquals("error", check(RuntimeEnvironment.getApplication()).get());
    }
}
