/*
 * Looks up one video in the media store by its file path and copies the row's title, display name,
 * MIME type, size, date taken and duration into public fields. The constructor stores the context
 * and path, then runs loadMetadata; any exception from the lookup is printed and swallowed, so
 * fields not yet set keep their defaults. When no row matches, only title is filled, from the file
 * name.
 */
package com.solvifen.media.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 媒体对象数据实体
 */
public class VideoMediaInfo {



    //System default
    public Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public String path = "";
    public String displayName = "";
    public String mimeType = "";
    public String title = "";
    public int size = 0;
    public long dateTaken = 0;
    public long duration = 0;


    private Context context;

    private void loadMetadata(){
        String[] projection = new String[]{
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.MIME_TYPE,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.DATE_TAKEN
        };
        // Matches rows whose DATA column equals path exactly, with the path bound as a query
        // argument rather than spliced into the SQL.
        String where = MediaStore.Video.VideoColumns.DATA + "=?";
        String[] args = new String[]{path};
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse(VideoSettings.VIDEO_URI);

        Cursor cursor = resolver.query(uri,projection, where,args,null);
        try {
        // With no matching row the title falls back to the bare file name and every other field
        // keeps its default.
        if (cursor.getCount() == 0) {
            this.title = extractFileName(path);
            return;
        }
        cursor.moveToFirst();
        this.title = getStringColumn(cursor, MediaStore.Video.Media.TITLE);
        // getStringColumn turns an empty title into null, so both the null and the empty case fall
        // back to the file name.
        if(this.title==null||this.title.length()==0) {
            this.title = extractFileName(path);
        }
        // Unlike title, these two can end up null when their column is empty.
        this.displayName = getStringColumn(cursor, MediaStore.Video.Media.DISPLAY_NAME);
        this.mimeType = getStringColumn(cursor, MediaStore.Video.Media.MIME_TYPE);
        this.dateTaken = getLongColumn(cursor, MediaStore.Video.Media.DATE_TAKEN);
        this.size = getIntColumn(cursor, MediaStore.Video.Media.SIZE);
        this.duration = getLongColumn(cursor, MediaStore.Video.Media.DURATION);
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    private String extractFileName(String path) {
        // For "/sdcard/Movies/clip.mp4", begin is just after the last slash and end is at the last
        // dot, giving "clip"; a path with no dot after its last slash makes substring throw.
        int begin = path.lastIndexOf('/') + 1;
        int end = path.lastIndexOf('.');
        return path.substring(begin, end);
    }



    private long getLongColumn(Cursor c, String columnName) {
        // A stored 0 is reported as -1; the boxed value comes from a primitive, so it is never
        // null.
        Long l = c.getLong(c.getColumnIndexOrThrow(columnName));
        if (l != null && l != 0)
            return l;

        return -1;
    }

    private String getStringColumn(Cursor c, String columnName) {
        String s = c.getString(c.getColumnIndexOrThrow(columnName));
        if (s != null && s.length() > 0)
            return s;
        return null;
    }

    private int getIntColumn(Cursor c, String columnName) {
        Integer i = c.getInt(c.getColumnIndexOrThrow(columnName));
        if (i != null)
            return i;
        return -1;
    }

    public VideoMediaInfo(Context context,String path) {
        this.context = context;
        this.path = path;
      try {
          loadMetadata();
      }catch (Exception e){
         e.printStackTrace();
      }
    }


}
