/*
 * Drives the music picker through its three sources. These are a song uploaded over HTTP to the
 * upload server on localhost, a file returned by the system content picker, and files already in
 * the accompaniment folder when no network is active. setUp makes Robolectric run real bound
 * services, mounts external storage, points Constants.Config at a free local port and gives the
 * Wi-Fi connection a loopback address. tearDown destroys every screen opened through open and
 * clears the property. Each test checks the path the screen returns under key_basic; the
 * local-file test also checks that the picked song is listed first when the screen opens again.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.solvifen.media.storage.StoragePaths;
import com.solvifen.peldetia.bean.FileBean;
import com.torbelio.mike.R;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActSelectMusicTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen made by open is kept here so tearDown can destroy each, including the second
     * screen of the local-file test.
     */
    private final List<ActivityController<ActSelectMusic>> screens = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Binding then really creates WebService and calls its onBind, as the system does.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binding port 0 gets a free port from the system; the socket then closes so the server
        // can take that port.
        try (ServerSocket s = new ServerSocket(0)) {
            Constants.Config.PORT = s.getLocalPort();
        }
        Constants.Config.HOST = "127.0.0.1";
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Gives the Wi-Fi connection the loopback address, the same as HOST.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        for (ActivityController<ActSelectMusic> screen : screens) {
            screen.destroy();
        }
        // Runs what the destroys posted to the main looper before the property is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void songUploadedOverWifiIsListedAndChoosingItReturnsIt() throws IOException, InterruptedException {
        ActSelectMusic screen = open();

        // Posts to /accom as an upload form would; the returned path shows that the file lands
        // under StoragePaths.accomPath.
        upload("/accom", "karaoke.mp3", new byte[4096]);
        ListView list = screen.findViewById(R.id.wifi_listview);
        waitForRows(list, 1);
        // The row is selected first, and the choice is then returned through the back button.
        shadowOf(list).performItemClick(0);
        screen.findViewById(R.id.pll_back).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(new File(StoragePaths.accomPath, "karaoke.mp3").getPath(),
                shadowOf(screen).getResultIntent().getStringExtra("key_basic"));
    }

    @Test
    public void songPickedFromLocalFilesIsReturnedAndListedFirstNextTime() throws IOException, InterruptedException {
        File song = new File(app.getCacheDir(), "picked.mp3");
        try (OutputStream out = new FileOutputStream(song)) {
            out.write(new byte[100]);
        }
        ActSelectMusic screen = open();

        screen.findViewById(R.id.pll_right).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Feeds a file URI back as the picker's result; the screen finishes on it and returns that
        // file's path.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));

        assertTrue(screen.isFinishing());
        assertEquals(song.getPath(), shadowOf(screen).getResultIntent().getStringExtra("key_basic"));

        // A second screen is opened in the same test to show that the picked song is remembered.
        ActSelectMusic again = open();
        ListView list = again.findViewById(R.id.wifi_listview);
        waitForRows(list, 1);
        // The first item is the picked file even though it lies in the cache directory, not in the
        // accompaniment folder.
        assertEquals(song.getPath(), ((FileBean) list.getAdapter().getItem(0)).getFilePath());
    }

    @Test
    public void withoutWifiTheSongsOnThePhoneAreListedAndCanBeChosen() throws IOException, InterruptedException {
        File song = new File(StoragePaths.accomPath, "karaoke.mp3");
        song.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(song)) {
            out.write(new byte[4096]);
        }
        // With no active network the list must come from the accompaniment folder written above.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActSelectMusic screen = open();

        ListView list = screen.findViewById(R.id.wifi_listview);
        waitForRows(list, 1);
        shadowOf(list).performItemClick(0);
        screen.findViewById(R.id.pll_back).performClick();

        assertEquals(song.getPath(), shadowOf(screen).getResultIntent().getStringExtra("key_basic"));
    }

    private ActSelectMusic open() {
        ActivityController<ActSelectMusic> screen = Robolectric.buildActivity(ActSelectMusic.class).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The list is read on a worker thread and shown through the main looper. */
    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        // Polls up to 300 times with 10 ms sleeps, about 3 s, running main-looper tasks each time
        // so the worker's posted update reaches the adapter.
        for (int i = 0; i < 300 && (list.getAdapter() == null || list.getAdapter().getCount() < rows); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
    }

    /**
     * Builds a one-part multipart body by hand with a fixed boundary and sends it in fixed-length
     * streaming mode, so Content-Length matches the body exactly; the server must answer 200.
     */
    private static void upload(String path, String name, byte[] data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Constants.Config.PORT + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        c.setFixedLengthStreamingMode(body.size());
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
