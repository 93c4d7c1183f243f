package com.torbelio.subtitle;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameExtractorTest {

    @Test
    public void givesOneFramePerSecondThenTellsTheHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String video = "/sdcard/video/clip.mp4";
        // The decoder's picture at each second of a 3 s clip (the device's media decoder).
        List<Bitmap> pictures = new ArrayList<>();
        for (int s = 0; s < 4; s++) {
            Bitmap picture = Bitmap.createBitmap(16 + s, 9, Bitmap.Config.ARGB_8888);
            pictures.add(picture);
            ShadowMediaMetadataRetriever.addFrame(app, Uri.parse(video), s * 1_000_000L, picture);
        }
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));

        FrameExtractor extractor = new FrameExtractor(app, video, handler);
        extractor.extractFrames(3000);
        Media.await(() -> !messages.isEmpty(), 20);

        assertEquals(List.of(FrameExtractor.MSG_FRAMES_READY), messages);
        assertEquals(3, extractor.getFrames().size());
        for (int s = 0; s < 3; s++) {
            assertEquals(16 + s, extractor.getFrames().get(s).getWidth());
        }
    }
}
