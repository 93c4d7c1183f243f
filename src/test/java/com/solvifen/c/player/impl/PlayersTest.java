/*
 * Plays one-second recordings made by the WAV, AAC and MP3 sinks through the matching player and
 * checks what reaches the output and what the listener hears. Robolectric's AudioTrack shadow
 * hands every written buffer to the tap, which appends it to played, so the WAV and AAC tests can
 * inspect the raw PCM. The MP3 test advances the main looper clock instead. Each test records
 * through record, builds a player on the returned path, then waits on the finish latch the
 * listener shares.
 */
package com.solvifen.c.player.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.solvifen.audiosink.AacSink;
import com.solvifen.audiosink.AudioSink;
import com.solvifen.audiosink.Mp3Sink;
import com.solvifen.audiosink.WavSink;
import com.solvifen.audiotest.AudioFakes;
import com.solvifen.c.player.Playback;
import com.solvifen.media.storage.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ActAudioPlayer's players: a recording made by a sink is played to AudioTrack (WAV, AAC) or
 * MediaPlayer (MP3) with progress and end reported to the PlayerListener.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /**
     * Collects every byte written to any shadowed AudioTrack during a test; the tap is added in
     * setUp and removed in tearDown so it does not outlive the test.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener tap =
            (track, data, format) -> played.write(data, 0, data.length);
    /**
     * A thread-safe list and a one-shot latch let the test thread read positions and wait for the
     * end while the player reports them.
     */
    private final List<Long> progress = new CopyOnWriteArrayList<>();
    private final CountDownLatch finished = new CountDownLatch(1);
    private final PlayerListener listener = new PlayerListener() {
        @Override
        public void onProgress(long position) {
            progress.add(position);
        }

        @Override
        public void onFinish() {
            finished.countDown();
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before any test runs record, since every test makes its file through a sink
        // first.
        AudioFakes.saneAudioTrack();
        AudioFakes.installAacCodec();
        ShadowAudioTrack.addAudioDataListener(tap);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(tap);
    }

    /** One second of tone through the sink, as a recording leaves it. */
    private String record(AudioSink sink) throws Exception {
        sink.prepare(app, 2, 48000);
        // 47 blocks of 4096 bytes, at frames 0, 1024 … 47104, give 192512 bytes: 1024 four-byte
        // stereo frames per block, a little over the 48000 frames of one second.
        for (int frame = 0; frame < 48000; frame += 1024) {
            sink.write(AudioFakes.tone(frame, 4096));
        }
        sink.stop();
        // The 1000 ms registered here is the duration each test then expects from getDuration.
        AudioFakes.registerPlayable(app, sink.getFilePath(), 1000);
        return sink.getFilePath();
    }

    private void playToEnd(Playback player) throws InterruptedException {
        player.setListener(listener);
        player.start();
        // Waits at most 10 s; release runs only after the end was reported, since a failed
        // assertion throws before it.
        assertTrue("end reported", finished.await(10, TimeUnit.SECONDS));
        player.release();
    }

    @Test
    public void wavPlaysSamplesAfterHeaderToAudioTrack() throws Exception {
        PcmPlayer player = new PcmPlayer(record(new WavSink()));
        assertEquals(1000, player.getDuration());

        playToEnd(player);

        byte[] pcm = played.toByteArray();
        // 192000 bytes is one second of 48000 frames at 4 bytes; up to 8192 bytes, two writer
        // blocks, may be missing.
        assertTrue("most of the second reached AudioTrack: " + pcm.length, pcm.length >= 192000 - 8192);
        assertArrayEquals("playback starts with the first samples, not the header",
                AudioFakes.tone(0, 64), Arrays.copyOf(pcm, 64));
        assertTrue(progress.contains(512L));
    }

    @Test
    public void aacDecodesFramesToAudioTrack() throws Exception {
        String path = record(new AacSink(StoragePaths.audioDir + "take.aac"));
        AudioFakes.registerAacTrack(path, 1000);
        AacPlayer player = new AacPlayer(path, 0);
        assertEquals(1000, player.getDuration());

        playToEnd(player);

        // 47 frames of 1024 stereo samples were encoded; all but the last writer block are played.
        assertTrue("decoded audio reached AudioTrack: " + played.size(), played.size() >= 47 * 4096 - 8192);
        assertEquals(AudioFakes.sample(AudioFakes.tone(0, 4), 0), AudioFakes.sample(played.toByteArray(), 0));
        assertTrue(progress.size() >= 1);
    }

    @Test
    public void mp3PlaysThroughMediaPlayerWithProgress() throws Exception {
        Mp3Player player = new Mp3Player(record(new Mp3Sink()));
        assertEquals(1000, player.getDuration());
        player.setListener(listener);

        player.start();
        // Looper time moves 500 ms, then 600 ms after a real 100 ms pause, 1100 ms in all, past
        // the 1000 ms duration, so the end is reached and a progress report can land in the window
        // checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // Only a short wait: by now the end should already have been reported.
        assertTrue(finished.await(1, TimeUnit.SECONDS));
        assertTrue("progress while playing: " + progress, progress.stream().anyMatch(p -> p >= 500 && p <= 1000));
        player.release();
    }
}
