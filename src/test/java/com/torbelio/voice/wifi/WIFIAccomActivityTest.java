/*
 * Checks the Wi-Fi transfer screen. Opening it binds the real WebService on a free loopback port,
 * shows the server URL built from the Wi-Fi address, and serves a page listing recordings.
 * Destroying the screen stops the server, and without a Wi-Fi address the screen shows the
 * no-signal text. setUp writes the global Constants.Config host and port and the shadow Wi-Fi info
 * before any screen is built.
 */
package com.torbelio.voice.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.torbelio.mike.R;
import com.solvifen.media.storage.StoragePaths;
import com.torbelio.wifi.ws.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WIFIAccomActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        // Binding then really creates WebService and calls its onBind, as the system does.
        System.setProperty("robolectric.bindRealServices", "true");
        // With storage unmounted the server answers 503, so the storage is marked mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the OS pick a free port. Closing the socket at the end of the try releases
        // it so WebService can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            Constants.Config.PORT = s.getLocalPort();
        }
        Constants.Config.HOST = "127.0.0.1";
        setWifiAddress("127.0.0.1");
    }

    @After
    public void tearDown() {
        // Clearing the property keeps real service binding from leaking into other test classes in
        // the same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void openingTheScreenStartsTheServerShowsItsAddressAndListsRecordings() throws IOException {
        File recording = new File(StoragePaths.audioPath, "take1.aac");
        recording.getParentFile().mkdirs();
        // Passes whether the file is already there or is created now.
        assertTrue(recording.exists() || recording.createNewFile());

        ActivityController<WIFIAccomActivity> screen = Robolectric.buildActivity(WIFIAccomActivity.class).setup();
        // Runs queued main-looper work, such as the service connection callback, so the address
        // text is set and the server is listening.
        shadowOf(Looper.getMainLooper()).idle();

        String url = "http://127.0.0.1:" + Constants.Config.PORT + "/";
        assertEquals(url, ((TextView) screen.get().findViewById(R.id.wifi_ip_address)).getText().toString());
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains(app.getString(R.string.wifi_file_transmission)));
            // The page must list the recording by file name as link text.
            assertTrue(page.contains(">take1.aac</a>"));
        }

        screen.destroy();
        // Lets the unbind and stop work queued by destroy run before checking the port.
        shadowOf(Looper.getMainLooper()).idle();
        // The connection must be refused. If it succeeds, fail throws an AssertionError, which the
        // ConnectException catch does not swallow.
        try (Socket ignored = new Socket("127.0.0.1", Constants.Config.PORT)) {
            fail("the server still listens after the screen is gone");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void withoutAWifiAddressTheScreenShowsNoSignal() {
        // A null address leaves the WifiInfo with no inet address set.
        setWifiAddress(null);

        WIFIAccomActivity screen = Robolectric.buildActivity(WIFIAccomActivity.class).setup().get();

        assertEquals(app.getString(R.string.wifi_no_signal),
                ((TextView) screen.findViewById(R.id.wifi_ip_address)).getText().toString());
    }

    /**
     * Replaces the connection info on the shadow WifiManager. An IP string that cannot be resolved
     * becomes an AssertionError.
     */
    private void setWifiAddress(String ip) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ip != null) {
            try {
                shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
}
