/*
 * Names a new recording by timestamp, places it in StoragePaths.videoDir, and registers the
 * finished file with the media store. The constructor fixes title, display name and path up front;
 * the caller records to getPath, sets the duration, then calls saveToMediaStore once, since that
 * call drops its ContentValues and a later call only prints the resulting exception.
 * deleteFromMediaStore removes rows by display name and needs no instance.
 */
package com.solvifen.media.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;

import java.io.File;
import java.util.Date;

public class VideoSaver {

    /**
     * Single-use buffer: saveToMediaStore sets it to null on every path, success or failure.
     */
    private ContentValues values = null;

    private String displayName = null;

    private String path = null;

    private String title = null;

    private long duration;

    private Context context;

    public VideoSaver(Context context) {
        values = new ContentValues();
        this.context = context;
        initOutputNames(context);
    }

    private void initOutputNames(Context context) {
        String title = MediaFileUtils.getTimestampName();
        String displayName = title + VideoSettings.VIDEO_EXTENSION;
        // With internalStorage true the temp-file argument is never read, so passing null is fine
        // here.
        String path = buildOutputPath(String.valueOf(title), true,null);
        setTitle(title);
        setDisplayName(displayName);
        setPath(path);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void saveToMediaStore() {
        try {
            values.put(MediaStore.Video.VideoColumns.TITLE, getTitle());
            values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, getDisplayName());
            // DATE_TAKEN is the moment of saving, in epoch milliseconds.
            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, (new Date()).getTime());
            values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.VideoColumns.DATA, getPath());
            // Size is read from disk at this point, so call this only after the file is fully
            // written; File.length gives 0 for a missing file.
            values.put(MediaStore.Video.VideoColumns.SIZE, new File(getPath()).length());
            values.put(MediaStore.Video.VideoColumns.DURATION, getDuration());
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse(VideoSettings.VIDEO_URI);
            resolver.insert(uri, values);
            values.clear();
            values = null;
        } catch (Exception e) {
            values = null;
            e.printStackTrace();
        } finally {
            values = null;
        }
    }

    /**
     * Joins directory and name by plain concatenation, so the directory string must already end
     * with a separator: "clip" becomes videoDir + "clip.mp4". With internalStorage false, tempFile
     * must be non-null and its absolute path becomes the prefix.
     */
    private static String buildOutputPath(String videoName, boolean internalStorage, File tempFile) {
        String newVideoName = videoName + VideoSettings.VIDEO_EXTENSION;

        String videoDir = StoragePaths.videoDir;
        if (internalStorage) {
            MediaFileUtils.ensureDirectory(new File(videoDir));
        } else {
            videoDir = tempFile.getAbsolutePath();
        }

        return videoDir + newVideoName;
    }


    public static void deleteFromMediaStore(Context context,String fileName) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse(VideoSettings.VIDEO_URI);
        String where = MediaStore.Video.Media.DISPLAY_NAME + "=?";
        // Every row whose DISPLAY_NAME equals fileName is deleted; String.valueOf makes a null
        // name match the literal text "null".
        resolver.delete(uri, where, new String[]{String.valueOf(fileName)});
    }
}
