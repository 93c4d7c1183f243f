/*
 * Builds every media, cache and data directory string of the app from one storage root returned by
 * RecordManager, and also holds shared mode flags, file extensions and storage keys. The path
 * fields are public and mutable and are first filled when the class loads. initPaths recomputes
 * all of them from a fresh root and then asks MediaFileUtils to prepare the directories. Code that
 * reads these fields after the root changes sees the new values only once initPaths has run. The
 * fields ending in Dir carry a trailing separator so file names can be appended directly, while
 * the Path fields omit it.
 */
package com.solvifen.media.storage;

import android.content.Context;

import com.torbelio.record.RecordManager;

import java.io.File;

/**
 * 统一管理应用内各类媒体文件存放目录。
 */
public class StoragePaths {

    /**
     * 应用名称。
     */
    public static final String APP_NAME = "SmartMike+";

    /**
     * 存储根目录。
     */
    public static String rootDir = RecordManager.getStoragePath();

    /**
     * 音频文件路径前缀。
     */
    public static String audioDir = rootDir + File.separator + "audio" + File.separator;

    /**
     * 视频文件路径前缀。
     */
    public static String videoDir = rootDir + File.separator + "video" + File.separator;

    /**
     * 编辑视频存放路径前缀。
     */
    public static String editVideoDir = rootDir + File.separator + "editVideo" + File.separator;

    /**
     * 缓存路径前缀。
     */
    public static String cacheDir = rootDir + File.separator + "cache" + File.separator;

    /**
     * 伴奏音频存放路径前缀。
     */
    public static String accomDir = rootDir + File.separator + "accom" + File.separator;

    /**
     * 头像图片存放路径前缀。
     */
    public static String headDir = rootDir + File.separator + "head" + File.separator;

    /**
     * 本地数据库路径。
     */
    public static String databaseDir = rootDir + File.separator + "database" + File.separator;

    /**
     * 图片存放路径。
     */
    public static String imageDir = rootDir + File.separator + "image" + File.separator;

    /**
     * 缓存音频路径。
     */
    public static String audioCacheDir = cacheDir + "audioCache" + File.separator;

    /**
     * 缓存 WAV 音频路径。
     */
    public static String audioCacheWavDir = cacheDir + "audioCacheWav" + File.separator;

    /**
     * 字幕缓存路径。
     */
    public static String subtitleDir = cacheDir + "subtitle" + File.separator;

    /**
     * 视频缓存路径。
     */
    public static String videoCacheDir = rootDir + File.separator + "videoCache" + File.separator;

    /**
     * lines 文件存放路径。
     */
    public static String linesDir = rootDir + File.separator + "lines" + File.separator;

    /**
     * 根目录（不带结尾分隔符）。
     */
    public static String rootPath = rootDir;

    /**
     * 音频目录（不带结尾分隔符）。
     */
    public static String audioPath = rootDir + File.separator + "audio";

    /**
     * 视频目录（不带结尾分隔符）。
     */
    public static String videoPath = rootDir + File.separator + "video";

    /**
     * 伴奏目录（不带结尾分隔符）。
     */
    public static String accomPath = rootDir + File.separator + "accom";

    /**
     * 模式标识 1。
     */
    public static final int MODE_ONE = 1;

    /**
     * 模式标识 2。
     */
    public static final int MODE_TWO = 2;

    /**
     * 3D 模式标识。
     */
    public static final String MODE_3D = "3D";

    /**
     * 立体声模式标识。
     */
    public static final String MODE_STEREO = "STEREO";

    /**
     * 字幕文件拓展名
     */
    public static final String SRT_EXTENSION = ".srt";

    /**
     * 音频 AAC 编码格式的拓展名。
     */
    public static final String AAC_EXTENSION = ".aac";

    /**
     * 音频 WAV 格式的拓展名。
     */
    public static final String WAV_EXTENSION = ".wav";

    /**
     * 音频 MP3 编码格式的拓展名。
     */
    public static final String MP3_EXTENSION = ".mp3";

    /**
     * 视频 MP4 编码格式的拓展名。
     */
    public static final String MP4_EXTENSION = ".mp4";

    /**
     * 图片 PNG 编码格式的拓展名。
     */
    public static final String PNG_EXTENSION = ".png";

    /**
     * 图片 JPG 编码格式的拓展名。
     */
    public static final String JPG_EXTENSION = ".jpg";

    /**
     * 图片 JPEG 编码格式的拓展名。
     */
    public static final String JPEG_EXTENSION = ".jpeg";

    /**
     * APK 安装包的拓展名
     */
    public static final String APK_EXTENSION = ".apk";

    /**
     * OTA 升级文件的拓展名
     */
    public static final String OTA_EXTENSION = ".ota";

    /**
     * 文件页签列表的存储键。
     */
    public static final String TAB_LIST_KEY = "com.solvifen.peldetia.file.tab_list";

    /**
     * 文件格式的存储键。
     */
    public static final String FILE_FORMAT_KEY = "file_format";

    /**
     * 初始化路径
     */
    public static void initPaths(Context context) {
        // Reads the storage root again instead of keeping the value captured at class load, so a
        // root that became available or changed since then takes effect. Every assignment below
        // derives from this one value.
        rootDir = RecordManager.getStoragePath();
        // With a root of /r and a separator of /, this gives /r/audio/, and a file name appended
        // straight after it gives /r/audio/name.aac.
        audioDir = rootDir + File.separator + "audio" + File.separator;
        videoDir = rootDir + File.separator + "video" + File.separator;
        editVideoDir = rootDir + File.separator + "editVideo" + File.separator;
        cacheDir = rootDir + File.separator + "cache" + File.separator;
        accomDir = rootDir + File.separator + "accom" + File.separator;
        headDir = rootDir + File.separator + "head" + File.separator;
        databaseDir = rootDir + File.separator + "database" + File.separator;
        imageDir = rootDir + File.separator + "image" + File.separator;
        // cacheDir must already be reassigned above, because these three cache subfolders are
        // built from it rather than from rootDir. Moving them earlier would join them to the old
        // cache path: with a root of /r, this line gives /r/cache/audioCache/.
        audioCacheDir = cacheDir + "audioCache" + File.separator;
        audioCacheWavDir = cacheDir + "audioCacheWav" + File.separator;
        subtitleDir = cacheDir + "subtitle" + File.separator;
        // Unlike the cache subfolders above, this folder sits directly under the root and not
        // under cacheDir.
        videoCacheDir = rootDir + File.separator + "videoCache" + File.separator;
        linesDir = rootDir + File.separator + "lines" + File.separator;
        rootPath = rootDir;
        // Same folder as audioDir but without the trailing separator, for callers that need a bare
        // directory path.
        audioPath = rootDir + File.separator + "audio";
        videoPath = rootDir + File.separator + "video";
        accomPath = rootDir + File.separator + "accom";

        // Runs only after every path field has been reassigned, so any of these fields it reads
        // already point at the new root.
        MediaFileUtils.ensureAppDirectories(context);
    }
}
