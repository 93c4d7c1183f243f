/*
 * Holds one recording's metadata: file, timing and size text, and video and frame settings. It
 * also holds on/off flags and percentages for phone, mike, second mike, headset and second
 * headset, plus location and subtitle styling. As a Parcelable, writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, with a presence byte before each
 * nullable boxed number. Several getters build sibling cache paths from the recording's file name:
 * they drop its last four characters and append a suffix under a StoragePaths directory.
 */
package com.solvifen.peldetia.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvifen.media.storage.StoragePaths;
import com.solvifen.util.DateUtils;

import java.io.File;

public class FileBean implements Parcelable {
    /**
     * Nullable. In the Parcel form a null id is marked with a single 0 byte.
     */
    private Long id;
    private String name = "";
    /**
     * -1 in a bean from the no-argument constructor until set. setDuration also refreshes
     * durationStr.
     */
    private long duration = -1;
    private String durationStr = "";
    /**
     * Kept as display text, not as a number.
     */
    private String size = "";
    private String filePath = "";
    /**
     * Text form of the creation time. createTimeLong is set separately, and nothing here keeps the
     * two matched.
     */
    private String createTime = "";
    private long createTimeLong = -1;
    private int flag;
    private String coverPath = "";
    /** Status line shown for the recording (not stored); FileListAdapter compares it with str_file_falute_tip. */
    private String statusText = "";
    /**
     * Read through both isVideo and isVideoEnabled, and written through both setVideo and
     * setVideoFlag.
     */
    private boolean isVideo;
    private int frameType;

    private boolean phoneOpen;
    private boolean mikeOpen;
    private boolean secondMikeOpen;
    private boolean headsetOpen;
    private boolean secondHeadsetOpen;
    /**
     * Percentages default to 0 but may be null after the full constructor or a Parcel read. Four
     * of the five getters unbox them.
     */
    private Integer phonePer = 0;
    private Integer mikePer = 0;
    private Integer secondMikePer = 0;
    private Integer headsetPer = 0;
    private Integer secondHeadsetPer = 0;
    /**
     * Unlike the other Integer fields, this one has no default and starts null.
     */
    private Integer orientation;
    private Integer recognitionLanguage = 0;
    /**
     * Defaults to 0. getLatitude and getLongitude also report 0.0 when the field is null.
     */
    private Double latitude = 0D;
    private Double longitude = 0D;
    /**
     * Subtitle size, colour and position defaults hold only for the no-argument constructor; the
     * other constructors overwrite them.
     */
    private Integer subtitleTextSize = 14;
    private String subtitleTextColor = "#FFFFFF";
    private Integer subtitlePosition = 2;
    private long recognitionResult;

    /**
     * Returns the Integer as is, so unlike the other percentage getters it can return null.
     */
    public Integer getSecondHeadsetPer() {
        return secondHeadsetPer;
    }

    public boolean isSecondMikeOpen() {
        return secondMikeOpen;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: filePath ending in rec_01.mp4 has the name rec_01.mp4, which becomes rec_01 and
     * then audioCacheDir + rec_01_mike1.aac. A name shorter than four characters makes substring
     * throw.
     */
    public String getSecondMikeAudioPath() {
        File file = new File(filePath);
        return StoragePaths.audioCacheDir + file.getName().substring(0, file.getName().length() - 4) + "_mike1.aac";
    }

    /**
     * Unboxes secondMikePer, so the field must not be null when this is called.
     */
    public int getSecondMikePer() {
        return secondMikePer;
    }

    public String getSize() {
        return size;
    }

    /**
     * Same stem rule as the audio paths, but under subtitleDir with a .srt suffix; rec_01.mp4
     * gives rec_01.srt.
     */
    public String getSubtitlePath() {
        File file = new File(filePath);
        return StoragePaths.subtitleDir + file.getName().substring(0, file.getName().length() - 4) + ".srt";
    }

    public Integer getSubtitlePosition() {
        return subtitlePosition;
    }

    public String getSubtitleTextColor() {
        return subtitleTextColor;
    }

    public Integer getSubtitleTextSize() {
        return subtitleTextSize;
    }

    /**
     * Builds the .mp4 name under videoCacheDir, giving the same path as getMp4CachePath.
     */
    public String getMp4Path() {
        File file = new File(filePath);
        return StoragePaths.videoCacheDir + file.getName().substring(0, file.getName().length() - 4) + ".mp4";
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setCreateTimeLong(long createTimeLong) {
        this.createTimeLong = createTimeLong;
    }

    /**
     * Keeps durationStr in step with duration.
     */
    public void setDuration(long time) {
        this.duration = time;
        setDurationStr(DateUtils.formatElapsedTime(time));

    }

    /**
     * Sets only the text and leaves duration unchanged.
     */
    public void setDurationStr(String durationStr) {
        this.durationStr = durationStr;
    }

    public long getDuration() {
        return duration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFlag() {
        return flag;
    }


    public int getFrameType() {
        return frameType;
    }


    public boolean isHeadsetOpen() {
        return headsetOpen;
    }

    /**
     * Unboxes headsetPer, so a null value throws NullPointerException.
     */
    public int getHeadsetPer() {
        return headsetPer;
    }


    /**
     * May return null, since the no-argument constructor leaves id unset.
     */
    public Long getId() {
        return id;
    }

    public boolean isVideoEnabled() {
        return isVideo;
    }


    /**
     * The conditional types to double, so a null latitude returns 0.0 and a stored value comes
     * back re-boxed.
     */
    public Double getLatitude() {
        return latitude == null ? 0 : latitude;
    }

    public Double getLongitude() {
        return longitude == null ? 0 : longitude;
    }


    public boolean isMikeOpen() {
        return mikeOpen;
    }

    /**
     * Stem rule with the suffix _mike.aac; rec_01.mp4 gives rec_01_mike.aac.
     */
    public String getMikeAudioPath() {
        File file = new File(filePath);
        return StoragePaths.audioCacheDir + file.getName().substring(0, file.getName().length() - 4) + "_mike.aac";
    }

    /**
     * Variant of the stem rule with the suffix _headset.aac.
     */
    public String getHeadsetAudioPath() {
        File file = new File(filePath);
        return StoragePaths.audioCacheDir + file.getName().substring(0, file.getName().length() - 4) + "_headset.aac";
    }

    public int getMikePer() {
        return mikePer;
    }


    public Integer getOrientation() {
        return orientation;
    }

    public boolean isPhoneOpen() {
        return phoneOpen;
    }

    /**
     * Variant of the stem rule with the suffix _phone.aac.
     */
    public String getPhoneAudioPath() {
        File file = new File(filePath);
        return StoragePaths.audioCacheDir + file.getName().substring(0, file.getName().length() - 4) + "_phone.aac";
    }

    /**
     * Required by Parcelable. createFromParcel hands the Parcel to the protected constructor, and
     * newArray sizes typed arrays.
     */
    public static final Creator<FileBean> CREATOR = new Creator<FileBean>() {
        @Override
        public FileBean createFromParcel(Parcel in) {
            return new FileBean(in);
        }

        @Override
        public FileBean[] newArray(int size) {
            return new FileBean[size];
        }
    };

    /**
     * Unboxes phonePer, so the field must not be null.
     */
    public int getPhonePer() {
        return phonePer;
    }

    /**
     * Returns the boxed value, which can be null after the full constructor or a Parcel read.
     */
    public Integer getRecognitionLanguage() {
        return recognitionLanguage;
    }

    public boolean isSecondHeadsetOpen() {
        return secondHeadsetOpen;
    }


    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getCreateTimeLong() {
        return createTimeLong;
    }


    public void setFilePath(String filePeth) {
        this.filePath = filePeth;
    }


    public String getDurationStr() {
        return durationStr;
    }


    public void setRecognitionLanguage(Integer recognitionLanguage) {
        this.recognitionLanguage = recognitionLanguage;
    }

    public long getRecognitionResult() {
        return recognitionResult;
    }

    public void setRecognitionResult(long recognitionResult) {
        this.recognitionResult = recognitionResult;
    }


    /**
     * Same result as getMp4Path.
     */
    public String getMp4CachePath() {
        File file = new File(filePath);
        return StoragePaths.videoCacheDir + file.getName().substring(0, file.getName().length() - 4) + ".mp4";
    }

    public void setSecondMikePer(Integer secondMikePer) {
        this.secondMikePer = secondMikePer;
    }


    public void setSubtitlePosition(Integer subtitlePosition) {
        this.subtitlePosition = subtitlePosition;
    }

    public void setSubtitleTextSize(Integer subtitleTextSize) {
        this.subtitleTextSize = subtitleTextSize;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setMikeOpen(boolean isOpened) {
        this.mikeOpen = isOpened;
    }

    public void setPhoneOpen(boolean isOpened) {
        this.phoneOpen = isOpened;
    }

    /**
     * Overloaded with setPhonePer(Integer); only that overload can store null.
     */
    public void setPhonePer(int percent) {
        this.phonePer = percent;
    }

    /**
     * Variant of the stem rule with no suffix, for example rec_01.aac.
     */
    public String getAudioPath() {
        File file = new File(filePath);
        return StoragePaths.audioCacheDir + file.getName().substring(0, file.getName().length() - 4) + ".aac";
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setHeadsetPer(int projectId) {
        this.headsetPer = projectId;
    }

    /**
     * Int overload; setMikePer(Integer) accepts null.
     */
    public void setMikePer(int mikePer) {
        this.mikePer = mikePer;
    }

    public void setSecondHeadsetOpen(boolean isOpen) {
        this.secondHeadsetOpen = isOpen;
    }

    public void setSecondHeadsetPer(Integer secondHeadsetPer) {
        this.secondHeadsetPer = secondHeadsetPer;
    }


    public void setId(Long id) {
        this.id = id;
    }


    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    public void setMikePer(Integer mikePer) {
        this.mikePer = mikePer;
    }

    public void setOrientation(Integer orientation) {
        this.orientation = orientation;
    }

    public void setPhonePer(Integer phonePer) {
        this.phonePer = phonePer;
    }

    public void setSecondMikeOpen(boolean isOpened) {
        this.secondMikeOpen = isOpened;
    }

    public void setSubtitleTextColor(String subtitleTextColor) {
        this.subtitleTextColor = subtitleTextColor;
    }

    public void setHeadsetOpen(boolean headsetOpen) {
        this.headsetOpen = headsetOpen;
    }

    /**
     * Can store null, after which getHeadsetPer throws.
     */
    public void setHeadsetPer(Integer headsetPer) {
        this.headsetPer = headsetPer;
    }

    /**
     * An int argument picks this overload and an Integer picks the boxed one. Both store the same
     * field.
     */
    public void setSecondMikePer(int percent) {
        this.secondMikePer = percent;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException.
     */
    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    /**
     * A null stored here still reads back as 0.0 through getLongitude.
     */
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setVideoFlag(boolean isVideo) {
        this.isVideo = isVideo;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Any field added, removed or
     * moved must change both methods together, or later fields are read from the wrong bytes.
     */
    protected FileBean(Parcel in) {
        // A 0 presence byte means the value was null and nothing more follows for it; otherwise
        // the value comes next.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        // readString returns null where null was written, so string fields can come back null
        // instead of the empty default.
        name = in.readString();
        duration = in.readLong();
        durationStr = in.readString();
        size = in.readString();
        // filePath feeds every derived-path getter, so a copy yields the same cache paths.
        filePath = in.readString();
        createTime = in.readString();
        createTimeLong = in.readLong();
        flag = in.readInt();
        coverPath = in.readString();
        // Booleans travel as one byte each, and any nonzero byte means true.
        isVideo = in.readByte() != 0;
        frameType = in.readInt();
        phoneOpen = in.readByte() != 0;
        mikeOpen = in.readByte() != 0;
        secondMikeOpen = in.readByte() != 0;
        headsetOpen = in.readByte() != 0;
        secondHeadsetOpen = in.readByte() != 0;
        if (in.readByte() == 0) {
            phonePer = null;
        } else {
            phonePer = in.readInt();
        }
        if (in.readByte() == 0) {
            mikePer = null;
        } else {
            mikePer = in.readInt();
        }
        if (in.readByte() == 0) {
            secondMikePer = null;
        } else {
            secondMikePer = in.readInt();
        }
        if (in.readByte() == 0) {
            headsetPer = null;
        } else {
            headsetPer = in.readInt();
        }
        if (in.readByte() == 0) {
            secondHeadsetPer = null;
        } else {
            secondHeadsetPer = in.readInt();
        }
        if (in.readByte() == 0) {
            orientation = null;
        } else {
            orientation = in.readInt();
        }
        if (in.readByte() == 0) {
            recognitionLanguage = null;
        } else {
            recognitionLanguage = in.readInt();
        }
        if (in.readByte() == 0) {
            latitude = null;
        } else {
            latitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            longitude = null;
        } else {
            longitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            subtitleTextSize = null;
        } else {
            subtitleTextSize = in.readInt();
        }
        // Unlike the nullable numbers around it, subtitleTextColor is a plain string with no
        // presence byte, matching writeToParcel.
        subtitleTextColor = in.readString();
        if (in.readByte() == 0) {
            subtitlePosition = null;
        } else {
            subtitlePosition = in.readInt();
        }
        // statusText is not read, so it keeps its empty default in the copy.
        recognitionResult = in.readLong();
    }

    /**
     * statusText is left out of the text.
     */
    @Override
    public String toString() {
        return "FileBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", duration=" + duration +
                ", durationStr='" + durationStr + '\'' +
                ", size='" + size + '\'' +
                ", filePath='" + filePath + '\'' +
                ", createTime='" + createTime + '\'' +
                ", createTimeLong=" + createTimeLong +
                ", flag=" + flag +
                ", coverPath='" + coverPath + '\'' +
                ", isVideo=" + isVideo +
                ", frameType=" + frameType +
                ", phoneOpen=" + phoneOpen +
                ", mikeOpen=" + mikeOpen +
                ", secondMikeOpen=" + secondMikeOpen +
                ", headsetOpen=" + headsetOpen +
                ", secondHeadsetOpen=" + secondHeadsetOpen +
                ", phonePer=" + phonePer +
                ", mikePer=" + mikePer +
                ", secondMikePer=" + secondMikePer +
                ", headsetPer=" + headsetPer +
                ", secondHeadsetPer=" + secondHeadsetPer +
                ", orientation=" + orientation +
                ", recognitionLanguage=" + recognitionLanguage +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", subtitleTextSize=" + subtitleTextSize +
                ", subtitleTextColor='" + subtitleTextColor + '\'' +
                ", subtitlePosition=" + subtitlePosition +
                ", recognitionResult=" + recognitionResult +
                '}';
    }

    /**
     * 0 means the parcel holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keeps the field defaults, such as duration -1, empty strings and subtitle size 14.
     */
    public FileBean() {
    }

    /**
     * Each nullable boxed number gets a 1 byte followed by its value, or a single 0 byte when
     * null. statusText is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        // Strings are written as they are, null included, and read back with readString.
        dest.writeString(name);
        dest.writeLong(duration);
        dest.writeString(durationStr);
        dest.writeString(size);
        dest.writeString(filePath);
        dest.writeString(createTime);
        dest.writeLong(createTimeLong);
        dest.writeInt(flag);
        dest.writeString(coverPath);
        // Booleans become 1 or 0 bytes, which the constructor reads back with a nonzero check.
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeInt(frameType);
        dest.writeByte((byte) (phoneOpen ? 1 : 0));
        dest.writeByte((byte) (mikeOpen ? 1 : 0));
        dest.writeByte((byte) (secondMikeOpen ? 1 : 0));
        dest.writeByte((byte) (headsetOpen ? 1 : 0));
        dest.writeByte((byte) (secondHeadsetOpen ? 1 : 0));
        if (phonePer == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(phonePer);
        }
        if (mikePer == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mikePer);
        }
        if (secondMikePer == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(secondMikePer);
        }
        if (headsetPer == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(headsetPer);
        }
        if (secondHeadsetPer == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(secondHeadsetPer);
        }
        if (orientation == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(orientation);
        }
        if (recognitionLanguage == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(recognitionLanguage);
        }
        if (latitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(latitude);
        }
        if (longitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(longitude);
        }
        if (subtitleTextSize == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(subtitleTextSize);
        }
        dest.writeString(subtitleTextColor);
        if (subtitlePosition == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(subtitlePosition);
        }
        // recognitionResult comes last on both sides.
        dest.writeLong(recognitionResult);
    }

    /**
     * Sets every field directly, nulls included, so none of the field defaults survive. statusText
     * stays empty.
     */
    public FileBean(Long id, String name, long duration, String durationStr, String size, String filePath, String createTime, long createTimeLong, int flag, String coverPath, boolean isVideo, int frameType, boolean phoneOpen, boolean mikeOpen, boolean secondMikeOpen, boolean headsetOpen, boolean secondHeadsetOpen, Integer phonePer, Integer mikePer, Integer secondMikePer, Integer headsetPer, Integer secondHeadsetPer, Integer orientation, Integer recognitionLanguage, Double latitude, Double longitude, Integer subtitleTextSize, String subtitleTextColor, Integer subtitlePosition, long recognitionResult) {
        this.id = id;
        this.name = name;
        this.duration = duration;
        this.durationStr = durationStr;
        this.size = size;
        this.filePath = filePath;
        this.createTime = createTime;
        this.createTimeLong = createTimeLong;
        this.flag = flag;
        this.coverPath = coverPath;
        this.isVideo = isVideo;
        this.frameType = frameType;
        this.phoneOpen = phoneOpen;
        this.mikeOpen = mikeOpen;
        this.secondMikeOpen = secondMikeOpen;
        this.headsetOpen = headsetOpen;
        this.secondHeadsetOpen = secondHeadsetOpen;
        this.phonePer = phonePer;
        this.mikePer = mikePer;
        this.secondMikePer = secondMikePer;
        this.headsetPer = headsetPer;
        this.secondHeadsetPer = secondHeadsetPer;
        this.orientation = orientation;
        this.recognitionLanguage = recognitionLanguage;
        this.latitude = latitude;
        this.longitude = longitude;
        this.subtitleTextSize = subtitleTextSize;
        this.subtitleTextColor = subtitleTextColor;
        this.subtitlePosition = subtitlePosition;
        this.recognitionResult = recognitionResult;
    }
}
