/*
 * Pulls material out of one video file. extractFrames samples one still per whole second of the
 * given duration on a background task, refills the shared frames list and then posts
 * MSG_FRAMES_READY or MSG_FRAMES_FAILED to the Handler; getFrames returns that list.
 * extractSegment hands an FFmpeg stream-copy cut to FFmpegTask on the thread pool.
 */
package com.torbelio.subtitle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * 视频帧提取器。
 */
public class FrameExtractor {

    /**
     * READY is sent once every requested frame has been added. FAILED is sent when setting the
     * source or reading a frame throws a RuntimeException.
     */
    public static final int MSG_FRAMES_READY = 14;
    public static final int MSG_FRAMES_FAILED = 28;

    /**
     * One list instance lasts for the object's life. Each extractFrames run clears and refills it
     * from the worker thread, so read it only after MSG_FRAMES_READY.
     */
    private List<Bitmap> frames;
    private String videoUri;
    private Handler handler;
    private Context context;

    public FrameExtractor(Context context, String str, Handler handler) {
        this.videoUri = str;
        this.context = context;
        this.handler = handler;
        frames = new ArrayList<>();
    }

    public void extractSegment(String startTimeStr, String durationStr) {
        // Arguments are separated by double spaces so that split("  ") yields the argument array.
        // A path containing two consecutive spaces would be split as well. The result callback
        // ignores the outcome. The segment goes beside the video, as <name>_segment.<extension>.
        int dot = videoUri.lastIndexOf('.');
        String segmentPath = videoUri.substring(0, dot) + "_segment" + videoUri.substring(dot);
        String command = String.format("-y  -i  %s  -c  copy  -ss  %s  -t  %s  %s", videoUri, startTimeStr, durationStr, segmentPath);
        FFmpegTask ffmpegTask = new FFmpegTask((returnCode, output) -> { });
        ffmpegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,command.split("  "));
    }



    @SuppressLint("StaticFieldLeak")
    public void extractFrames(final int duration) {
        // Takes one frame per whole second, spaced evenly in milliseconds. For example, duration
        // 5500 gives count 5 and frequency 1100, so frames come from 0, 1100, 2200, 3300 and 4400
        // ms.
        final int count = duration / 1000;
        final int frequency = duration / count;
        new AsyncTask<Void, Void, Boolean>() {

            @SneakyThrows
            @Override
            protected Boolean doInBackground(Void... voids) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, Uri.parse(videoUri));
                    frames.clear();
                    for (int i = 0; i < count; i++) {
                        // getFrameAtTime takes microseconds, hence the extra *1000. Casting i to
                        // long keeps the product in long arithmetic. CLOSEST_SYNC returns the
                        // nearest sync frame, not the exact instant.
                        Bitmap bitmap = retriever.getFrameAtTime((long) i * frequency * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        frames.add(bitmap);
                    }

                    handler.sendEmptyMessage(MSG_FRAMES_READY);
                    return true;
                } catch (RuntimeException e) {
                    handler.sendEmptyMessage(MSG_FRAMES_FAILED);
                    return false;
                } finally {
                    // 需要释放资源。
                    retriever.release();
                }
            }
        }.execute();
    }


    public List<Bitmap> getFrames() {
        return frames;
    }
}
