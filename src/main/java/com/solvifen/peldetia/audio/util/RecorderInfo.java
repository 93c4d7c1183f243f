/*
 * Holds the data for one recording and can be built three ways: from a database cursor whose
 * column names are in RecorderColumns, as a placeholder carrying only a display text, or from a
 * Parcel when passed between Android components. writeToParcel and readFromParcel move the same
 * eight fields in the same order. createTime, author, rating, modifiedTime and placeholder are not
 * written to the parcel, so a copy rebuilt from one has the Java defaults for them. Getters and
 * setters store and return values without checks.
 */
package com.solvifen.peldetia.audio.util;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

public class RecorderInfo implements Parcelable {
    private static final long classId = 6946603044692578439L;
    private int recorderId;
    private String path;
    private String name;
    private String author;
    private String mark;
    private double rating;
    private long duration;
    private int order;
    private String release;
    private String stereo;
    private long createTime;
    private long modifiedTime;
    private boolean placeholder = false;

    public void setRecorderId(int recorderId) {
        this.recorderId = recorderId;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPath() {
        return path;
    }

    public double getRating() {
        return rating;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getDuration() {
        return this.duration;
    }

    public int getRecorderId() {
        return recorderId;
    }

    public String getMark() {
        return this.mark;
    }

    public int getOrder() {
        return this.order;
    }

    public String getRelease() {
        return this.release;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public String getStereo() {
        return this.stereo;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }


    /**
     * The cursor constructor looks each column up by these strings, so they must match the names
     * in the queried table.
     */
    public static final class RecorderColumns implements BaseColumns {
        public static final String ID = "_id";
        public static final String PATH = "path";
        public static final String NAME = "name";
        public static final String FORMAT = "format";
        public static final String MARK = "mark";
        public static final String SAMPLING_RATE = "samplingRate";
        public static final String DURATION = "duration";
        public static final String CREATE_TIME = "createTime";
        public static final String RECORDER_ORDER = "recorder_order";
        public static final String RECORDER_STEREO = "recorder_stereo";
        public static final String RECORDER_RELEASE = "recorder_release";

        /**
         * The private constructor keeps this constant holder from being instantiated.
         */
        private RecorderColumns() {

        }
    }

    /**
     * Only the name and order appear, for example "name:take1---order:3".
     */
    public String toString() {
        return "name:" + this.name + "---order:" + this.order;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly: an int, three strings, a long, an
        // int, then two strings. Reordering either side shifts every later field.
        dest.writeInt(this.recorderId);
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeString(this.mark);

        dest.writeLong(this.duration);
        dest.writeInt(this.order);
        dest.writeString(this.stereo);
        dest.writeString(this.release);
    }

    public RecorderInfo() {
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public void setPath(String p) {
        this.path = p;
    }

    public void setMark(String s) {
        this.mark = s;
    }

    public void setRelease(String r) {
        this.release = r;
    }

    public void setStereo(String s) {
        this.stereo = s;
    }

    public void setName(String p) {
        this.name = p;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }


    public RecorderInfo(Cursor cursor) {
        // The cursor must already be positioned on a row and contain each column used here.
        // rating, author and modifiedTime are not read from it.
        this.recorderId = cursor
                .getInt(cursor.getColumnIndex(RecorderColumns.ID));
        this.path = cursor.getString(cursor
                .getColumnIndex(RecorderColumns.PATH));
        this.name = cursor.getString(cursor
                .getColumnIndex(RecorderColumns.NAME));
        this.duration = cursor.getLong(cursor
                .getColumnIndex(RecorderColumns.DURATION));
        this.createTime = cursor.getLong(cursor
                .getColumnIndex(RecorderColumns.CREATE_TIME));
        this.mark = cursor.getString(cursor.getColumnIndex(RecorderColumns.MARK));
        this.order = cursor.getInt(cursor.getColumnIndex(RecorderColumns.RECORDER_ORDER));
        this.stereo = cursor.getString(cursor.getColumnIndex(RecorderColumns.RECORDER_STEREO));
        this.release = cursor.getString(cursor.getColumnIndex(RecorderColumns.RECORDER_RELEASE));
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setCreateTime(long creationDate) {
        this.createTime = creationDate;
    }

    private void readFromParcel(Parcel in) {
        this.recorderId = in.readInt();
        this.path = in.readString();
        this.name = in.readString();
        this.mark = in.readString();

        this.duration = in.readLong();
        this.order = in.readInt();
        this.stereo = in.readString();
        this.release = in.readString();
    }

    /**
     * Placeholder objects carry only a name and leave every other field at its default.
     * isPlaceholder returns true only for objects built by this constructor.
     */
    public RecorderInfo(String emptyInfo) {
        this.placeholder = true;
        this.name = emptyInfo;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances, and
     * createFromParcel goes through the private Parcel constructor.
     */
    public static final Parcelable.Creator<RecorderInfo> CREATOR = new Parcelable.Creator<RecorderInfo>() {
        @Override
        public RecorderInfo createFromParcel(Parcel source) {
            return new RecorderInfo(source);
        }

        @Override
        public RecorderInfo[] newArray(int size) {
            // The returned array holds only nulls, sized for the caller to fill.
            return new RecorderInfo[size];
        }
    };


    /**
     * Delegates to readFromParcel, so the parcel must have been written by writeToParcel.
     */
    private RecorderInfo(Parcel from) {
        readFromParcel(from);
    }

}
