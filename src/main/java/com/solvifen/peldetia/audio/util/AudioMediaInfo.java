/*
 * Looks up one audio file's metadata in the Android MediaStore by its path and keeps the results
 * in plain fields with getters and setters. The constructor records the path, takes a title from
 * the file name, then calls load. load queries the media provider and overwrites the fields from
 * the first matching row. Any exception from load is printed and swallowed, so construction always
 * returns an object holding whatever fields were set before the failure. Setters change only this
 * object and write nothing back to the provider.
 */
package com.solvifen.peldetia.audio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class AudioMediaInfo {
    private Context context;

    private Uri contentUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
    private String audioId = "";
    private String filePath = "";
    private String title = "";   //media title : title
    private String artist = "";  //media artist : artist
    private String album = "";   //media album : album
    private String remark = "";
    private String displayName = "";
    private String dataPath = "";//_data
    private String mimeType = "";
    private long duration = 0L;
    private int size = 0 ;
    private int year = -1;
    private long dateAdded=0L;


    public AudioMediaInfo(Context context, String filePath) {
        this.context = context;
        this.filePath = filePath;
        // The title is set before load so it survives when the query throws or finds no row.
        this.title = fileNameFromPath(filePath);
        try {
            this.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int readInt(Cursor cursor, String columnName) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent from the
        // cursor, which ends load and is caught in the constructor.
        Integer intValue = cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
        if (intValue != null) {
            return intValue;
        }
        return -1;
    }

    private long readLong(Cursor cursor, String columnName) {
        long longValue = cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
        // A stored 0 is reported as -1; any other value passes through unchanged.
        if (longValue != 0) {
            return longValue;
        }
        return -1;
    }

    private String readString(Cursor cursor, String columnName) {
        String stringValue = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        // Empty strings become null, so fields filled through this helper can end up null even
        // though they start as "".
        if (stringValue != null && stringValue.length() > 0) {
            return stringValue;
        }
        return null;
    }

    /**
     * "/sdcard/rec/take1.wav" gives "take1". With no '.' after the last '/', the whole last
     * segment is used.
     */
    private String fileNameFromPath(String path) {
        // Without a '/', lastIndexOf gives -1 and start becomes 0, so "take1.wav" gives start 0,
        // end 5 and the name "take1".
        int start = path.lastIndexOf('/') + 1;
        int end = path.lastIndexOf('.');
        return end < start ? path.substring(start) : path.substring(start, end);
    }

    private void load() {

        // getContentUriForPath picks which audio content table to query from the path itself.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(this.filePath);
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.MIME_TYPE};
        // the path is passed as a bound argument rather than spliced into the SQL
        String where = MediaStore.Audio.Media.DATA + " LIKE ?";
        String[] whereArgs = {this.filePath};

        ContentResolver cr = this.context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, where, whereArgs, null);
        try {

        // With no matching row only these fields are reset; duration, size, dateAdded, displayName
        // and dataPath keep their initial values.
        if (cursor.getCount() == 0) {
            this.title = fileNameFromPath(this.filePath);
            this.artist = "";
            this.album = "";
            this.year = -1;
            this.audioId = "";
            this.mimeType = "";
            return;
        }
        // Only the first row is read, even when several rows match the path.
        cursor.moveToFirst();
        this.title = readString(cursor, MediaStore.Audio.Media.TITLE);
        // readString turns an empty title into null, so an empty title and a missing title both
        // fall back to the file name.
        if (this.title == null || this.title.length() == 0) {
            this.title = fileNameFromPath(this.filePath);
        }
        this.audioId = readString(cursor, MediaStore.Audio.Media._ID);
        this.artist = readString(cursor, MediaStore.Audio.Media.ARTIST);
        this.album = readString(cursor, MediaStore.Audio.Media.ALBUM);

        this.displayName = readString(cursor, MediaStore.Audio.Media.DISPLAY_NAME);
        this.dataPath = readString(cursor, MediaStore.Audio.Media.DATA);

        this.year = readInt(cursor, MediaStore.Audio.Media.YEAR);
        this.duration = readLong(cursor, MediaStore.Audio.Media.DURATION);
        this.size = readInt(cursor , MediaStore.Audio.Media.SIZE);
        this.dateAdded = readLong(cursor,MediaStore.Audio.Media.DATE_ADDED);
        this.mimeType = readString(cursor, MediaStore.Audio.Media.MIME_TYPE);
        // date_added is stored in seconds; convert to milliseconds
        this.dateAdded*=1000;
        } finally {
            // The finally block closes the cursor both on the early return for zero rows and when
            // a read helper throws.
            cursor.close();
        }
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public String getAudioId() {
        return audioId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getRemark() {
        return this.remark;
    }

    /**
     * Returns -1 when no row matched; otherwise it returns the value read from the YEAR column.
     */
    public int getYear() {
        return this.year;
    }

    public int getSize() {
        return this.size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbum() {
        return this.album;
    }

    public String getArtist() {
        return this.artist;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Returns milliseconds from the DURATION column. It is -1 when that column held 0, and 0 when
     * no row matched or load failed before reading it.
     */
    public long getDuration() {
        return this.duration;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setDateAdded(long dateAdded){this.dateAdded = dateAdded;}

    /**
     * Returns milliseconds after load, while setDateAdded stores its argument as given with no
     * conversion.
     */
    public long getDateAdded(){return this.dateAdded;}

}
