/*
 * Drives the About screen against a local server: the test writes an app update offer under the
 * server root, taps the version check and waits for the offer dialog. It then declines the offer
 * and opens feedback. The server is started before and stopped after each test.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.torbelio.library.utils.NetTestSupport;
import com.torbelio.mike.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.AppServer;

/** About: "check app version" shows the newer version the server offers; feedback opens its form. */
@RunWith(RobolectricTestRunner.class)
public class ActAboutUsTest {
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

    @Test
    public void updateCheckShowsTheNewerVersion() throws Exception {
        // The app folder is created first because Files.write does not create parent directories.
        new File(data, "app").mkdirs();
        Files.write(new File(data, "app/app-9.9.0.apk").toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        // The version 9.9.0 written here is what the dialog shows, wrapped as "(V9.9.0)".
        Files.write(new File(data, "app/update.properties").toPath(),
                "version=9.9.0\ninfo=Faster export\nfile=app-9.9.0.apk\n".getBytes(StandardCharsets.UTF_8));
        ActAboutUs about = Robolectric.buildActivity(ActAboutUs.class).setup().get();

        about.findViewById(R.id.ll_check_app_version).performClick();
        // The check runs asynchronously, so the wait polls until the latest dialog holds the
        // version view; an earlier dialog without that view does not end the wait.
        NetTestSupport.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_new_version) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("(V9.9.0)", ((TextView) offer.findViewById(R.id.tv_new_version)).getText().toString());
        // Turned down, the offer leaves the app no longer busy (the device hub outlives this test).
        offer.findViewById(R.id.download_cancel).performClick();

        about.findViewById(R.id.use_feedback).performClick();
        // The feedback tap is checked through the intent the shadow recorded, without building the
        // next activity.
        assertEquals(ActFeedBack.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
