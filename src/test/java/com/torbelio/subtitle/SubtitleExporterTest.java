/*
 * Burns an SRT file into an MP4 through SubtitleExporter and checks the result by decoding single
 * frames with ffmpeg. In each frame it counts the pixels close to the subtitle colour in each
 * horizontal third. Listener callbacks are recorded as strings in a shared list, which the test
 * polls until "complete" appears. The bitrate and rotation that the exporter reads from the media
 * retriever are supplied through Robolectric's shadow. A second test expects a missing SRT file to
 * end in a single error event.
 */
package com.torbelio.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import com.solvifen.media.util.VideoSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubtitleExporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A concurrent list, so listener calls from another thread can append while the test polls and
     * reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Each call builds a fresh activity and exporter whose listener writes into the shared events
     * list.
     */
    private SubtitleExporter exporter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SubtitleExporter exporter = new SubtitleExporter(activity);
        exporter.setListener(new SubtitleExporter.ExportListener() {
            public void onComplete() { events.add("complete"); }
            public void onProgress(int num) { events.add("progress " + num); }
            public void onError(String str) { events.add("error " + str); }
        });
        return exporter;
    }

    /** Pixels of the subtitle colour (#FF6564) per third of the frame at the given second. */
    private int[] subtitlePixels(File video, String second) throws Exception {
        File raw = new File(tmp.getRoot(), "frame.raw");
        Media.run("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-ss", second, "-i", video.getPath(),
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", raw.getPath());
        byte[] rgb = Files.readAllBytes(raw.toPath());
        int[] thirds = new int[3];
        // rgb24 stores three bytes per pixel, so i steps one pixel at a time. The colour test
        // accepts reddish pixels around #FF6564 and rejects the black background.
        for (int i = 0; i < rgb.length; i += 3) {
            int r = rgb[i] & 0xFF, g = rgb[i + 1] & 0xFF, b = rgb[i + 2] & 0xFF;
            if (r > 180 && g > 60 && g < 150 && b > 60 && b < 150) {
                // i / 3 is the pixel index and dividing by 640 gives its row. Then row * 3 / 360
                // picks the third: row 119 gives 0, row 120 gives 1 and row 359 gives 2.
                thirds[(i / 3 / 640) * 3 / 360]++;
            }
        }
        return thirds;
    }

    @Test
    public void burnsTheSubtitlesIntoAnMp4AndReportsProgress() throws Exception {
        File video = new File(tmp.getRoot(), "clip.mp4");
        // The input is 40 seconds of black 640x360 video at 30 frames per second with a 440 Hz
        // tone, encoded as H.264 and AAC.
        Media.run("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=black:size=640x360:rate=30:duration=40",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=40", "-c:v", "libx264", "-preset", "ultrafast",
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", video.getPath());
        Media.registerDuration(video);
        // What the device's media retriever reports for the clip.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        SubtitleItem cue = new SubtitleItem();
        cue.startTime = 500;
        cue.endTime = 30000;
        cue.text = "HELLO";
        File srt = new File(tmp.getRoot(), "clip.srt");
        // Formatted writing at the default size; the cue runs from 500 ms to 30000 ms.
        SrtUtils.writeSrt(true, srt.getPath(), List.of(cue));
        File target = new File(tmp.getRoot(), "out/clip_sub.mp4");

        // Size 40 on a 1:1 recording, orange, at the top (position 0).
        exporter().exportWithSubtitles(video.getPath(), VideoSettings.FrameRatio.FRAME_1_1.getCode(), srt.getPath(),
                target.getPath(), 40, "#FF6564", 0);
        // Blocks until the listener has reported completion, with 180 as the limit.
        Media.await(() -> events.contains("complete"), 180);

        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("progress ")));
        // The output must last 39.5 seconds, give or take one second.
        assertEquals(39.5, Media.durationMs(target) / 1000.0, 1.0);
        int[] before = subtitlePixels(target, "0.2");
        int[] during = subtitlePixels(target, "10");
        // At 0.2 s the cue starting at 500 ms is not yet shown, so no pixel may match.
        assertEquals(0, before[0] + before[1] + before[2]);
        // At 10 s it is shown, and position 0 puts all of it in the top third.
        assertTrue(during[0] > 100);
        assertEquals(0, during[1] + during[2]);
    }

    @Test
    public void missingSubtitlesAreReportedAsAnError() throws Exception {
        exporter().exportWithSubtitles(new File(tmp.getRoot(), "clip.mp4").getPath(), 4,
                new File(tmp.getRoot(), "none.srt").getPath(), new File(tmp.getRoot(), "out.mp4").getPath(), 40, "#FFFFFF", 2);
        // Checked right after the call without waiting, so the error is already reported when
        // exportWithSubtitles returns. No progress or completion event comes with it.
        assertEquals(List.of("error srt file is null"), events);
    }
}
