/*
 * Builds a saved duet recording with two one-second AAC stems, opens the mix editor on it, sets
 * the phone level to 25 and the mike level to 0, and saves. It waits for the editor to finish,
 * then checks the result code, the levels stored in RecordingRepository and the first encoded
 * samples of the rewritten file. AudioFakes supplies the audio track, the AAC codec and the tone.
 * stem registers each written track's duration so it can be read back as a 1000 ms track.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.solvifen.audiosink.AacSink;
import com.solvifen.audiotest.AudioFakes;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.peldetia.bean.FileBean;
import com.torbelio.mike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The mix editor's save remixes the stems at the chosen levels into the recording. */
@RunWith(RobolectricTestRunner.class)
public class ActEditTest {

    /**
     * Writes one second of stereo 48 kHz tone in 1024-frame blocks, passing each block's start
     * frame: 47 blocks, from frame 0 to 47104. It then registers the file as a 1000 ms AAC track.
     */
    private static void stem(Application app, String path) throws Exception {
        AacSink sink = new AacSink(path);
        sink.prepare(app, 2, 48000);
        for (int frame = 0; frame < 48000; frame += 1024) {
            sink.write(AudioFakes.tone(frame, 4096));
        }
        sink.stop();
        AudioFakes.registerAacTrack(path, 1000);
    }

    /**
     * setProgress alone does not call onStopTrackingTouch, which a real drag ends with, so the
     * callback is called directly to make the editor act as after a drag.
     */
    private static void level(ActEdit edit, int id, int value) {
        SeekBar bar = edit.findViewById(id);
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void saveWritesTheStemsMixedAtTheNewLevels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioFakes.saneAudioTrack();
        AudioFakes.installAacCodec();
        FileBean bean = new FileBean();
        bean.setFilePath(StoragePaths.audioDir + "duet.aac");
        bean.setName("duet");
        bean.setPhoneOpen(true);
        bean.setMikeOpen(true);
        bean.setPhonePer(50);
        bean.setMikePer(50);
        bean.setDuration(1000);
        // Saving gives the bean its repository id, which findById needs after the editor's save.
        bean.setId(RecordingRepository.getInstance().save(bean));
        new File(StoragePaths.audioCacheDir).mkdirs();
        stem(app, bean.getPhoneAudioPath());
        stem(app, bean.getMikeAudioPath());
        // A 256-byte zero placeholder stands in the recording's place until the save overwrites
        // it.
        Files.write(new File(bean.getFilePath()).toPath(), new byte[256]);

        ActEdit edit = Robolectric.buildActivity(ActEdit.class,
                new Intent(app, ActEdit.class).putExtra(ActEdit.EXTRA_FILE, bean)).setup().get();
        level(edit, R.id.sb_phone, 25);
        level(edit, R.id.sb_mike, 0);
        edit.findViewById(R.id.fl_save).performClick();
        // Polls up to 500 times, sleeping 20 ms and advancing the main looper 100 ms each time.
        // The sleep lets other threads progress, while idleFor runs the tasks posted to the main
        // thread.
        for (int i = 0; i < 500 && !edit.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(edit.isFinishing());
        assertEquals(ActEdit.RESULT_EDITED, shadowOf(edit).getResultCode());
        FileBean saved = RecordingRepository.getInstance().findById(bean.getId());
        assertEquals(25, saved.getPhonePer());
        assertEquals(0, saved.getMikePer());

        // The test codec keeps one stereo frame in 8, so the first ADTS frame's payload holds the
        // mix at frames 0, 8, 16...: half the phone tone, nothing of the mike's.
        byte[] aac = Files.readAllBytes(new File(bean.getFilePath()).toPath());
        int pos = 0;
        // Reads the 13-bit ADTS frame length from header bytes 3 to 5; a length of 7 is a bare
        // header with no payload, and is skipped.
        while (((aac[pos + 3] & 0x03) << 11 | (aac[pos + 4] & 0xff) << 3 | (aac[pos + 5] & 0xe0) >> 5) == 7) {
            pos += 7; // frames the encoder emitted before its first output
        }
        // The first non-empty frame must start with the 0xFF sync byte.
        assertEquals(0xff, aac[pos] & 0xff);
        for (int k = 1; k < 6; k++) {
            // Payload frame k sits 4k bytes past the 7-byte header and holds input frame 8k. The
            // expected value is the tone's first sample at that frame times 0.5, within 1; for k =
            // 1 that is the tone at frame 8.
            int expected = Math.round(AudioFakes.sample(AudioFakes.tone(8L * k, 4), 0) * 0.5f);
            assertEquals(expected, AudioFakes.sample(aac, pos + 7 + 4 * k), 1);
        }
    }
}
