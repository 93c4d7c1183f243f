/*
 * Mutable request object gathering what describes one piece of content: a source file, its
 * compressed copy and a cover file, text fields such as title, body, photo and attach, a tag list,
 * numeric category, channel, language and duration, two flags, a checksum string and a
 * preformatted file info array. Every field has a plain setter and getter with no checks, defaults
 * or copying, so lists and arrays are shared with whoever set them. toString lists each field in
 * declaration order, expanding the media info array element by element.
 */
package com.torbelio.library.bean;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * content request
 */
public class ContentRequestBean implements Serializable{

    /**
     * Held as given with the other fields and printed by toString through the context's own
     * toString.
     */
    private Context context;
    private String from;
    private String id;
    private File srcFile;
    /**
     * Set separately from srcFile; nothing here derives one file from the other.
     */
    private File compressFile;
    private int category;
    private String title;
    private String body;
    private boolean stereo;
    private String photo;
    private String attach;
    private int duration;
    /**
     * Kept by reference, so changes the caller makes to the list after setTags show up in this
     * request.
     */
    private List<String> tags;
    private int channel;
    private int language;
    /**
     * Stored as given; nothing in this class computes or checks it.
     */
    private String md5;
    private boolean share;
    private File coverFile;
    private String[] mediaFileInfo;//格式化好的文件信息

    /**
     * The parameter name differs from the field, but this is the only setter for context.
     */
    public void setContext(Context mContext) {
        this.context = mContext;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setSrcFile(File srcFile) {
        this.srcFile = srcFile;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public File getCompressFile() {
        return this.compressFile;
    }

    public Context getContext() {
        return this.context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public String getFrom() {
        return this.from;
    }

    public int getLanguage() {
        return this.language;
    }

    public String getMd5() {
        return this.md5;
    }

    /**
     * Returns the stored array itself, so edits by the caller change this request.
     */
    public String[] getMediaFileInfo() {
        return this.mediaFileInfo;
    }

    public String getPhoto() {
        return this.photo;
    }

    public File getSrcFile() {
        return this.srcFile;
    }

    public List<String> getTags() {
        return this.tags;
    }

    public String getTitle() {
        return this.title;
    }

    public String getId() {
        return this.id;
    }

    public boolean isShare() {
        return this.share;
    }

    public boolean isStereo() {
        return this.stereo;
    }

    @Override
    public String toString() {
        // Every field is printed; Arrays.toString gives the array's elements, or "null" when it
        // was never set.
        return "ContentRequstBean{" +
                "context=" + context +
                ", from='" + from + '\'' +
                ", _id='" + id + '\'' +
                ", srcFile=" + srcFile +
                ", compressFile=" + compressFile +
                ", category=" + category +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", stereo=" + stereo +
                ", photo='" + photo + '\'' +
                ", attach='" + attach + '\'' +
                ", duration=" + duration +
                ", tags=" + tags +
                ", channel=" + channel +
                ", language=" + language +
                ", md5='" + md5 + '\'' +
                ", share=" + share +
                ", coverFile=" + coverFile +
                ", mediaFileInfo=" + Arrays.toString(mediaFileInfo) +
                '}';
    }


    public String getAttach() {
        return this.attach;
    }

    public String getBody() {
        return this.body;
    }

    public int getCategory() {
        return this.category;
    }

    public void setCoverFile(File coverFile) {
        this.coverFile = coverFile;
    }

    public void setCompressFile(File compressFile) {
        this.compressFile = compressFile;
    }

    /**
     * No copy is made; the request and the caller share one list.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    /**
     * No copy is made; the request and the caller share one array.
     */
    public void setMediaFileInfo(String[] mediaFileInfo) {
        this.mediaFileInfo = mediaFileInfo;
    }

    public File getCoverFile() {
        return this.coverFile;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public int getChannel() {
        return this.channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setStereo(boolean stereo) {
        this.stereo = stereo;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

}
