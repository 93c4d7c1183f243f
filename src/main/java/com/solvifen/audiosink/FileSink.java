package com.solvifen.audiosink;

import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;

import java.io.File;

/**
 * Naming shared by the sinks: a given path is used as it is; without one the file is
 * StoragePaths.audioDir + a timestamp name + the format's extension.
 */
abstract class FileSink implements AudioSink {

    String filePath;
    long bytesWritten;

    FileSink(String path, String extension) {
        filePath = path != null ? path : StoragePaths.audioDir + MediaFileUtils.getTimestampName() + extension;
    }

    File openFile() {
        File file = new File(filePath);
        MediaFileUtils.ensureDirectory(file.getParentFile());
        return file;
    }

    @Override
    public String getFileName() {
        return new File(filePath).getName();
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getOutputPath() {
        return filePath;
    }

    @Override
    public long getBytesWritten() {
        return bytesWritten;
    }
}
