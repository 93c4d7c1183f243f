/*
 * Copies a single asset file or a whole asset directory tree to local storage, and deletes local
 * files or trees recursively. assetsCopy lists the asset path: an empty listing is treated as a
 * file and streamed to the target path, while a non-empty listing recurses into each child. join
 * builds both the child asset path and the child local path. Existing local files are kept unless
 * isOverWrite is true.
 */
package com.torbelio.wifi.ws.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyUtil {
    private Context mContext;

    public CopyUtil(Context context) {
        mContext = context;
    }

    /**
     * Adds a separator only when neither side already has one at the seam; join("a", "b") and
     * join("a/", "b") both give "a/b".
     */
    private static String join(String parent, String child) {
        boolean parentEndsWithSeparator = parent.length() > 0 && parent.charAt(parent.length() - 1) == File.separatorChar;
        boolean hasSeparator = parentEndsWithSeparator || (child.length() > 0 && child.charAt(0) == File.separatorChar);
        return hasSeparator ? parent + child : parent + File.separatorChar + child;
    }

    /**
     * Copies in 4096-byte chunks and closes both streams in finally, so the caller hands ownership
     * of both streams to this method even when a read or write fails.
     */
    private void write(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    public void assetsCopy(String filePath, String targetDirPath, boolean isOverWrite) throws IOException {
        AssetManager assets = mContext.getAssets();
        String[] names = assets.list(filePath);
        if (names.length == 0) {
            //copy file
            File file = new File(targetDirPath);
            if (isOverWrite || !file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
                InputStream in = assets.open(filePath);
                OutputStream out;
                // If the output cannot be opened, the input is closed here before rethrowing,
                // because write, which would close it, is never reached.
                try {
                    out = new FileOutputStream(file);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                write(in, out);
            }
        } else {
            for (String childName : names) {
                String childFilePath = join(filePath, childName);
                String localFilePath = join(targetDirPath, childName);
                assetsCopy(childFilePath, localFilePath, isOverWrite);
            }
        }
    }

    /**
     * Deletes the children depth-first before the directory itself, since File.delete fails on a
     * non-empty directory. A null result from listFiles, as on an I/O error, just skips the
     * children.
     */
    public void deleteFile(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteFile(file);
                }
            }
            dir.delete();
        } else {
            dir.delete();
        }
    }

}
