/*
 * Parcelable holder for one audio track: id, local path, display name, artist, the url a player
 * loads, a track number and a duration. writeToParcel and CREATOR write and read the seven fields
 * in one fixed order (id, path, name, artist, sourceUrl, trackNumber, duration). That order is the
 * only link between the two sides, so a field added or moved in one must be added or moved in the
 * other, or every later field is read as the wrong one.
 */
package com.torbelio.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioInfoBean implements Parcelable {

    /**
     * id info for audio
     */
    private long id;

    /**
     * full file path
     */
    private String path;

    /**
     * file name
     */
    private String name;

    /**
     * audio creator
     */
    private String artist;

    /**
     * audio data source
     */
    private String sourceUrl;

    /**
     * the index for the playlist
     */
    private int trackNumber;

    /***
     * the playback duration
     */
    private long duration;

    public AudioInfoBean() {
    }

    /**
     * Sets only id and path; name, artist and sourceUrl stay null, trackNumber and duration stay
     * 0.
     */
    public AudioInfoBean(long id, String path) {

        this.id = id;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public int describeContents() {
        // The flattened form holds no file descriptors, so no content flags are reported.
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the parcel layout; createFromParcel reads back exactly the same order
        // and types.
        dest.writeLong(this.id);
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeString(this.artist);
        dest.writeString(this.sourceUrl);
        dest.writeInt(this.trackNumber);
        dest.writeLong(this.duration);
    }


    public static final Parcelable.Creator<AudioInfoBean> CREATOR = new Parcelable.Creator<AudioInfoBean>() {
        @Override
        public AudioInfoBean createFromParcel(Parcel source) {
            // Rebuilt through the no-arg constructor and the setters, reading longs, strings and
            // the int in writeToParcel's order.
            AudioInfoBean bean = new AudioInfoBean();
            bean.setId(source.readLong());
            bean.setPath(source.readString());
            bean.setName(source.readString());
            bean.setArtist(source.readString());
            bean.setSourceUrl(source.readString());
            bean.setTrackNumber(source.readInt());
            bean.setDuration(source.readLong());
            return bean;
        }

        @Override
        public AudioInfoBean[] newArray(int size) {
            // The array's slots start as null.
            return new AudioInfoBean[size];
        }

    };
}
