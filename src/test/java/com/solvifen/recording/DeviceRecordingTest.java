package com.solvifen.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.solvifen.audiotest.AudioFakes;
import com.solvifen.audiotest.ToneAudioRecordShadow;
import com.solvifen.peldetia.audio.util.AudioUtils;
import com.solvifen.standin.MicRig;
import com.solvifen.swiss.core.SwissDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Recording with the wireless mic (the stand-in mic streams a 1 kHz tone at 12000 on both sides)
 * next to the phone mic (1 kHz, left 16000, right 8000): the mixing source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToneAudioRecordShadow.class)
public class DeviceRecordingTest {

    private MicRig rig;

    @Before
    public void setUp() {
        AudioFakes.saneAudioTrack();
        // connect() blocks until the SDK reports channel 0 connected, so the test starts with a
        // live mic.
        rig = new MicRig().connect();
    }

    @After
    public void tearDown() {
        AudioFakes.releaseRecorders();
        rig.close();
    }

    @Test
    public void micAndPhoneMixIntoOneStereoStreamPannedByQuality() throws InterruptedException {
        RecordingController controller = RecordingController.getInstance();
        ByteArrayOutputStream stereo = new ByteArrayOutputStream();
        CountDownLatch ended = new CountDownLatch(1);
        // Mic channel 0 and the phone mic on: the mixing source.
        controller.configure("SN", true, false, false, false, true, false, false, true);
        controller.setQuality(0);
        controller.setDataCallback(new RecordingController.DataCallback() {
            @Override
            public synchronized void onData(byte[] data, long len, byte[] data1, long len1, boolean flush) {
                // Only the first buffer is kept and the second buffer and flush flag are ignored,
                // so the stream holds just the mixed stereo PCM.
                if (data != null) stereo.write(data, 0, (int) len);
            }

            @Override
            public void onLevel(int left, int right) {
            }

            @Override
            public void onEnd() {
                ended.countDown();
            }
        });
        // With the mic and the phone mic both on, the controller must not take the direct source
        // path.
        assertTrue(!controller.isSourceDirect());

        controller.startRecording("take", false, null);
        rig.await(() -> rig.mic.isStreaming(), "the mic to stream");
        // The start time is stamped only once the mic streams, and it is handed to the SDK as
        // well, because PCM is held back until BaseRecorder.audioStartTime is set.
        BaseRecorder.audioStartTime = SystemClock.elapsedRealtime();
        SwissDeviceManager.getInstance().syncStartTime(BaseRecorder.audioStartTime);
        Thread.sleep(1500);
        controller.stopRecording();
        assertTrue(ended.await(5, TimeUnit.SECONDS));

        byte[] pcm;
        synchronized (this) {
            pcm = stereo.toByteArray();
        }
        // More than 100000 bytes over the 1.5 s run shows the stream kept flowing the whole time.
        assertTrue("stereo PCM: " + pcm.length, pcm.length > 100000);
        // Quality 0 pans the phone's left side (16000) to the left and the mic to the right; the
        // mic's two sides are summed (24000).
        byte[] steady = Arrays.copyOfRange(pcm, pcm.length / 2, pcm.length);
        // Peaks come from the later half of the stream, so the start of the recording does not
        // count: 84 is the 16000 peak and 87 the summed 24000 on the meter's scale.
        assertEquals("[84, 87]", Arrays.toString(AudioUtils.computePeakLevels(steady, 16, 2)));
    }
}
