/*
 * Static helpers that hand off to other apps: opening an app-store details page, checking whether
 * a package is installed, and opening an upload page through a custom URI scheme.
 */
package com.torbelio.library.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

public class AppStoreUtil {
    /**
     * 调用第三方应用市场
     */
    public static void openAppMarket(Context context, String packageName) {

        try {
            // The market scheme is handled by whichever store app is installed.
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it, and any failure, such
            // as no handler, shows a short toast instead.
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch (Exception e){
            //没有安装应用市场
            Toast.makeText(context, "您没有安装应用市场", Toast.LENGTH_SHORT).show();
        }
    }
    public static boolean isAppInstalled(Context context,String packageName) {
        boolean installed = false;
        // A null or empty name counts as not installed. Otherwise only a successful PackageManager
        // lookup gives true.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (info != null) {
                installed = true;
            } else {
                installed = false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static void openUploadPage(Context context, String path) {
        String scheme = "qmkege://kege.com";
        String baseAction = "otherUpload";
        // Uri.encode keeps slashes and escapes everything else, so /a b.mp4 becomes /a%20b.mp4.
        // The path and type then follow the action as extra &-separated query parts.
        String action = baseAction + "&path=" + Uri.encode(path, "/") + "&type=" + "audio/video";
        String kegeUrl = scheme + "?action=" + action;
        Intent intent = new Intent();
        intent.setData(Uri.parse(kegeUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
