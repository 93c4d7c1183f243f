package com.solvifen.swiss.core;

import com.solvifen.standin.MicRig;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.core.model.SampleRate;
import com.solvifen.swiss.core.model.Segment;
import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.listener.ProgressListener;
import com.solvifen.swiss.sdk.type.BitrateMode;
import com.solvifen.swiss.sdk.util.FileHeaderParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SwissDeviceManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MicRig rig;
    private final SwissDeviceManager manager = SwissDeviceManager.getInstance();

    @Before
    public void setUp() {
        rig = new MicRig().connect();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * A firmware file: a 20-byte scrambled header whose first four bytes give the length, then
     * the image.
     */
    private File firmware(int declared, int actual) throws Exception {
        byte[] header = new byte[20];
        // The declared length goes big-endian into header bytes 2 and 3, so 300 gives 0x01 and
        // 0x2C. Declared and actual lengths can differ, which lets a file claim more image than it
        // holds.
        header[2] = (byte) (declared >> 8);
        header[3] = (byte) declared;
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(FileHeaderParser.decode(header));
            for (int i = 0; i < actual; i++) {
                // The image bytes cycle from 0 to 250, written one byte per call.
                out.write(i % 251);
            }
        }
        return file;
    }

    private static final class Progress implements ProgressListener {
        /**
         * Copy-on-write lists let the test thread poll these while the listener callbacks add to
         * them.
         */
        final List<Long> positions = new CopyOnWriteArrayList<>();
        final List<Segment> segments = new CopyOnWriteArrayList<>();

        @Override
        public void onRangeChanged(long start, long end) {
            positions.add(start);
        }

        @Override
        public void onSegment(Segment segment) {
            segments.add(segment);
        }
    }

    @Test
    public void firmwareGoesOutInChunksAndEndsInSuccess() throws Exception {
        Progress progress = new Progress();
        manager.startUpgrade(firmware(300, 300).getPath(), progress, 0);
        rig.await(() -> !progress.segments.isEmpty(), "the transfer to end");
        assertEquals(Segment.SUCCESS, progress.segments.get(0));
        assertEquals(300, rig.mic.getFirmwareBytes());
        // Range starts at 128 and 256 show the 300-byte image went out in 128-byte steps, the last
        // step being 44 bytes.
        assertTrue(progress.positions.contains(128L) && progress.positions.contains(256L));
        // The checksum result stays negative until the mic has received the checksum frame, so it
        // is awaited separately after the success segment.
        rig.await(() -> rig.mic.getFirmwareChecksumResult() >= 0, "the checksum frame");
        assertEquals(1, rig.mic.getFirmwareChecksumResult());
    }

    @Test
    public void missingFirmwareFileReportsNoFile() {
        Progress progress = new Progress();
        manager.startUpgrade(new File(folder.getRoot(), "none.bin").getPath(), progress, 0);
        // There is no await here, because a nonexistent file is reported straight from
        // startUpgrade.
        assertEquals(Segment.NO_FILE, progress.segments.get(0));
    }

    @Test
    public void firmwareFileShorterThanItsHeaderFails() throws Exception {
        Progress progress = new Progress();
        // The header claims 300 bytes but only 100 follow, so the transfer has to end in FAIL.
        manager.startUpgrade(firmware(300, 100).getPath(), progress, 0);
        rig.await(() -> !progress.segments.isEmpty(), "the transfer to end");
        assertEquals(Segment.FAIL, progress.segments.get(0));
    }

    @Test
    public void noiseLevelReachesTheMicAsCommandFrames() throws Exception {
        manager.setNoiseLevel(NoiseLevel.HIGHT, 0);
        // Key 15 opens the suppression, key 34 carries the level.
        assertEquals(Integer.valueOf(1), rig.mic.awaitCommand(15, 3000));
        assertEquals(Integer.valueOf(NoiseLevel.HIGHT.getValue()), rig.mic.awaitCommand(34, 3000));
    }

    @Test
    public void startRightAfterAStopKeepsTheStreamOn() {
        AtomicLong received = new AtomicLong();
        manager.setBufferListener(new BufferListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onData(byte[] data, long len, long timestamp) {
                received.addAndGet(len);
            }
        }, 0);
        manager.startRecord(BitrateMode.HIGH_BITRATE, 0);
        rig.await(() -> received.get() > 0, "the first audio");
        manager.stopRecord(BitrateMode.HIGH_BITRATE, 0);
        // The start comes right after the stop and must survive the stop's delayed hand-over, so
        // streaming is still on after the settle.
        manager.startRecord(BitrateMode.HIGH_BITRATE, 0);
        // Past the stop's 300 ms hand-over to the report reader.
        MicRig.settle(500);

        assertTrue(manager.isStreaming(0));
        long before = received.get();
        // Another 48000 bytes shows that fresh audio arrived after the restart, not just the
        // streaming flag.
        rig.await(() -> received.get() > before + 48000, "audio after the restart");
        manager.stopRecord(BitrateMode.HIGH_BITRATE, 0);
        rig.await(() -> !rig.mic.isStreaming(), "the stream to stop");
    }

    @Test
    public void streamFromTheMicCarriesItsTone() throws Exception {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // The rate is pinned to 48 kHz so the frame count below converts to seconds by dividing by
        // 48000.
        manager.setSampleRate(SampleRate.SAMPLE_RATE_48K, 0);
        manager.setBufferListener(new BufferListener() {
            @Override
            public void onStart() {
            }

            @Override
            public synchronized void onData(byte[] data, long len, long timestamp) {
                pcm.write(data, 0, (int) len);
            }
        }, 0);
        manager.startRecord(BitrateMode.HIGH_BITRATE, 0);
        // 48000 * 4 / 2 is 96000 bytes, which is half a second of 4-byte frames at 48 kHz.
        rig.await(() -> pcm.size() >= 48000 * 4 / 2, "half a second of audio");
        manager.stopRecord(BitrateMode.HIGH_BITRATE, 0);
        rig.await(() -> !rig.mic.isStreaming(), "the stream to stop");

        byte[] audio = pcm.toByteArray();
        int frames = audio.length / 4;
        int crossings = 0;
        long energy = 0;
        short previous = 0;
        for (int i = 0; i < frames; i++) {
            // Each frame is 4 bytes with the left channel first, little-endian. The low byte is
            // masked, while the high byte's sign carries through the shift.
            short left = (short) ((audio[4 * i] & 0xFF) | (audio[4 * i + 1] << 8));
            // A crossing is counted each time the sign flips between consecutive left samples.
            if (i > 0 && (previous < 0) != (left < 0)) {
                crossings++;
            }
            energy += (long) left * left;
            previous = left;
        }
        // A tone crosses zero twice per cycle, so 1000 crossings over 24000 frames (0.5 s) gives
        // 1000 / 2 / 0.5 = 1000 Hz, allowed within 50 Hz.
        double hz = crossings / 2.0 / (frames / 48000.0);
        assertEquals(1000, hz, 50);
        // An RMS above 5000 shows a strong tone rather than near silence; a sine peaking at 12000
        // has an RMS near 8485.
        assertTrue(Math.sqrt(energy / (double) frames) > 5000);
        // After the stop, the manager and the mic must not both still report streaming.
        assertFalse(manager.isStreaming(0) && rig.mic.isStreaming());
    }
}
