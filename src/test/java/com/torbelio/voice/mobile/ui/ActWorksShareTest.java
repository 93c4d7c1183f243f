/*
 * Shares recordings from the recordings list under Robolectric and checks what is handed on. With
 * subtitles, the shared MP4 carries the cue burned into its frames, which is measured with ffmpeg
 * against the source. Without subtitles, the chooser wraps a send intent typed by the file's
 * extension. Each test empties the repository first. shareFromTheList then resets FileProvider's
 * root cache, waits for a row and taps its first swipe-menu item, and bottomThird decodes one grey
 * frame per video to count changed pixels.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.solvifen.audiotest.AudioFakes;
import com.solvifen.audiotest.FakeMediaStore;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.peldetia.bean.FileBean;
import com.torbelio.mike.R;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** Sharing from the recordings list. */
@RunWith(RobolectricTestRunner.class)
public class ActWorksShareTest {

    @Test
    public void shareWithSubtitlesExportsTheMp4AndSharesIt() throws Exception {
        clearRecordings();
        File video = new File(StoragePaths.videoDir + "trip.mp4");
        video.getParentFile().mkdirs();
        // Two seconds of black video with no sound track; the uniform black makes any burned-in
        // text measurable.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "color=black:size=320x180:rate=15:duration=2", "-c:v", "libx264", "-preset", "ultrafast",
                "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        AudioFakes.registerPlayable(RuntimeEnvironment.getApplication(), video.getPath(), 2000);
        // Supplies bitrate and rotation for this path to the shadowed retriever, which otherwise
        // has no metadata for the file.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "300000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        FileBean bean = new FileBean();
        bean.setFilePath(video.getPath());
        bean.setName("trip");
        bean.setVideoFlag(true);
        bean.setDuration(2000);
        bean.setId(RecordingRepository.getInstance().save(bean));
        new File(bean.getSubtitlePath()).getParentFile().mkdirs();
        // A cue from 0.1 s to 1.9 s, so it is on screen in the frame at 1 s that bottomThird
        // samples.
        Files.write(new File(bean.getSubtitlePath()).toPath(),
                "1\n00:00:00,100 --> 00:00:01,900\nHELLO\n\n".getBytes(StandardCharsets.UTF_8));

        ActWorks works = shareFromTheList();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.lv_select_items);
        // The entry at position 1 of the share dialog's choices, taken here as sharing with
        // subtitles.
        choices.performItemClick(null, 1, 1);

        Intent shared = null;
        // Up to 1200 rounds of 50 ms, about 60 s, for the export to finish and the chooser to
        // start; each round idles the main looper so the posted start can run.
        for (int i = 0; i < 1200 && shared == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shared = shadowOf(works).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
        // The subtitle is burned in: the bottom third of the frame at 1 s is no longer the source's black.
        byte[] source = bottomThird(video);
        byte[] exported = bottomThird(new File(bean.getMp4Path()));
        int changed = 0;
        for (int i = 0; i < source.length; i++) {
            // A pixel counts as changed when its grey level moves by more than 40 of 255, which
            // tolerates encoder noise around black; for example, source 16 and exported 60 differ
            // by 44 and count.
            if (Math.abs((exported[i] & 0xFF) - (source[i] & 0xFF)) > 40) changed++;
        }
        // More than 50 of the 19200 bottom-third pixels must have changed.
        assertTrue("pixels changed: " + changed, changed > 50);
    }

    /** A recording without subtitles is shared at once, typed by its name's extension whatever else the name holds. */
    @Test
    public void aNameWithASpaceAndAnApostropheIsSharedAsItsType() throws Exception {
        clearRecordings();
        // The name holds a space and an apostrophe and ends in .wav.
        ActWorksTest.saveRecording(StoragePaths.audioDir + "Mike's show.wav", false);
        Intent shared = shadowOf(shareFromTheList()).getNextStartedActivity();
        // The chooser's EXTRA_INTENT is the actual send intent, and its MIME type has to follow
        // the .wav extension.
        assertEquals("audio/x-wav", ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    private static void clearRecordings() {
        // The fake MediaStore is registered before the repository is queried.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // Rows left by earlier tests in the process-wide repository are deleted so the list shows
        // only this test's recording.
        for (FileBean old : RecordingRepository.getInstance().queryAll()) {
            RecordingRepository.getInstance().deleteRecording(old.getId());
        }
    }

    /** The list, once it shows the recording, and a tap on its row's share item. */
    private static ActWorks shareFromTheList() throws Exception {
        // FileProvider keeps the storage roots it first read for the process; each test here has its own storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // A fresh list screen, built after the root cache is cleared.
        ActWorks works = Robolectric.buildActivity(ActWorks.class).setup().get();
        ListView list = works.findViewById(R.id.splv_listview);
        // Up to 200 rounds of 10 ms for the list to load at least one row.
        for (int i = 0; i < 200 && ActWorksTest.rows(list).getCount() < 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only one wrapper is removed: the adapter under the header/footer wrapper builds rows
        // with their swipe menu, unlike rows(), which unwraps every layer.
        ListAdapter menus = ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
        // Row 0's view; its first child holds the menu items, and the tap below hits item 0.
        ViewGroup row = (ViewGroup) menus.getView(0, null, list);
        Thread.sleep(500); // the app starts no screen within 500 ms of the last one
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        return works;
    }

    /** The bottom third of the frame at 1 s, as 8-bit grey at 320x180 (the machine's ffmpeg). */
    private static byte[] bottomThird(File video) throws Exception {
        // -ss 1 before -i seeks to 1 s; one frame is scaled to 320x180 and written to stdout as
        // raw 8-bit grey.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-ss", "1", "-i", video.getPath(),
                "-frames:v", "1", "-vf", "scale=320:180", "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
        // All output is read before waitFor, so a full pipe cannot stall ffmpeg.
        byte[] grey = ffmpeg.getInputStream().readAllBytes();
        assertEquals(0, ffmpeg.waitFor());
        // 57600 bytes, one per pixel.
        assertEquals(320 * 180, grey.length);
        // Indexes 38400 to 57600, the last 60 of the 180 rows.
        return Arrays.copyOfRange(grey, grey.length * 2 / 3, grey.length);
    }
}
