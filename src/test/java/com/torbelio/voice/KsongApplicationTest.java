package com.torbelio.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torbelio.record.RecordManager;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.wifi.ws.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KsongApplicationTest {

    /** RecordManager is set up first, so recordings get a real directory and the 300 MB check sees free space. */
    @Test
    public void startGivesTheRecordingsAStorageDirectory() {
        String path = RecordManager.getStoragePath();
        assertNotEquals("", path);
        assertTrue(new File(path).isDirectory());
        assertTrue(ApiUtils.getFreeSpace() > 0);
    }

    /** The ws assets replace what an earlier version left in the web root. */
    @Test
    public void startReplacesOldWebAssets() throws Exception {
        File index = new File(Constants.Config.SERV_ROOT_DIR, "index.html");
        try (FileWriter w = new FileWriter(index)) {
            w.write("old");
        }
        RuntimeEnvironment.getApplication().onCreate();
        String copied = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
        String asset = new String(RuntimeEnvironment.getApplication().getAssets().open("ws/index.html").readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(asset, copied);
    }
}
