/*
 * Checks FrameExtractor in two ways. Frames come from ShadowMediaMetadataRetriever pictures
 * registered per timestamp, and completion is signalled by a message to the handler. A segment is
 * cut by ffmpeg running on an AsyncTask, which the test waits out by pumping the main looper
 * through Media.await for up to 20 s.
 */
package com.torbelio.subtitle;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class FrameExtractorTest {

    @Test
    public void givesOneFramePerSecondThenTellsTheHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String video = "/sdcard/video/clip.mp4";
        // The decoder's picture at each second of a 3 s clip (the device's media decoder).
        List<Bitmap> pictures = new ArrayList<>();
        // Four pictures at 0 to 3 s, with widths 16 to 19, so each frame can be told apart by its
        // width.
        for (int s = 0; s < 4; s++) {
            Bitmap picture = Bitmap.createBitmap(16 + s, 9, Bitmap.Config.ARGB_8888);
            pictures.add(picture);
            // Timestamps are in microseconds, so second s is s × 1 000 000.
            ShadowMediaMetadataRetriever.addFrame(app, Uri.parse(video), s * 1_000_000L, picture);
        }
        List<Integer> messages = new ArrayList<>();
        // The callback records each msg.what on the main looper, which Media.await pumps.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));

        FrameExtractor extractor = new FrameExtractor(app, video, handler);
        extractor.extractFrames(3000);
        Media.await(() -> !messages.isEmpty(), 20);

        // Exactly one message is expected, and 3000 ms yields the frames at 0, 1 and 2 s, so the
        // width check runs over 16, 17 and 18.
        assertEquals(List.of(FrameExtractor.MSG_FRAMES_READY), messages);
        assertEquals(3, extractor.getFrames().size());
        for (int s = 0; s < 3; s++) {
            assertEquals(16 + s, extractor.getFrames().get(s).getWidth());
        }
    }

    @Test
    public void segmentIsCutBesideTheVideoAndLeavesItWhole() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("segment").toFile();
        File video = new File(dir, "clip.mp4");
        // Every frame a key frame, so that a copy can start at any second.
        Media.run("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=10",
                "-g", "1", video.getPath());
        long size = video.length();

        // No handler is passed for a cut. With these arguments the test expects a segment of about
        // 1000 ms, within 200 ms.
        new FrameExtractor(RuntimeEnvironment.getApplication(), video.getPath(), null).extractSegment("1", "1");
        File segment = new File(dir, "clip_segment.mp4");
        // The cut is done when the task that runs ffmpeg has ended.
        Media.await(() -> segment.exists() && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 20);

        // The source keeps its byte length, and the cut is written as clip_segment.mp4 in the same
        // folder.
        assertEquals(size, video.length());
        assertEquals(1000, Media.durationMs(segment), 200);
    }
}
