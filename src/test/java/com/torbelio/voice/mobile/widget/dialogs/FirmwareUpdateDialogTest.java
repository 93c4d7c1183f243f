package com.torbelio.voice.mobile.widget.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.standin.MicRig;
import com.solvifen.swiss.sdk.util.FileHeaderParser;
import com.torbelio.library.utils.NetTestSupport;
import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.net.BaseCallback;
import com.torbelio.voice.mobile.base.net.FirmwareUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;
    private MicRig rig;

    @After
    public void tearDown() {
        NetTestSupport.stopServer(server);
        if (rig != null) {
            rig.close();
        }
    }

    /** A firmware image as the mic takes it: a 20-byte scrambled header giving the length, then the image. */
    private static byte[] firmwareImage(int length) {
        byte[] header = new byte[20];
        header[2] = (byte) (length >> 8);
        header[3] = (byte) length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(FileHeaderParser.decode(header));
        for (int i = 0; i < length; i++) {
            out.write(i % 251);
        }
        return out.toByteArray();
    }

    private File data;
    private Activity activity;
    private final List<Integer> finished = new CopyOnWriteArrayList<>();

    /** Serves firmware 0.4.40 for the stand-in SmartMike+ on channel 0, checks for it, opens the offer. */
    private Dialog offerFirmware(byte[] image) throws Exception {
        data = tmp.newFolder("server");
        server = NetTestSupport.startServer(data);
        Files.write(new File(data, "firmware/smartmike_0.4.40.ota").toPath(), image);
        Files.write(new File(data, "firmware/firmware.properties").toPath(),
                "SmartMike+.version=0.4.40\nSmartMike+.info=Hear-aid fix\nSmartMike+.file=smartmike_0.4.40.ota\n"
                        .getBytes(StandardCharsets.UTF_8));
        rig = new MicRig().connect();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> checked = new ArrayList<>();
        FirmwareUtil.checkUpdate(activity, 0, new BaseCallback() {
            @Override
            public void onSuccess(Object data, int code) {
                checked.add("ok");
            }
        });
        NetTestSupport.await(() -> !checked.isEmpty());

        FirmwareUpdateDialog updateDialog = new FirmwareUpdateDialog(activity)
                .setUpgradeType(FirmwareUpdateDialog.UPGRADE_TYPE_OTA)
                .setFirmwareIndex(0)
                .setUpgradeCallback(finished::add)
                .checkAndShow(false);
        assertTrue(updateDialog.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The OTA dialog RecordActivity opens: it shows the offered version, downloads the file from the
     * server, checks its MD5, sends it to the mic with progress, and reports success.
     */
    @Test
    public void otaDownloadsChecksMd5AndTransfersTheFileToTheMic() throws Exception {
        Dialog offer = offerFirmware(firmwareImage(300));
        assertEquals("(V0.4.40)", ((TextView) offer.findViewById(R.id.tv_new_version)).getText().toString());
        assertEquals("Hear-aid fix", ((TextView) offer.findViewById(R.id.tv_new_content)).getText().toString());

        offer.findViewById(R.id.download_confirm).performClick();
        rig.await(() -> !finished.isEmpty(), "the firmware transfer to finish");

        assertEquals(List.of(0), finished);
        assertEquals(300, rig.mic.getFirmwareBytes());
        File downloaded = new File(StoragePaths.cacheDir + FirmwareUtil.firmwareBeans[0].getResult().getSign() + ".ota");
        assertEquals(FirmwareUtil.firmwareBeans[0].getResult().getSign(), MediaFileUtils.computeMd5(downloaded));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_firmware_update_success_title),
                ((TextView) done.findViewById(R.id.tv_message)).getText().toString());
    }

    /** A download whose MD5 differs from the server's sign is not sent to the mic. */
    @Test
    public void downloadWithWrongMd5IsNotSentToTheMic() throws Exception {
        Dialog offer = offerFirmware(firmwareImage(300));
        Files.write(new File(data, "firmware/smartmike_0.4.40.ota").toPath(), firmwareImage(200));

        offer.findViewById(R.id.download_confirm).performClick();
        rig.await(() -> activity.getString(R.string.str_firmware_update_failed).equals(ShadowToast.getTextOfLatestToast()),
                "the failed-update toast");

        assertTrue(finished.isEmpty());
        assertEquals(0, rig.mic.getFirmwareBytes());
    }
}
