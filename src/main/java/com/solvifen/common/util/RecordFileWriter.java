/*
 * Holds one output stream for a recording file; opening another path first closes the previous
 * stream.
 */
package com.solvifen.common.util;

import android.content.Context;

import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.swiss.sdk.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The file a recorder writes to, open between open() and close().
 */
public class RecordFileWriter {
    private FileOutputStream out;

    public void open(Context context, String path) {
        close();
        File file = new File(path);
        if (file.getParentFile() != null) {
            MediaFileUtils.ensureDirectory(file.getParentFile());
        }
        try {
            // If the file cannot be opened, the error is printed and out stays null.
            out = new FileOutputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        IoUtils.close(out);
        out = null;
    }
}
