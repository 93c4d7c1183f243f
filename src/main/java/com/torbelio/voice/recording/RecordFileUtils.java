/*
 * Derives names and paths for recording files and looks up their metadata. A user-chosen name for
 * each recording is kept in the preferences file named by RECORD_FILE_NAME_KEY, keyed by the
 * recording's path, with the bare file name as the fallback. Cover image paths are built from the
 * same bare file name. MediaStore queries on the external audio table fetch the display name and
 * duration by exact path.
 */
package com.torbelio.voice.recording;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.solvifen.util.LogUtils;
import com.solvifen.media.storage.StoragePaths;

import java.io.File;

/**
 * RecordFileUtils 音频文件相关工具类 <br>
 */
public class RecordFileUtils {
    private static final String RECORD_FILE_NAME_KEY = "sp_record_file_name";
    private static final String DES_INFO_KEY = "_des_info";

    public static String getSavedRecordName(String recordName) {
        String recordFileName = "";
        // An empty path returns "" without touching preferences; otherwise "/rec/a1.aac" with no
        // saved name yields "a1".
        if (!TextUtils.isEmpty(recordName)) {
            recordFileName = PreferenceUtils.getString3(
                    RECORD_FILE_NAME_KEY, recordName, getFileNameWithoutExtension(recordName));
        }
        return recordFileName;
    }

    public static String getFileNameWithoutExtension(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        int pathSeparator = filePath.lastIndexOf(File.separator);
        int dotPos = filePath.lastIndexOf(".");
        // Both a separator and a dot are required: "/x/rec.aac" gives "rec", while "rec.aac" or
        // "/x/rec" gives "".
        return pathSeparator >= 0 && dotPos >= 0
                ? filePath.substring(pathSeparator + 1, dotPos) : "";
    }

    public static String getFileName(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        int i = filePath.lastIndexOf(File.separator);
        // With no separator lastIndexOf gives -1, so the whole string is returned.
        return filePath.substring(i + 1);
    }

    /**
     * 获取音频文件的封面图路径
     *
     * @param audioLocalPath 音频文件路径
     * @return 封面图路径
     */
    public static String buildCoverPath(String audioLocalPath) {
        // The current time in milliseconds is the fallback name for an empty path or one without a
        // separator, so such covers get a new name on each call.
        String siginSource = System.currentTimeMillis() + "";
        if (!TextUtils.isEmpty(audioLocalPath) && audioLocalPath.contains(File.separator)) {
            siginSource = getFileNameWithoutExtension(audioLocalPath);
        }
        return StoragePaths.imageDir + siginSource + ".jpg";
    }

    public static void saveRecordName(String recordPath, String recordName) {
        if (!TextUtils.isEmpty(recordPath)) {
            PreferenceUtils.putString(RECORD_FILE_NAME_KEY, recordPath, recordName);
        }
    }

    public static String getMediaDisplayName(Context context, String recordPath) {
        String ret = "";
        String[] columns = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.DATA + " = ?", new String[]{recordPath}, null);
        // Column 1 is DISPLAY_NAME because of the projection order; no matching row gives "".
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            ret = cursor.getString(1);
        }
        if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    public static long getMediaDuration(Context context, String recordPath) {
        long ret = 0L;
        String[] columns = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.DATA + " = ?", new String[]{recordPath}, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            LogUtils.error("getMediaDuration", "cursor 0 :" + cursor.getString(0));
            LogUtils.error("getMediaDuration", "cursor 1 :" + cursor.getLong(1));
            // Column 1 is DURATION because of the projection order; no matching row gives 0.
            ret = cursor.getLong(1);
        }
        if (cursor != null) {
            cursor.close();
        }
        return ret;
    }
}
