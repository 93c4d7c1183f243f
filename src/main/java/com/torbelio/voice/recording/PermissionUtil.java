package com.torbelio.voice.recording;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtil {

    public static final String[] PERMISSION_CAMERA = {Manifest.permission.CAMERA};

    public static final String[] PERMISSION_RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};

    /**
     * Shared storage access. The manifest limits READ/WRITE_EXTERNAL_STORAGE to API 32, so from
     * API 33 on the media read permissions stand for them; a permission that can never be granted
     * would make every check below fail.
     */
    private static final String[] STORAGE_PERMISSIONS = Build.VERSION.SDK_INT >= 33
            ? new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Asked before a finished recording is imported into the library. */
    public static final String[] RECORD_PERMISSION = STORAGE_PERMISSIONS;

    /** Location, from which the country code is taken. */
    public static final String[] COUNTRY_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /** Asked at the first start: camera, microphone, storage and location. */
    public static final String[] REQUIRED_PERMISSIONS = concat(
            new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
            STORAGE_PERMISSIONS, COUNTRY_PERMISSIONS);

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty array (the request was cancelled) counts as not granted.
     */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static String[] concat(String[]... groups) {
        int size = 0;
        for (String[] group : groups) {
            size += group.length;
        }
        String[] all = new String[size];
        int i = 0;
        for (String[] group : groups) {
            System.arraycopy(group, 0, all, i, group.length);
            i += group.length;
        }
        return all;
    }
}
