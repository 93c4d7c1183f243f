/*
 * Checks for firmware updates against a local test server. A Robolectric shadow stands in for a
 * mic on channel 0, and each test writes the server's firmware files under a temporary folder. The
 * check helper turns the asynchronous callback of FirmwareUtil.checkUpdate into a "success" or
 * "error" string. The tests then inspect the static FirmwareUtil.firmwareBeans slots and the saved
 * firmware info.
 */
package com.torbelio.voice.mobile.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.torbelio.library.utils.NetTestSupport;
import com.torbelio.voice.mobile.entry.FirmwareInfoBean;
import com.torbelio.voice.mobile.entry.impl.UpdateResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.AppServer;

/**
 * The instrumentedPackages entry lets the shadow below replace SwissDeviceManager, because
 * Robolectric shadows only classes it instruments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirmwareUtilTest.ShadowConnectedMic.class,
        instrumentedPackages = "com.solvifen.swiss.core")
public class FirmwareUtilTest {

    /** A SmartMike+ with firmware 0.4.30 on channel 0 (no Bluetooth here). */
    @Implements(SwissDeviceManager.class)
    public static class ShadowConnectedMic {
        /**
         * Only index 0 has a device; any other index gets an empty name, which is how the second
         * test sees an empty channel.
         */
        @Implementation
        protected String getDeviceName(int index) {
            return index == 0 ? "SmartMike+" : "";
        }

        @Implementation
        protected String getFirmwareVersion(int index) {
            // This version is lower than the 0.4.40 that the first test offers, so an update is
            // expected.
            return index == 0 ? "0.4.30" : "";
        }

        @Implementation
        protected String getSn(int index) {
            // The serial is asserted later as the key under which the offered version is saved.
            return index == 0 ? "SM01CN01A0001" : "";
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server root, so firmware files from one test cannot leak into
        // another.
        data = tmp.newFolder("server");
        server = NetTestSupport.startServer(data);
        // The firmwareBeans slots are static and can outlive a test, so they are cleared to keep
        // an earlier result from satisfying these assertions.
        FirmwareUtil.firmwareBeans[0] = null;
        FirmwareUtil.firmwareBeans[1] = null;
    }

    @After
    public void tearDown() {
        NetTestSupport.stopServer(server);
    }

    private String check(Context context, int index) throws Exception {
        // The callback can run off the test thread, so the outcome is held in an AtomicReference
        // and polled until it is set.
        AtomicReference<String> outcome = new AtomicReference<>();
        FirmwareUtil.checkUpdate(context, index, new BaseCallback() {
            @Override
            public void onSuccess(Object obj, int code) {
                outcome.set("success");
            }

            @Override
            public void onError(Object obj, int code, String errorInfo) {
                outcome.set("error");
            }
        });
        NetTestSupport.await(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void newerFirmwareForTheConnectedMicDownloadsWithMatchingMd5() throws Exception {
        // Eight known bytes are written so the MD5 in the server's answer can be checked against a
        // real download.
        Files.write(new File(data, "firmware/smartmike_0.4.40.ota").toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        // The property keys start with the device name reported by the shadow ("SmartMike+"),
        // which matches this entry to the mic on channel 0.
        Files.write(new File(data, "firmware/firmware.properties").toPath(),
                ("SmartMike+.version=0.4.40\nSmartMike+.info=Hear-aid fix\nSmartMike+.file=smartmike_0.4.40.ota\n")
                        .getBytes(StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("success", check(context, 0));

        UpdateResult result = FirmwareUtil.firmwareBeans[0].getResult();
        assertTrue(result.hasUpdate());
        assertFalse(result.isAppNeedUpdate());
        assertEquals("0.4.40", result.getFirmwareVersion());
        File downloaded = tmp.newFile("fw.ota");
        // The file is fetched from the URL the update result gives, so this checks that the link
        // actually serves the firmware.
        HttpURLConnection connection = (HttpURLConnection) new URL(result.getFile()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, downloaded.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The sign field must be the MD5 of the downloaded bytes.
        assertEquals(result.getSign(), MediaFileUtils.computeMd5(downloaded));

        // the offered version is kept per mic serial for ActSetting
        FirmwareInfoBean.FirmwareBean saved = FirmwareUtil.loadFirmwareInfo(context).getFirmwareBeanList().get(0);
        // Each saved record holds the mic's current version (0.4.30) and the offered version
        // (0.4.40).
        assertEquals("SM01CN01A0001", saved.getSn());
        assertEquals("0.4.30", saved.getVersion());
        assertEquals("0.4.40", saved.getUpdatedVersion());
    }

    @Test
    public void channelWithoutAMicGetsNoRecord() throws Exception {
        Files.write(new File(data, "firmware/firmware.properties").toPath(),
                "SmartMike+.version=0.4.40\n".getBytes(StandardCharsets.UTF_8));

        // On channel 1 the shadow reports no device name, so the check ends in onError even though
        // the server offers a version.
        assertEquals("error", check(RuntimeEnvironment.getApplication(), 1));
        // A failed check leaves the slot empty rather than storing a partial result.
        assertNull(FirmwareUtil.firmwareBeans[1]);
    }
}
