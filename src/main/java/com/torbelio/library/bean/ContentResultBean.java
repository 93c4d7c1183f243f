/*
 * Result of a content request: an int code, a message and an optional detail object for one media
 * item. The nested detail class is static and Serializable on its own, while the outer result
 * implements no interface, so only the detail can go through Java serialization or an Intent extra
 * as a Serializable. Every member of both classes is a plain getter or setter with no checks, so
 * unset ints read 0, booleans false and objects null.
 */
package com.torbelio.library.bean;

import java.io.Serializable;

/**
 * request result for contents
 */
public class ContentResultBean {
    private int code;
    private String message;
    /**
     * Null until setDetail is called; callers reading it need a null check.
     */
    private ContentDetailBean detail;

    /**
     * Reads 0 when never set.
     */
    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }


    public ContentDetailBean getDetail() {
        return detail;
    }


    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    public void setDetail(ContentDetailBean detail) {
        this.detail = detail;
    }

    /**
     * Static, so a detail can be created and serialized without an outer result object.
     */
    public static class ContentDetailBean implements Serializable{

        private String title;
        private String cover;
        private String filePath;
        private String subtitle;
        private String artist;
        private String album;
        private String genre;
        private int year;
        private String format;
        private int size;
        private int bitrate;
        private int channelCount;
        private int sampleRate;
        private int length;
        private boolean explicit;
        /**
         * Held by reference; getTags returns the same array and setTags stores the caller's array.
         */
        private String[] tags;

        public String getTitle() {
            return title;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public void setArtist(String artist) {
            this.artist = artist;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getArtist() {
            return artist;
        }

        public void setGenre(String genre) {
            this.genre = genre;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public void setAlbum(String album) {
            this.album = album;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public String getGenre() {
            return genre;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        public int getBitrate() {
            return bitrate;
        }

        /**
         * Returns the stored array itself, not a copy.
         */
        public String[] getTags() {
            return tags;
        }

        public String getCover() {
            return cover;
        }

        public String getAlbum() {
            return album;
        }

        public boolean isExplicit() {
            return explicit;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setExplicit(boolean explicit) {
            this.explicit = explicit;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public void setTags(String[] tags) {
            this.tags = tags;
        }

        public int getYear() {
            return year;
        }

        public String getFormat() {
            return format;
        }

        public void setChannelCount(int channelCount) {
            this.channelCount = channelCount;
        }
    }
}
