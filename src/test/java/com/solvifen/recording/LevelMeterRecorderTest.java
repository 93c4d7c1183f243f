package com.solvifen.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvifen.audiotest.AudioFakes;
import com.solvifen.standin.MicRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The level meter the record screen shows before recording, fed by the wireless mic (the stand-in
 * mic streams a 1 kHz tone at 12000 on both sides).
 */
@RunWith(RobolectricTestRunner.class)
public class LevelMeterRecorderTest {

    private MicRig rig;

    @Before
    public void setUp() {
        AudioFakes.saneAudioTrack();
        rig = new MicRig().connect();
    }

    @After
    public void tearDown() {
        AudioFakes.releaseRecorders();
        rig.close();
    }

    @Test
    public void levelMeterReportsTheMicBeforeRecording() throws InterruptedException {
        RecordingController controller = RecordingController.getInstance();
        // Holds the most recent left and right levels, written from the callback and read after
        // the latch opens.
        int[] last = new int[2];
        CountDownLatch heard = new CountDownLatch(5);
        controller.setExternalCallback(new RecordingController.DataCallback() {
            @Override
            public void onData(byte[] data, long len, byte[] data1, long len1, boolean flush) {
            }

            @Override
            public void onLevel(int left, int right) {
                // Zero readings are skipped, so the latch counts only readings taken once the tone
                // reaches the meter.
                if (left > 0) {
                    last[0] = left;
                    last[1] = right;
                    heard.countDown();
                }
            }

            @Override
            public void onEnd() {
            }
        });

        controller.start();

        // Five readings within five seconds show that levels keep arriving, while isRecording
        // stays false because only start() was called.
        assertTrue("levels while not recording", heard.await(5, TimeUnit.SECONDS));
        assertTrue(controller.isStarted());
        assertTrue(!controller.isRecording());
        // 12000 peak is 81 dB on the meter's scale.
        assertEquals("[81, 81]", Arrays.toString(last));
    }
}
