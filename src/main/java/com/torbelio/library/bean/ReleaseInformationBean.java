/*
 * Parcelable description of one app release: version name and code, a text description, a
 * forced-update flag, a package checksum and a download url. The parcel order (name, versionCode,
 * forced, downloadUrl, md5, description) differs from the field declaration order, so
 * writeToParcel and the protected Parcel constructor must be kept in step with each other, not
 * with the field list.
 */
package com.torbelio.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Version information for application
 */
public class ReleaseInformationBean implements Parcelable {

    /**
     * Application final published version name
     */
    private String name;

    /**
     * the version code for the application
     */
    private int versionCode;

    /**
     * the specific description for current version
     */
    private String description;

    /**
     * whether the update is forced
     */
    private boolean forced;

    /**
     * the md5 checksum for the package file
     */
    private String md5;

    /**
     * download url for package
     */
    private String downloadUrl;

    /**
     * Leaves strings null, versionCode 0 and forced false until set.
     */
    public ReleaseInformationBean() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getMd5() {
        return md5;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isForced() {
        return forced;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.versionCode);
        // forced travels as a single byte, 1 for true and 0 for false.
        dest.writeByte(forced ? (byte) 1 : (byte) 0);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.md5);
        dest.writeString(this.description);
    }

    /**
     * Reads back writeToParcel's exact sequence; code outside the package or subclasses reaches it
     * through CREATOR.
     */
    protected ReleaseInformationBean(Parcel in) {
        this.name = in.readString();
        this.versionCode = in.readInt();
        // Any nonzero byte is taken as a forced update.
        this.forced = in.readByte() != 0;
        this.downloadUrl = in.readString();
        this.md5 = in.readString();
        this.description = in.readString();
    }

    public static final Creator<ReleaseInformationBean> CREATOR = new Creator<ReleaseInformationBean>() {
        @Override
        public ReleaseInformationBean createFromParcel(Parcel source) {
            return new ReleaseInformationBean(source);
        }

        @Override
        public ReleaseInformationBean[] newArray(int size) {
            return new ReleaseInformationBean[size];
        }
    };
}
