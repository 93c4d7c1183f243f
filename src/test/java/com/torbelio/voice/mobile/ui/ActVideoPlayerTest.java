/*
 * Drives the video player screen under Robolectric, using recordings saved to the shared
 * repository, and checks three behaviours. First, playback keeps running through a landscape
 * change handled in the same activity and the clip is saved byte for byte into a stub MediaStore.
 * Second, subtitle edits rewrite the SRT file and delete the cached composed MP4. Third, speech
 * extraction rebuilds the audio cache only once no headset stem exists. recording() encodes a real
 * 3 s clip with the machine's ffmpeg and writes one cue, and composedMp4() plants a cache file
 * whose deletion is then checked. run() advances real and looper time together, so worker threads
 * and posted UI work both progress.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvifen.audiotest.AudioFakes;
import com.solvifen.audiotest.FakeMediaStore;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.peldetia.bean.FileBean;
import com.torbelio.mike.R;
import com.torbelio.subtitle.SrtUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The video player: plays, turns to landscape in place, saves to the gallery, edits subtitles and extracts speech. */
@RunWith(RobolectricTestRunner.class)
public class ActVideoPlayerTest {
    /**
     * The file that Gallery.openFile writes to. It is static because Robolectric instantiates the
     * provider itself, so the test hands it the path through this field before registering the
     * provider.
     */
    static File gallery;

    /** The system MediaStore: one inserted video, written to a file. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Every insert returns the same row URI, the collection URI plus "1", so later openFile
         * and update calls all refer to that one entry.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, "1");
        }

        /**
         * Whatever URI is asked for, the stream opens the gallery temp file in the caller's mode,
         * so bytes written for the new gallery entry land there for the final comparison.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(gallery, ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Reports one row changed for any update, whatever its values or selection.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Each 50 ms slice sleeps the test thread so background threads make real progress, then idles
     * the main looper by the same simulated time so posted and delayed UI work runs. ms is divided
     * by 50 with integer division, so run(300) is six slices and any value below 50 does nothing.
     */
    private static void run(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void playsRotatesAndSavesToTheGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Created before the provider is registered, because openFile reads this static field.
        gallery = File.createTempFile("gallery", ".mp4");
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        File video = new File(StoragePaths.videoDir + "clip.mp4");
        video.getParentFile().mkdirs();
        // 3000 bytes counting 0, 1, 2 and on; the (byte) cast wraps past 127, so the pattern
        // repeats every 256 bytes and a truncated or shifted copy fails assertArrayEquals.
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(video.toPath(), bytes);
        // Registers the path as playable for 3000 ms, matching the bean's duration below.
        AudioFakes.registerPlayable(app, video.getPath(), 3000);
        FileBean bean = new FileBean();
        bean.setFilePath(video.getPath());
        bean.setName("clip");
        bean.setVideoFlag(true);
        bean.setOrientation(0);
        bean.setDuration(3000);
        // The repository assigns the id, and it is written back so the bean sent in the intent
        // matches the stored row.
        bean.setId(RecordingRepository.getInstance().save(bean));

        // The bean travels as the key_obj extra, the same key the list's row taps put in the
        // player intent.
        ActivityController<ActVideoPlayer> controller = Robolectric.buildActivity(ActVideoPlayer.class,
                new Intent(app, ActVideoPlayer.class).putExtra("key_obj", bean)).setup();
        ActVideoPlayer player = controller.get();
        run(300);
        VideoView view = player.findViewById(R.id.videoView);
        assertTrue(view.isPlaying());

        // Copies the current configuration and changes only the orientation, so the change differs
        // in that one field.
        Configuration land = new Configuration(player.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        run(300);
        // A new VideoView but the same activity instance: the player rebuilds its layout in place
        // instead of being recreated.
        assertTrue(player.findViewById(R.id.videoView) != view);
        assertEquals(player, controller.get());

        player.findViewById(R.id.fl_save).performClick();
        // Polls up to 100 times, each run(50) being one slice, until the gallery file reaches the
        // source size, then compares every byte.
        for (int i = 0; i < 100 && gallery.length() < bytes.length; i++) run(50);
        assertArrayEquals(bytes, Files.readAllBytes(gallery.toPath()));
    }

    /** A video recording in the database, made with the machine's ffmpeg (a silent sound track), with one 3 s cue. */
    private static FileBean recording(String name) throws Exception {
        // Named after the recording, so each test gets its own clip in the video folder.
        File video = new File(StoragePaths.videoDir + name + ".mp4");
        video.getParentFile().mkdirs();
        // Encodes 3 s of black 320x180 video at 15 fps with an endless silent 48 kHz stereo track
        // as AAC. -shortest cuts the output at the video's 3 s, -y overwrites a clip from an
        // earlier run, and -nostdin keeps ffmpeg from reading the console.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "color=black:size=320x180:rate=15:duration=3", "-f", "lavfi", "-i", "anullsrc=r=48000:cl=stereo",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest",
                video.getPath()).inheritIO().start();
        // A non-zero exit fails the test here, before any screen opens.
        assertEquals(0, ffmpeg.waitFor());
        AudioFakes.registerPlayable(RuntimeEnvironment.getApplication(), video.getPath(), 3000);
        FileBean bean = new FileBean();
        bean.setFilePath(video.getPath());
        bean.setName(name);
        bean.setVideoFlag(true);
        bean.setOrientation(0);
        bean.setDuration(3000);
        bean.setId(RecordingRepository.getInstance().save(bean));
        // The subtitle path is derived from the saved bean, and its folder may not exist yet.
        new File(bean.getSubtitlePath()).getParentFile().mkdirs();
        // One SRT cue from 0 to 3 s reading hello, spanning the whole clip so it is on screen
        // whenever the player is checked.
        Files.write(new File(bean.getSubtitlePath()).toPath(), "1\n00:00:00,000 --> 00:00:03,000\nhello\n\n".getBytes(StandardCharsets.UTF_8));
        return bean;
    }

    /** The composed MP4 an earlier share with subtitles left in the video cache. */
    private static File composedMp4(FileBean bean) throws Exception {
        // The cache path comes from the bean; 1000 zero bytes suffice because the tests only check
        // whether the file still exists.
        File mp4 = new File(bean.getMp4CachePath());
        mp4.getParentFile().mkdirs();
        Files.write(mp4.toPath(), new byte[1000]);
        return mp4;
    }

    @Test
    public void subtitleEditAndStyleChangeKeepTheRecordingAndDropTheCachedMp4() throws Exception {
        // The fake MediaStore is registered before the recording is saved and the player opens.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        FileBean bean = recording("talk");
        File video = new File(bean.getFilePath());
        // Size before any subtitle work; the later checks require both the edit and the style
        // change to leave the recording untouched.
        long size = video.length();
        File mp4 = composedMp4(bean);
        // Opens the player through a tap on the list row, so it gets the same intent the app
        // builds.
        ActVideoPlayer player = Robolectric.buildActivity(ActVideoPlayer.class, ActWorksTest.openFromList(video.getPath())).setup().get();
        run(300);
        // The mirror shows the single cue, which covers the start of the clip.
        assertEquals("hello", ((TextView) player.findViewById(R.id.subtitle_mirror_text)).getText().toString());

        player.findViewById(R.id.subtitle_mirror_edit).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.edit_subtitle)).setText("hello there");
        // Only setText ran in the editor, with no save tap, so the SRT file is rewritten as the
        // text changes.
        assertEquals("hello there", SrtUtils.readSrt(bean.getSubtitlePath()).get(0).text);
        assertEquals(size, video.length());
        // The composed MP4 holds the old subtitles, and the test requires it gone after the edit.
        assertFalse(mp4.exists());

        // Replants the cache file so the second check proves that the style change deletes it too.
        composedMp4(bean);
        editor.findViewById(R.id.change_subtitle_style).performClick();
        // Confirms in the style dialog opened from the subtitle editor.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        run(100);
        assertEquals(size, video.length());
        assertFalse(mp4.exists());
    }

    /** Speech to subtitles takes the sound track into the audio cache, kept as is while the headset stem is there. */
    @Test
    public void subtitleExtractionRebuildsTheAudioCacheUnlessTheHeadsetStemIsThere() throws Exception {
        FileBean bean = recording("walk");
        // Marker content for the audio cache; it survives only while the cache is not rebuilt.
        byte[] stale = "stale".getBytes(StandardCharsets.UTF_8);
        File audio = new File(bean.getAudioPath());
        File headset = new File(bean.getHeadsetAudioPath());
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), stale);
        // The stem's presence is what the first extraction is checked against; its content is 16
        // zero bytes.
        Files.write(headset.toPath(), new byte[16]);
        AudioFakes.registerPlayable(RuntimeEnvironment.getApplication(), audio.getPath(), 3000);
        // Google is out of reach: the player offers the two Ali languages.
        System.setProperty("app.reachability.url", "http://127.0.0.1:9/");
        // The property is cleared in finally, so later tests get the default reachability URL even
        // when an assertion fails.
        try {
            ActVideoPlayer player = Robolectric.buildActivity(ActVideoPlayer.class, ActWorksTest.openFromList(bean.getFilePath())).setup().get();
            // The extracted speech WAV is named after the recording, walk.wav, in the WAV cache
            // folder.
            File wav = new File(StoragePaths.audioCacheWavDir + "walk.wav");
            extractSpeech(player);
            // Up to 200 slices of 50 ms, about 10 s, for the WAV to appear.
            for (int i = 0; i < 200 && !wav.exists(); i++) run(50);
            assertTrue(wav.exists());
            // With the headset stem present, the audio cache still holds the five-byte marker.
            assertArrayEquals(stale, Files.readAllBytes(audio.toPath()));

            // Without the stem, the next extraction has to rebuild the audio cache from the video.
            headset.delete();
            extractSpeech(player);
            // Polls until the audio file differs from the marker; more than 1000 bytes then shows
            // real audio was written, not the five-byte marker.
            for (int i = 0; i < 200 && Arrays.equals(stale, Files.readAllBytes(audio.toPath())); i++) run(50);
            assertTrue(audio.length() > 1000);
        } finally {
            System.clearProperty("app.reachability.url");
        }
    }

    /**
     * Taps get_t, then polls up to about 10 s until the latest dialog carries the selection list,
     * re-reading it each round because a dialog without the list may be on top first. It then
     * picks the entry at position 1.
     */
    private static void extractSpeech(ActVideoPlayer player) throws InterruptedException {
        Thread.sleep(850); // taps within 800 ms of the last one are dropped
        player.findViewById(R.id.get_t).performClick();
        for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog().findViewById(R.id.lv_select_items) == null); i++) run(50);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_select_items)).performItemClick(null, 1, 1);
    }
}
