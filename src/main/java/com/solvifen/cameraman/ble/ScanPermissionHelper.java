/*
 * Asks for the scan runtime permission that the RxBleClient recommends and recognizes the matching
 * result. A private request code ties the two: requestPermission sends it, and isGranted rejects
 * any result that carries another code.
 */
package com.solvifen.cameraman.ble;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.polidea.rxandroidble2.RxBleClient;

public class ScanPermissionHelper {

    private static final int requestCode = 9358;

    private ScanPermissionHelper() {
    }

    public static void requestPermission(Activity activity, RxBleClient rxBleClient) {
        // Requests only the first recommended permission, even when the client recommends more.
        ActivityCompat.requestPermissions(activity, new String[]{rxBleClient.getRecommendedScanRuntimePermissions()[0]}, requestCode);
    }

    public static boolean isGranted(
            int _requestCode,
            String[] permissions,
            int[] grantResults,
            RxBleClient rxBleClient) {
        if (_requestCode != requestCode) return false;
        String[] bluetooth = rxBleClient.getRecommendedScanRuntimePermissions();
        // grantResults is indexed in step with permissions. The method returns true at the first
        // returned permission that is both recommended and granted.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            for (String bcc : bluetooth)
                if (permission.equals(bcc) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
        }
        return false;
    }
}
