package com.torbelio.voice.mobile.widget.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.solvifen.standin.MicRig;
import com.solvifen.swiss.core.model.Segment;
import com.solvifen.swiss.sdk.util.FileHeaderParser;
import com.torbelio.library.utils.NetTestSupport;
import com.torbelio.mike.R;
import com.torbelio.voice.mobile.ui.RecordActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;
    private ActivityController<RecordActivity> screen;
    private RecordActivity activity;
    private MicRig rig;

    @After
    public void tearDown() {
        NetTestSupport.stopServer(server);
        screen.pause().stop().destroy();
        rig.close();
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

    /**
     * With firmware 0.4.40 for the SmartMike+ on the server, the record screen is open when a SmartMike+ with this
     * firmware connects: the screen offers the update.
     */
    private Dialog offerFirmware(String firmware) throws Exception {
        data = tmp.newFolder("server");
        server = NetTestSupport.startServer(data);
        Files.write(new File(data, "firmware/smartmike_0.4.40.ota").toPath(), firmwareImage(300));
        Files.write(new File(data, "firmware/firmware.properties").toPath(),
                "SmartMike+.version=0.4.40\nSmartMike+.info=Hear-aid fix\nSmartMike+.file=smartmike_0.4.40.ota\n"
                        .getBytes(StandardCharsets.UTF_8));
        screen = MicRig.openRecordScreen();
        activity = screen.get();
        rig = new MicRig(firmware);
        rig.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.download_confirm) != null, "the firmware offer");
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("(V0.4.40)", ((TextView) offer.findViewById(R.id.tv_new_version)).getText().toString());
        assertEquals("Hear-aid fix", ((TextView) offer.findViewById(R.id.tv_new_content)).getText().toString());
        return offer;
    }

    private void awaitMessage(String message) {
        rig.await(() -> {
            TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
            return shown != null && message.equals(shown.getText().toString());
        }, message);
    }

    /**
     * The update of a 0.4.35 mic: the file is downloaded, its MD5 checked and sent to the mic, and the mic's own
     * verdict ends it in "Firmware updated".
     */
    @Test
    public void updateOfA0435MicEndsInFirmwareUpdated() throws Exception {
        offerFirmware("0.4.35").findViewById(R.id.download_confirm).performClick();
        awaitMessage(activity.getString(R.string.dialog_firmware_update_success_title));
        assertEquals(300, rig.mic.getFirmwareBytes());
    }

    /** A 0.4.35 mic whose firmware arrived garbled finds the checksum wrong: the update ends in the failure message. */
    @Test
    public void badChecksumEndsInTheFailureMessage() throws Exception {
        Dialog offer = offerFirmware("0.4.35");
        rig.mic.garbleFirmware();
        offer.findViewById(R.id.download_confirm).performClick();
        awaitMessage(String.format(activity.getString(R.string.str_firmware_update_failed_retry), Segment.FAIL.getCode()));
    }

    /** A download whose MD5 differs from the server's sign is not sent to the mic; its record key records again. */
    @Test
    public void downloadWithWrongMd5IsNotSentToTheMic() throws Exception {
        Dialog offer = offerFirmware("0.4.35");
        Files.write(new File(data, "firmware/smartmike_0.4.40.ota").toPath(), firmwareImage(200));

        offer.findViewById(R.id.download_confirm).performClick();
        rig.await(() -> activity.getString(R.string.str_firmware_update_failed).equals(ShadowToast.getTextOfLatestToast()),
                "the failed-update toast");
        assertEquals(0, rig.mic.getFirmwareBytes());

        rig.mic.pressRecordKey();
        rig.await(activity::isRecording, "the recording");
    }

    /** After a download that fails (the server has gone), the mic's record key starts a recording again. */
    @Test
    public void afterAFailedDownloadTheRecordKeyRecordsAgain() throws Exception {
        Dialog offer = offerFirmware("0.4.35");
        NetTestSupport.stopServer(server);
        server = null;

        offer.findViewById(R.id.download_confirm).performClick();
        awaitMessage(activity.getString(R.string.str_down_failed));

        rig.mic.pressRecordKey();
        rig.await(activity::isRecording, "the recording");
    }
}
