/*
 * Parcelable list item for a playable track, with title, artist, path, album and a selected flag.
 * The Parcel constructor reads the four strings in the order writeToParcel writes them and reads
 * the flag last as one byte, so both sides must change together.
 */
package com.torbelio.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaPlayBean implements Parcelable {
    private boolean selected;
    private String title;
    private String artist;
    private String path;
    private String album;

    /**
     * Reads exactly the order written by writeToParcel: title, artist, path, album, then the flag
     * byte.
     */
    public MediaPlayBean(Parcel in) {
        title = in.readString();
        artist = in.readString();
        path = in.readString();
        album = in.readString();
        // Any nonzero byte reads as selected; writeToParcel only writes 1 or 0.
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeString(album);
        // Written last to match the constructor's read order.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaPlayBean> CREATOR = new Creator<MediaPlayBean>() {
        @Override
        public MediaPlayBean createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which holds the read order.
            return new MediaPlayBean(in);
        }

        @Override
        public MediaPlayBean[] newArray(int size) {
            return new MediaPlayBean[size];
        }
    };

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Leaves all strings null and selected false until set.
     */
    public MediaPlayBean() {
    }
}
