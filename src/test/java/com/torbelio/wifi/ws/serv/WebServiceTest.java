/*
 * Drives WebService over real HTTP on loopback. setUp wipes and recreates a web root in the cache
 * dir with one allowed subdir and registers a WSReceiver listener that logs callbacks as strings
 * in events. It then creates and binds the service, passing the root and allowed dirs as extras.
 * Tests send requests with HttpURLConnection and idle the main looper so broadcast callbacks land
 * before events or files are checked. tearDown unbinds and destroys the service and unregisters
 * the receiver.
 */
package com.torbelio.wifi.ws.serv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.torbelio.mike.R;
import com.torbelio.wifi.ws.Constants;
import com.torbelio.wifi.ws.receiver.OnWsListener;
import com.torbelio.wifi.ws.receiver.WSReceiver;
import com.torbelio.wifi.ws.util.CopyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The web service as a screen binds it: web root with one allowed dir ("accom"), on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds entries such as "update 2048/2048" or "delete <path> 0", in the order the callbacks
     * arrived.
     */
    private final List<String> events = new ArrayList<>();
    private File root;
    private File accom;
    private ServiceController<WebService> service;

    /**
     * Availability callbacks are ignored; every other callback is logged into events.
     */
    private final OnWsListener listener = new OnWsListener() {
        public void onError(int code) { events.add("error " + code); }
        public void onServAvailable() { }
        public void onServUnavailable() { }
        public void onStarted() { events.add("started"); }
        public void onStopped() { events.add("stopped"); }
        public void update(long current, long total, int speed) { events.add("update " + current + "/" + total); }
        public void uploadedFile(File file) { events.add("uploaded " + file.getPath()); }
        public void delete(File file, String repCode) { events.add("delete " + file.getPath() + " " + repCode); }
    };

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 yields a free port, which is released when the socket closes so the service can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            Constants.Config.PORT = s.getLocalPort();
        }
        Constants.Config.HOST = "127.0.0.1";
        root = new File(app.getCacheDir(), "webroot");
        accom = new File(root, "accom");
        // Removes leftovers from an earlier test. mkdirs returns false for a directory that
        // already exists, so the assertion below needs a fresh tree.
        new CopyUtil(app).deleteFile(root);
        assertTrue(accom.mkdirs());
        WSReceiver.register(app, listener);
        Intent bind = new Intent(app, WebService.class)
                .putExtra(WebService.EXTRA_ROOT_DIR, root.getPath())
                .putExtra(WebService.EXTRA_DIRS, new String[]{accom.getPath()});
        // The service must be running after create and bind. The idle that follows delivers the
        // "started" broadcast.
        service = Robolectric.buildService(WebService.class, bind).create().bind();
        idle();
    }

    @After
    public void tearDown() {
        service.unbind().destroy();
        WSReceiver.unregister(app);
    }

    @Test
    public void indexShowsAppStringsAndListsTheFiles() throws IOException {
        write(new File(accom, "my song.mp3"), new byte[2048]);

        String page = request("GET", "/", null, null);

        assertTrue(events.contains("started"));
        assertTrue(page.contains("<h1>" + app.getString(R.string.wifi_file_transmission) + "</h1>"));
        // The href percent-encodes the space as %20, while the link text shows the raw name.
        assertTrue(page.contains("<a href=\"/accom/my%20song.mp3\">my song.mp3</a>"));
        assertTrue(page.contains(app.getString(R.string.ws_upload)));
    }

    @Test
    public void multipartUploadLandsInTheDirWithProgress() throws IOException {
        byte[] song = new byte[300 * 1024];
        // Multiplying by 31 and truncating to a byte gives a varied pattern, so a shifted or
        // dropped chunk changes the saved content.
        for (int i = 0; i < song.length; i++) song[i] = (byte) (i * 31);
        String boundary = "XyZ123";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The filename carries a Windows path with backslashes. The file must be saved as "back
        // track.mp3", keeping only the last segment.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\music\\back track.mp3\"\r\n"
                + "Content-Type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(song);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        String page = request("POST", "/accom", "multipart/form-data; boundary=" + boundary, body.toByteArray());
        idle();

        File saved = new File(accom, "back track.mp3");
        assertArrayEquals(song, java.nio.file.Files.readAllBytes(saved.toPath()));
        assertTrue(page.contains("<li>back track.mp3</li>"));
        // Progress counts raw request body bytes, including boundaries and part headers, and the
        // final update has current equal to total.
        assertTrue(events.contains("update " + body.size() + "/" + body.size()));
        assertTrue(events.contains("uploaded " + saved.getPath()));
    }

    @Test
    public void deleteRemovesTheFileAndReportsCodeZero() throws IOException {
        File song = new File(accom, "old.mp3");
        write(song, new byte[10]);

        // Delete is a POST with action=delete in the query. The response body is the result code,
        // which must be "0" here.
        String code = request("POST", "/accom/old.mp3?action=delete", null, null);
        idle();

        assertEquals("0", code);
        assertFalse(song.exists());
        assertTrue(events.contains("delete " + song.getPath() + " 0"));
    }

    @Test
    public void deleteOfTheAllowedDirEmptiesItButKeepsIt() throws IOException {
        write(new File(accom, "a.mp3"), new byte[10]);

        // Deleting the allowed dir itself must remove its contents and keep the directory.
        assertEquals("0", request("POST", "/accom?action=delete", null, null));
        assertTrue(accom.isDirectory());
        assertEquals(0, accom.list().length);
    }

    @Test
    public void pathsOutsideTheAllowedDirsGetThe403Page() throws IOException {
        write(new File(root, "cache/private.txt"), new byte[10]);
        String forbidden = app.getString(R.string.ws_forbidden);

        assertEquals(403, status("/cache/private.txt"));
        // HttpURLConnection sends the ".." unresolved, so the server must resolve it before the
        // allowed-dir check to answer 403.
        assertEquals(403, status("/accom/../cache/private.txt"));
        assertTrue(request("GET", "/cache/private.txt", null, null).contains(forbidden));
    }

    @Test
    public void missingFileGets404AndUnmountedStorage503() throws IOException {
        assertEquals(404, status("/accom/none.mp3"));
        // Storage state is read on each request, so unmounting it after setUp makes even the index
        // return 503.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(503, status("/"));
    }

    @Test
    public void downloadSendsTheFileBytes() throws IOException {
        byte[] data = "ID3 data".getBytes(StandardCharsets.UTF_8);
        write(new File(accom, "x.mp3"), data);

        assertEquals("ID3 data", request("GET", "/accom/x.mp3", null, null));
    }

    @Test
    public void unbindingStopsTheServer() {
        assertTrue(service.get().isRunning());
        service.unbind();
        idle();
        // A stopped server must report it and send the "stopped" broadcast once the looper runs.
        assertFalse(service.get().isRunning());
        assertTrue(events.contains("stopped"));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private HttpURLConnection open(String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Constants.Config.PORT + path).openConnection();
        c.setRequestMethod(method);
        return c;
    }

    /**
     * getResponseCode returns 4xx and 5xx codes instead of throwing. The connection is closed in
     * every case.
     */
    private int status(String path) throws IOException {
        HttpURLConnection c = open("GET", path);
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Sends the request and returns the response body as text, using the error stream for failure
     * codes.
     */
    private String request(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = open(method, path);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        } else if ("POST".equals(method)) {
            // A POST with no body still sends an empty body with fixed length 0, so the request
            // carries Content-Length: 0.
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(0);
            c.getOutputStream().close();
        }
        // For codes of 400 and above getInputStream throws, so the error stream is read instead.
        // This is how the 403 page text is checked.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
