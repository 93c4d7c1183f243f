/*
 * Static helpers shared by the mobile screens: the application context and main handler,
 * free-space and preference lookups, view toggles that ignore null views, Picasso image loading,
 * and intents that open the comment web screen or install an APK. The class keeps no state of its
 * own. Each method reads what it needs from ApiApplication, RecordManager or PreferenceUtils at
 * the time it is called.
 */
package com.torbelio.voice.mobile.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.torbelio.record.RecordManager;
import com.torbelio.voice.recording.PreferenceUtils;
import com.torbelio.voice.mobile.base.api.ApiApplication;
import com.torbelio.voice.mobile.ui.ActCommentWeb;
import com.solvifen.util.LogUtils;

import java.io.File;
import java.util.List;

public class ApiUtils {

    private static final String TAG = "ApiUtil";

    public static Context getAppContext() {
        return ApiApplication.getApplication();
    }

    public static Handler getAppHandler() {
        return ApiApplication.getMainHandler();
    }

    public static long getFreeSpace() {
        // Counts the bytes this app can still write on the volume that holds the recording storage
        // path. getUsableSpace returns 0 when that path does not name a readable location.
        return new File(RecordManager.getStoragePath()).getUsableSpace();
    }

    public static String getUmicId() {
        return PreferenceUtils.getDefaultString("umic_id");
    }

    public static View inflateView(int resId) {
        // Inflates with the application context and no parent, so the returned view is attached
        // nowhere and does not use an activity's context.
        return View.inflate(getAppContext(), resId, null);
    }

    public static <T extends View> void setViewVisible(T v, boolean vis) {
        if (null == v)
            return;
        // GONE also removes the view from layout. setViewEnabled instead uses INVISIBLE, which
        // keeps the view's space.
        v.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    public static <T extends View> T findViewInActivity(Activity activity, int resId) {
        return activity.findViewById(resId);
    }

    public static <T extends View> T findViewInView(View view, int resId) {
        return view.findViewById(resId);
    }

    public static void setTextOrEmpty(TextView v, int resId) {
        if (null == v)
            return;
        // Any id of 0 or below clears the text instead of being looked up as a resource.
        if (resId > 0)
            v.setText(resId);
        else
            v.setText("");
    }

    public static <T extends View> void setViewEnabled(T v, boolean enabled) {
        if (null == v)
            return;
        // A disabled view stays in the layout as INVISIBLE, so its neighbours do not shift, and it
        // also stops taking input.
        v.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        v.setEnabled(enabled);
    }

    // 解耦图片加载方法
    public static <T extends ImageView> void loadImage(T image, File file, Object loadingId) {
        // A null or missing file is skipped without error, and the ImageView keeps whatever it
        // already showed.
        if (null == file || !file.exists()) {
            return;
        }
        // The tag lets callers pause or cancel, through Picasso, every request that shares
        // loadingId. The fixed 300 by 210 resize bounds the decoded bitmap.
        Picasso.with(ApiUtils.getAppContext())
                .load(file)
                .resize(300, 210)
                .tag(loadingId)
                .into(image);
    }

    // 加载指定尺寸限制的图片
    public static <T extends ImageView> void loadImageFromPath
    (T view, String path, int width, int height) {
        if (null == view)
            return;
        if (TextUtils.isEmpty(path))
            return;
        loadImageSized(view, new File(path), width, height);
    }

    public static <T extends ImageView> void loadImageSized
            (T view, File file, int width, int height) {
        // Unlike loadImage, only null is checked here, so a path to a file that does not exist is
        // still handed to Picasso.
        if (null == file)
            return;
        Picasso.with(ApiUtils.getAppContext())
                .load(file)
                .resize(width, height)
                .into(view);
    }

    public static void openCommentWeb(Activity a, String url, String basic) {
        Intent it = new Intent(a, ActCommentWeb.class);
        it.putExtra("key_url", url);
        it.putExtra("key_basic", basic);
        a.startActivity(it);
    }

    public static void installApk(Context context, String path) {
        File apk = new File(path);
        if (!apk.exists())
            return;
        Intent it = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileProvider", apk);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is set on both branches because context may be a non-activity context, such
            // as the application.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setDataAndType(Uri.parse("file://" + apk.toString()),
                    "application/vnd.android.package-archive");
        }
        context.startActivity(it);
    }

    public static <T> void logList(String tag, List<T> list) {
        if (null == list)
            return;
        int s = list.size();
        for (int i = 0; i < s; i++)
            LogUtils.error(TAG, tag + "index " + i + " element : " + list.get(i).toString());
    }
}
