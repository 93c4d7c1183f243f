package com.example.flac;

import android.content.Context;

import java.io.File;

/**
 * Paths of the engines' temporary files. They go into GoogleSpeechEngine.flacDir, which
 * SubtitleGenerator removes when a run completes.
 */
public class CacheFiles {

    public static String getFile(Context context, String name) {
        File dir = new File(GoogleSpeechEngine.flacDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name).getAbsolutePath();
    }
}
