/*
 * Builds bitmaps from media files and writes them out: a thumbnail from a video frame, a JPEG
 * save, and a blurred copy made by shrinking the image and running a running-sum box blur over its
 * pixels. blurBitmap copies the pixels into one int array, has boxBlur blur it in place along rows
 * and then columns three times, and writes the array back. index maps a line and a position to the
 * row-major array slot for either direction.
 */
package com.torbelio.voice.recording;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.solvifen.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thumbnails, covers and the blurred preview snapshot.
 */
public class MediaUtil {

    private static final String TAG = "MediaUtil";

    /** A frame of the video at path, fitted into w x h; null when the file has no frame. */
    public static Bitmap createVideoThumbnail(String path, int w, int h) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Time 0 is in microseconds, and this overload returns a sync frame near that time, so
            // the frame can differ from the exact first picture.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return null;
            }
            // extractThumbnail scales and centre-crops, so the result is exactly w x h and the
            // frame's aspect ratio is not kept.
            return ThumbnailUtils.extractThumbnail(frame, w, h);
        } catch (RuntimeException e) {
            LogUtils.error(TAG, "createVideoThumbnail " + path + ": " + e);
            return null;
        } finally {
            try {
                // release can itself throw, so it is wrapped to keep a failure there from
                // replacing the value already returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Writes the bitmap as a JPEG, making the parent directory. */
    public static void saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // If the directory can't be made, opening the stream below throws
            // FileNotFoundException, an IOException, and it is logged.
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtils.error(TAG, "saveBitmap " + path + ": " + e);
        }
    }

    /**
     * Scales the bitmap by scale (0.1 = a tenth of each side) and blurs it with a box blur of the
     * given radius, run three times, which comes close to a Gaussian.
     */
    public static Bitmap blurBitmap(Context context, Bitmap source, float scale, float radius) {
        // Each side is at least 1 pixel, e.g. 1000 x 600 at scale 0.1 gives 100 x 60.
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        // copy makes a mutable ARGB_8888 bitmap, which setPixels needs and which fixes the four
        // 8-bit channels that boxBlur unpacks.
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        // The radius shrinks with the image and is doubled, never below 1: radius 25 at scale 0.1
        // gives round(5.0) = 5.
        int r = Math.max(1, Math.round(radius * scale * 2));
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, w, h, r, true);
            boxBlur(pixels, w, h, r, false);
        }
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        return small;
    }

    /** One pass of a running-sum box blur along rows (horizontal) or columns. */
    private static void boxBlur(int[] px, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int[] out = new int[len];
        for (int line = 0; line < lines; line++) {
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            for (int i = -r; i <= r; i++) {
                if (i >= 0 && i < len) {
                    int c = px[index(line, i, w, horizontal)];
                    a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                    count++;
                }
            }
            for (int i = 0; i < len; i++) {
                // Each channel is averaged only over the pixels inside the line, so edges use
                // fewer pixels; with r = 2, i = 0 averages indices 0 to 2.
                out[i] = (int) (a / count) << 24 | (int) (red / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
                int leave = i - r, enter = i + r + 1;
                if (leave >= 0) {
                    int c = px[index(line, leave, w, horizontal)];
                    a -= c >>> 24; red -= (c >> 16) & 0xff; g -= (c >> 8) & 0xff; b -= c & 0xff;
                    count--;
                }
                if (enter < len) {
                    int c = px[index(line, enter, w, horizontal)];
                    a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                    count++;
                }
            }
            // Results go to out first so that later windows of this line still read unblurred
            // values from px.
            for (int i = 0; i < len; i++) {
                px[index(line, i, w, horizontal)] = out[i];
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }
}
