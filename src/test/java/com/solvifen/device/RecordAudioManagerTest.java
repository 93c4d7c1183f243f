/*
 * Records from a tone-producing AudioRecord shadow through RecordAudioManager once per audio
 * format, then checks the closed file: its name, its length against the PCM byte count from
 * onFileClosed, and its codec frame count. Each take is then imported and its stored duration
 * compared. Probe exposes when stopRecording has returned and how many bytes were closed. Imported
 * rows are deleted in tearDown, since the repository's database lives for the whole run.
 */
package com.solvifen.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.MediaStore;

import com.solvifen.AppConstants.AudioFormat;
import com.solvifen.audiotest.AudioFakes;
import com.solvifen.audiotest.FakeMediaStore;
import com.solvifen.audiotest.ToneAudioRecordShadow;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.media.util.VideoSettings;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.peldetia.views.AudioCountDown;
import com.solvifen.peldetia.views.SoundDanceView;
import com.solvifen.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Phone-mic recording as the record screen drives it: RecordAudioManager.start, finish after a
 * while, the file of the chosen format closed, then imported into the recordings database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToneAudioRecordShadow.class)
public class RecordAudioManagerTest {

    private Activity activity;

    /** The record screen's manager; the probe only tells when its stop has finished. */
    private static class Probe extends RecordAudioManager {
        /**
         * Counted down after super.stopRecording returns, so awaiting it waits for the whole stop.
         */
        final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * Byte count from onFileClosed, read by the test thread only after the stop latch.
         */
        long closedBytes;

        @Override
        public void onFileClosed(String fileName, long byteSize) {
            closedBytes = byteSize;
        }

        @Override
        public void stopRecording() {
            super.stopRecording();
            stopped.countDown();
        }
    }

    private final List<Long> importedIds = new ArrayList<>();

    @After
    public void tearDown() {
        AudioFakes.releaseRecorders();
        // The repository keeps one database for the whole test run: leave no rows behind.
        for (Long id : importedIds) {
            RecordingRepository.getInstance().deleteRecording(id);
        }
    }

    @Before
    public void setUp() {
        // A started, resumed Activity for init and for the views it is given.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        AudioFakes.saneAudioTrack();
        AudioFakes.installAacCodec();
    }

    private Probe record(AudioFormat format, long millis) throws Exception {
        // The format is chosen through the preference before the manager is made, as the record
        // screen's setting would choose it.
        PrefsUtil.putInt("key_audio_format", format.getCode());
        Probe manager = new Probe();
        manager.init(activity, new RecordStateListener() {
            @Override
            public void onStarted(boolean check) {
            }

            @Override
            public void onPaused(boolean fromCamera) {
            }

            @Override
            public void onStopped(boolean isEnabled) {
            }
        }, new AudioCountDown(activity, null), new SoundDanceView(activity), new SoundDanceView(activity));
        // start must accept 48000 with both null arguments; the take then runs for millis of real
        // time.
        assertTrue(manager.start(48000, null, null));
        Thread.sleep(millis);
        manager.finish(false);
        assertTrue("recording ended", manager.stopped.await(5, TimeUnit.SECONDS));
        return manager;
    }

    private FileBean importRecording(String path, long durationMs) throws InterruptedException {
        // The duration passed in becomes what the import reads for the file, so the stored
        // duration can be compared with it.
        AudioFakes.registerPlayable(activity, path, (int) durationMs);
        List<FileBean> imported = new CopyOnWriteArrayList<>();
        RecordingRepository.getInstance().importFile(path, VideoSettings.getFrameRatio(),
                true, false, false, false, false, imported::add);
        // Polls up to 500 times, about 5 s, idling the main looper so the import callback is
        // delivered; get(0) throws if it never came.
        for (int i = 0; i < 500 && imported.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return imported.get(0);
    }

    @Test
    public void phoneMicRecordingGivesWavAacAndMp3OfTheRecordedLengthInTheLibrary() throws Exception {
        for (AudioFormat format : AudioFormat.values()) {
            long start = System.currentTimeMillis();
            Probe manager = record(format, 1500);
            long wallMs = System.currentTimeMillis() - start;
            File file = new File(manager.getOutputPath());
            // PCM length in ms from the bytes closed; it must exceed 500 ms of the 1500 ms take
            // and cannot exceed the measured wall time.
            long pcmMs = manager.closedBytes * 1000 / AudioFakes.BYTES_PER_SECOND;

            // Named by the time of the take, in the audio directory, with the format's extension.
            String extension = format == AudioFormat.TYPE_WAV ? ".wav" : format == AudioFormat.TYPE_MP3 ? ".mp3" : ".aac";
            assertEquals(StoragePaths.audioDir, file.getParent() + File.separator);
            assertTrue(file.getName(), file.getName().matches("\\d{13}\\" + extension));
            assertTrue(format + " recorded " + pcmMs + " ms in " + wallMs + " ms", pcmMs > 500 && pcmMs <= wallMs);

            long fileMs;
            if (format == AudioFormat.TYPE_WAV) {
                assertEquals(manager.closedBytes, AudioFakes.wavDataSize(file));
                // A WAV is a 44-byte header plus exactly the PCM bytes closed.
                assertEquals(44 + manager.closedBytes, file.length());
                fileMs = pcmMs;
            } else if (format == AudioFormat.TYPE_MP3) {
                // MP3 frames hold 1152 samples and AAC frames 1024, at 48000 Hz: 60 MP3 frames
                // give 60 × 1152 × 1000 / 48000 = 1440 ms, 70 AAC frames give 1493 ms.
                fileMs = AudioFakes.countMp3Frames(file) * 1152L * 1000 / 48000;
            } else {
                fileMs = AudioFakes.countAdtsFrames(file) * 1024L * 1000 / 48000;
            }
            // Up to three frames of codec framing (an MP3 starts with an Info frame and encoder delay).
            assertTrue(format + ": file holds " + fileMs + " ms of " + pcmMs, Math.abs(fileMs - pcmMs) <= 80);

            FileBean bean = importRecording(file.getPath(), fileMs);
            // The id is kept before the asserts, so tearDown removes the row even if one of them
            // fails.
            importedIds.add(bean.getId());
            assertEquals(file.getPath(), bean.getFilePath());
            assertEquals(fileMs, RecordingRepository.getInstance().findById(bean.getId()).getDuration());
        }
    }
}
