package com.solvifen.media.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * File helpers for the app's media directories.
 */
public final class MediaFileUtils {

    /**
     * Extensions the Wi-Fi upload counts as media, compared in lower case.
     */
    private static final String[] MEDIA_EXTENSIONS = {
            ".mp3", ".wav", ".aac", ".m4a", ".flac", ".ogg", ".wma", ".ape", ".amr", ".mp4"
    };

    /**
     * Folder under the public Movies directory, the same one MediaUtils copies videos to.
     */
    private static final String MOVIES_FOLDER = "SmartMike+";

    private MediaFileUtils() {
    }

    /**
     * The current time in milliseconds as text, e.g. "1700000000000"; VideoSaver names new videos
     * with it.
     */
    public static String getTimestampName() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * The local date and time as "yyyyMMdd_HHmmss", e.g. "20240131_235959", used to name new
     * lines files.
     */
    public static String getDateTimeFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * Creates the directory and any missing parents.
     */
    public static void ensureDirectory(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /**
     * Creates every directory of the app layout in StoragePaths (after StoragePaths.initPaths has
     * set them for the current storage root).
     */
    public static void ensureAppDirectories(Context context) {
        String[] dirs = {StoragePaths.audioDir, StoragePaths.videoDir, StoragePaths.editVideoDir,
                StoragePaths.cacheDir, StoragePaths.accomDir, StoragePaths.headDir,
                StoragePaths.databaseDir, StoragePaths.imageDir, StoragePaths.audioCacheDir,
                StoragePaths.audioCacheWavDir, StoragePaths.subtitleDir, StoragePaths.videoCacheDir,
                StoragePaths.linesDir};
        for (String dir : dirs) {
            ensureDirectory(new File(dir));
        }
    }

    /**
     * Creates the parent directories and then the file, empty, unless it exists already. True when
     * the file exists afterwards; an existing file keeps its content.
     */
    public static boolean tryCreateEmptyFile(File file) {
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            ensureDirectory(parent);
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the file if there is one; an empty path or a missing file is ignored.
     */
    public static void deleteFileQuietly(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Renames the file within its own directory: ("/a/rec.aac", "talk.aac") gives "/a/talk.aac".
     * If the rename fails, e.g. because the file is missing, the old path is returned.
     */
    public static String renameFileInDir(String path, String newName) {
        File file = new File(path);
        File renamed = new File(file.getParentFile(), newName);
        if (file.renameTo(renamed)) {
            return renamed.getPath();
        }
        return path;
    }

    /**
     * Moves src onto dst, replacing whatever dst held.
     */
    public static void replaceFile(String src, String dst) {
        File target = new File(dst);
        if (target.exists()) {
            target.delete();
        }
        new File(src).renameTo(target);
    }

    /**
     * Size in bytes; 0 for a missing file.
     */
    public static long getFileSize(File file) {
        return file.length();
    }

    /**
     * The name between the last '/' and the last '.' after it: "/a/take1.aac" gives "take1", and a
     * name without a dot is returned whole.
     */
    public static String getFileStem(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static boolean isExistingFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * True for audio and video names by extension, ignoring case: "Song.MP3" is media,
     * "notes.txt" is not.
     */
    public static boolean isMediaFile(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String extension : MEDIA_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file's MD5 as 32 lower-case hex digits, or null if it cannot be read. The firmware
     * download is checked against the server's sign with it.
     */
    public static String computeMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes everything inside the directory, sub-directories included, and keeps the directory
     * itself.
     */
    public static void clearDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearDirectory(child);
            }
            child.delete();
        }
    }

    /**
     * Inserts a pending MP4 row under Movies/SmartMike+ and returns its uri; the caller writes the
     * content and then clears IS_PENDING. Needs Android 10 (Q) or later.
     */
    public static Uri insertVideoToMediaStore(Context context, String displayName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + MOVIES_FOLDER);
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Opens the system share sheet for the file through the app's FileProvider
     * (package + ".fileProvider"). The MIME type comes from the extension; an unknown one shares
     * the file as any type.
     */
    public static void shareFile(Activity activity, File file) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type != null ? type : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Sorts the list in place and returns it. Mode 2 orders by last-modified time, oldest first;
     * any other mode orders by name.
     */
    public static List<File> sortFileList(List<File> files, int mode) {
        Comparator<File> comparator = mode == 2
                ? (a, b) -> Long.compare(a.lastModified(), b.lastModified())
                : (a, b) -> a.getName().compareTo(b.getName());
        Collections.sort(files, comparator);
        return files;
    }
}
