package com.example.flac;

import com.solvifen.util2.CommonUtils;

/**
 * Writes text files, replacing what was there and creating missing parent directories.
 */
public class SubtitleWriter {

    public static void writeText(String path, String content) {
        CommonUtils.writeStringToFile(content, path);
    }
}
