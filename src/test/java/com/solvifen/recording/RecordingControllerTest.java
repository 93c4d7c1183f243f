/*
 * Drives a phone-mic-only session on the shared RecordingController and tallies what its callback
 * receives. The callback adds each onData length to a byte total and keeps the highest left level
 * seen. It also counts onEnd calls, releasing a latch on the first. The test starts recording,
 * checks that no bytes arrive before BaseRecorder.audioStartTime is stamped, then stamps it and
 * lets about half a second pass. After stopping, it checks the byte total, the single end report
 * and the peak level.
 */
package com.solvifen.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.solvifen.audiotest.AudioFakes;
import com.solvifen.audiotest.ToneAudioRecordShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The controller's phone-mic session: PCM flows only once the caller has stamped
 * BaseRecorder.audioStartTime, and the end of the stream is reported once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToneAudioRecordShadow.class)
public class RecordingControllerTest {

    /**
     * Atomics let the callback update these from whatever thread the controller calls it on, while
     * the test thread reads them.
     */
    private final AtomicLong bytes = new AtomicLong();
    private final AtomicInteger ends = new AtomicInteger();
    private final AtomicInteger loudest = new AtomicInteger();
    private final CountDownLatch ended = new CountDownLatch(1);
    private final RecordingController.DataCallback callback = new RecordingController.DataCallback() {
        @Override
        public void onData(byte[] data, long len, byte[] data1, long len1, boolean flush) {
            bytes.addAndGet(len);
        }

        @Override
        public void onLevel(int left, int right) {
            loudest.accumulateAndGet(left, Math::max);
        }

        @Override
        public void onEnd() {
            ends.incrementAndGet();
            ended.countDown();
        }
    };

    @Before
    public void setUp() {
        AudioFakes.saneAudioTrack();
    }

    @After
    public void tearDown() {
        AudioFakes.releaseRecorders();
    }

    @Test
    public void phoneMicDeliversPcmAfterStartTimeAndEndsOnce() throws InterruptedException {
        RecordingController controller = RecordingController.getInstance();
        // Compared with the mixing test, only the first flag differs, turning mic channel 0 off,
        // so this session needs no MicRig.
        controller.configure("", false, false, false, false, true, false, false, true);
        controller.setDataCallback(callback);

        controller.startRecording("take", false, null);
        Thread.sleep(300);
        assertEquals("nothing before the start time is stamped", 0, bytes.get());

        BaseRecorder.audioStartTime = SystemClock.elapsedRealtime();
        Thread.sleep(500);
        controller.stopRecording();

        assertTrue(ended.await(3, TimeUnit.SECONDS));
        // The extra 200 ms gives a second, late onEnd time to show up before the count is checked.
        Thread.sleep(200);
        assertEquals("end of stream reported once", 1, ends.get());
        // The bounds leave room for the timing of the sleeps around the stamped start time and the
        // stop.
        assertTrue("about half a second of PCM: " + bytes.get(), bytes.get() > 60000 && bytes.get() < 130000);
        // The tone's left peak of 16000 is 84 dB on the meter's scale.
        assertEquals(84, loudest.get());
    }
}
