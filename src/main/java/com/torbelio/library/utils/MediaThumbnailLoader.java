/*
 * Caches video thumbnails and formatted durations by file path, and fills ImageView and TextView
 * items with them. A cache hit is shown at once. A miss starts an AsyncTask that computes the
 * value in the background and stores it in the shared LRU caches. On the main thread the task then
 * sets the value only if the view's tag still equals the path, so a recycled row now showing
 * another file is not overwritten. cancelTasks stops the most recently started task of each kind.
 */
package com.torbelio.library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvifen.peldetia.bean.FileBean;

import java.io.IOException;
import java.util.List;

public class MediaThumbnailLoader {
    private Context context;
    private List<FileBean> files;
    private LruCache<String, Bitmap> bitmapCache;
    private LruCache<String, String> durationCache;
    private LruCache<String, String> textCache;
    private LruCache<String, String> infoCache;
    private LruCache<String, Integer> sizeCache;
    private ThumbnailTask thumbnailTask;
    private DurationTask durationTask;
    private ImageView imageView;
    private String path;

    @SuppressLint("NewApi")
    public MediaThumbnailLoader(Context context, List<FileBean> files) {
        this.files = files;
        this.context = context;
        // The cast applies before the division, so maxSize is an eighth of the heap limit:
        // 268435456 gives 33554432. The bitmap cache counts that budget in bytes, the string
        // caches in characters, and sizeCache in 4 per entry.
        long maxMemory = Runtime.getRuntime().maxMemory();
        int maxSize = (int) maxMemory / 8;
        bitmapCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        durationCache = new LruCache<String, String>(maxSize) {
            @Override
            protected int sizeOf(String key, String value) {
                return value.length();
            }

        };
        textCache = new LruCache<String, String>(maxSize) {
            @Override
            protected int sizeOf(String key, String value) {
                return value.length();
            }

        };
        infoCache = new LruCache<String, String>(maxSize) {
            @Override
            protected int sizeOf(String key, String value) {
                return value.length();
            }

        };
        sizeCache = new LruCache<String, Integer>(maxSize) {
            @Override
            protected int sizeOf(String key, Integer value) {
                return 4;
            }

        };

    }

    /**
     * Prepares a MediaPlayer on the file only to read its length in milliseconds. An IOException
     * yields 0, and the player is released in every case.
     */
    public static long getMediaDuration(String filepath) {
        long duration = 0;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(filepath);
            mp.prepare();
            duration = mp.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mp.release();
        }


        return duration;
    }

    public Bitmap getBitmap(String key) {
        return bitmapCache.get(key);
    }

    /**
     * 根据路径截取视频的缩略图
     */
    private static Bitmap createVideoThumbnail(String filePath, int width,
                                               int height, int kind) {
        Bitmap bitmap = null;
        try {
            // The frame is taken at the given kind, then scaled and cropped to width by height.
            // The recycle option frees the full-size frame. Exceptions are printed and not
            // rethrown.
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void cancelTasks() {
        // Only the latest task of each kind is held, because each load overwrites the field;
        // earlier tasks keep running.
        if (thumbnailTask != null && !thumbnailTask.isCancelled()) {
            thumbnailTask.cancel(true);
            thumbnailTask = null;
        }
        if (durationTask != null && !durationTask.isCancelled()) {
            durationTask.cancel(true);
            durationTask = null;
        }
    }

    public void putBitmap(String key, Bitmap bitmap) {
        // The first bitmap stored for a key is kept. Null keys and bitmaps are skipped because
        // LruCache rejects nulls.
        if (getBitmap(key) == null && bitmapCache != null && key != null && bitmap != null) {
            bitmapCache.put(key, bitmap);
        }
    }

    public void putText(String key, String text) {
        // Writes to durationCache and, like putBitmap, never replaces an existing entry. No null
        // check is made here.
        if (getText(key) == null) {
            durationCache.put(key, text);
        }
    }

    public String getText(String key) {
        return durationCache.get(key);
    }

    /**
     * The caller must set img's tag to path first: onPostExecute compares the tag with path before
     * setting the image, and a null tag throws there.
     */
    public void loadThumbnail(final String path, ImageView img) {

        if (getBitmap(path) == null) {
            thumbnailTask = new ThumbnailTask(img, path);
            thumbnailTask.execute(path);
        } else {

            img.setImageBitmap(getBitmap(path));
        }

    }

    public void loadDuration(String path, TextView duration, int pos) {
        // Follows the same pattern as loadThumbnail, with the TextView's tag checked against path.
        if (getText(path) == null) {
            durationTask = new DurationTask(duration, path, pos);
            durationTask.execute(path);
        } else {
            duration.setText(getText(path));
        }
    }

    /**
     * Formats milliseconds as hours'minutes'seconds with two-digit fields, so 3725000 gives
     * 01'02'05. Hours do not wrap at 24, and leftover milliseconds are dropped.
     */
    public static String formatDuration(long millSeconds) {
        long totalSecond = millSeconds / 1000;
        long hours = totalSecond / 3600;
        long minutes = (totalSecond % 3600) / 60;
        long seconds = totalSecond % 60;
        return String.format("%1$02d\'%2$02d\'%3$02d",
                hours, minutes, seconds);
    }

    class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private String path;

        public ThumbnailTask(ImageView imageView, String path) {
            this.imageView = imageView;
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs on the worker thread and scales the frame to 336 by 190. The cache write uses
            // the path field, which equals params[0] because loadThumbnail passes the same path to
            // both.
            Bitmap bitmap = createVideoThumbnail(params[0], 336, 190,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            if (getBitmap(params[0]) == null) {
                putBitmap(path, bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // Runs on the main thread. The tag check discards a result when the view has since
            // been bound to another path.
            if (imageView.getTag().equals(path)) {

                imageView.setImageBitmap(result);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


    }

    class DurationTask extends AsyncTask<String, Void, String> {
        private TextView textView;
        private String path;
        private int index;

        public DurationTask(TextView textView, String path, int index) {
            this.textView = textView;
            this.path = path;
            this.index = index;
        }

        @Override
        protected String doInBackground(String... params) {
            // The duration is read and formatted off the main thread. String.format never returns
            // null, so the result is cached whenever no entry exists yet.
            String duration = formatDuration(Long.valueOf(getMediaDuration(path) + ""));

            if (duration != null && getText(params[0]) == null) {
                putText(path, duration);
            }
            return duration;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            if (textView.getTag().equals(path)) {
                textView.setText(result);
            }

        }


    }

}
