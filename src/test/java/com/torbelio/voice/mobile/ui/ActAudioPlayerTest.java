/*
 * Exercises the audio player as the works list opens it. The recording helper builds a 4 s stereo
 * WAV at 48 kHz, saves it to the repository, registers it as playable and writes a two-cue .srt
 * beside it. The run helper advances real time and the main looper together so playback callbacks
 * fire. The tests cover cue display after a seek, a rename refused for a duplicate name, a rename
 * that succeeds and a delete that finishes the player with RESULT_OK.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvifen.audiosink.WavSink;
import com.solvifen.audiotest.AudioFakes;
import com.solvifen.audiotest.FakeMediaStore;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.peldetia.bean.FileBean;
import com.torbelio.mike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The audio player as the works list starts it: play, seek, subtitle cue, rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class ActAudioPlayerTest {

    /** A 4 s WAV recording in the database, with an .srt of two 2 s cues. */
    private static FileBean recording(String name) throws Exception {
        AudioFakes.saneAudioTrack();
        WavSink sink = new WavSink();
        sink.prepare(RuntimeEnvironment.getApplication(), 2, 48000);
        // The loop covers 4 × 48000 = 192000 frames in steps of 1024, so it makes 188 writes; the
        // last one starts at frame 191488.
        for (int frame = 0; frame < 4 * 48000; frame += 1024) {
            sink.write(AudioFakes.tone(frame, 4096));
        }
        sink.stop();
        // The sink's output is renamed to name.wav in the same folder, so the helper's name
        // becomes both the file name and the duplicate that the rename test triggers.
        File file = new File(new File(sink.getFilePath()).getParent(), name + ".wav");
        new File(sink.getFilePath()).renameTo(file);
        FileBean bean = new FileBean();
        bean.setFilePath(file.getPath());
        bean.setName(name);
        // The stored 4000 ms matches the frames written and the end of the second cue.
        bean.setDuration(4000);
        bean.setId(RecordingRepository.getInstance().save(bean));
        AudioFakes.registerPlayable(RuntimeEnvironment.getApplication(), file.getPath(), 4000);
        // The subtitle folder may not exist yet, so it is created before the .srt is written.
        new File(bean.getSubtitlePath()).getParentFile().mkdirs();
        Files.write(new File(bean.getSubtitlePath()).toPath(), ("1\n00:00:00,000 --> 00:00:02,000\nfirst\n\n"
                + "2\n00:00:02,000 --> 00:00:04,000\nsecond\n\n").getBytes(StandardCharsets.UTF_8));
        return bean;
    }

    private static ActAudioPlayer open(FileBean bean) throws InterruptedException {
        return Robolectric.buildActivity(ActAudioPlayer.class, ActWorksTest.openFromList(bean.getFilePath())).setup().get();
    }

    private static void run(int ms) throws InterruptedException {
        // Each 50 ms step sleeps in real time and advances the main looper by the same amount.
        // Whole steps only: run(400) makes 8 steps, and any remainder under 50 ms is dropped.
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_content)).getText().toString();
    }

    @Test
    public void playsSeeksAndShowsTheCurrentCue() throws Exception {
        ActAudioPlayer player = open(recording("song"));
        run(400);
        TextView cue = player.findViewById(R.id.sub_text);
        // After 400 ms the position lies inside the 0–2 s cue, so "first" shows.
        assertEquals("first", cue.getText().toString());

        SeekBar bar = player.findViewById(R.id.sb_play);
        // A programmatic setProgress does not fire onStopTrackingTouch, so that listener method is
        // called directly to apply the seek. The test expects 750 to land past the 2 s cue
        // boundary.
        bar.setProgress(750);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        run(300);
        assertEquals("second", cue.getText().toString());
        assertTrue(((TextView) player.findViewById(R.id.tv_current_progress)).getText().toString().startsWith("00:00:0"));
        // Playback continues after the seek, so progress can only have grown from 750.
        assertTrue(bar.getProgress() >= 750);
    }

    @Test
    public void renameRefusesADuplicateAndDeleteRemovesTheRecording() throws Exception {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // A second recording named "other" exists so renaming "song" to "other" collides.
        recording("other");
        FileBean bean = recording("song");
        ActAudioPlayer player = open(bean);

        player.findViewById(R.id.fl_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_message)).setText("other");
        dialog.findViewById(R.id.confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A refused rename shows the duplicate-name toast and leaves the stored name unchanged.
        // The same dialog is still used for the next attempt.
        assertEquals(player.getString(R.string.str_file_rename_repeat), toast());
        assertEquals("song", RecordingRepository.getInstance().findById(bean.getId()).getName());

        File old = new File(bean.getFilePath());
        // The new path is registered as playable before the rename so the player can reopen the
        // renamed file.
        AudioFakes.registerPlayable(player, new File(old.getParent(), "chorus.wav").getPath(), 4000);
        ((EditText) dialog.findViewById(R.id.et_message)).setText("chorus");
        dialog.findViewById(R.id.confirm_btn).performClick();
        FileBean renamed = RecordingRepository.getInstance().findById(bean.getId());
        assertEquals("chorus", renamed.getName());
        assertTrue(new File(renamed.getFilePath()).exists());
        // The old file is checked only after run(500), so its removal may happen after the click
        // returns.
        run(500);
        assertFalse(old.exists());

        player.findViewById(R.id.fl_delete).performClick();
        // The delete confirmation is a new dialog, so its confirm button is read from the latest
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(RecordingRepository.getInstance().findById(bean.getId()));
        // After the delete the player finishes itself and returns RESULT_OK to its caller.
        assertTrue(player.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(player).getResultCode());
    }
}
