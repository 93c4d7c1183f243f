/*
 * Wraps Android Resources and AssetManager lookups in static helpers. Methods without a Context
 * parameter take one from ApiUtils.getAppContext(); the others use the caller's Context. The read
 * helpers copy a raw resource or an asset into a byte array and can decode it as UTF-8.
 * getResourceId and getSystemDimension turn a resource name and type into an id at run time, the
 * latter against the framework package. The string constants name resource types for those name
 * lookups.
 */
package com.solvifen.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.torbelio.voice.mobile.base.ApiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 资源文件工具类
 */
public class ResourceUtils {

    /**
     * Resource type names in the form Resources.getIdentifier accepts, to pass as the type
     * argument of getResourceId; getSystemDimension uses DIMEN_TYPE.
     */
    public static final String LAYOUT_TYPE = "layout";
    public static final String DRAWABLE_TYPE = "drawable";
    public static final String MIPMAP_TYPE = "mipmap";
    public static final String MENU_TYPE = "menu";
    public static final String RAW_TYPE = "raw";
    public static final String ANIM_TYPE = "anim";
    public static final String STRING_TYPE = "string";
    public static final String STYLE_TYPE = "style";
    public static final String STYLEABLE_TYPE = "styleable";
    public static final String INTEGER_TYPE = "integer";
    public static final String ID_TYPE = "id";
    public static final String DIMEN_TYPE = "dimen";
    public static final String COLOR_TYPE = "color";
    public static final String BOOL_TYPE = "bool";
    public static final String ATTR_TYPE = "attr";

    /**
     * 获得资源文件内容
     *
     * @param resId 资源文件id
     * @return 返回资源内容
     */
    public static String getStringById(int resId) {
        Context context = ApiUtils.getAppContext();
        Resources resources = context.getResources();
        return resources.getString(resId);
    }

    /**
     * The helpers ending in 2 take an explicit Context and return exactly what the matching
     * Resources getter returns, including its Resources.NotFoundException for an unknown id.
     */
    public static int[] getIntArray2(Context context, int arrayId) {
        Resources resources = context.getResources();
        return resources.getIntArray(arrayId);
    }

    public static String getString2(Context context, int id) {
        Resources resources = context.getResources();
        return resources.getString(id);
    }

    public static String[] getStringArray2(Context context, int arrayId) {
        Resources resources = context.getResources();
        return resources.getStringArray(arrayId);
    }

    /**
     * Sizes the buffer from available() and fills it with a single read(). Returns null when the
     * resource cannot be opened; if read() throws, the array already allocated is returned as it
     * is. Errors are printed and never rethrown.
     */
    public static byte[] readRawBytes(Context context, int resId) {
        byte[] buffer = null;
        InputStream stream = null;
        try {
            stream = context.getResources().openRawResource(resId);
            int size = stream.available();
            buffer = new byte[size];

            stream.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally on both paths; a failing close is only logged and
            // does not change the result.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    /**
     * Decodes the whole raw resource as UTF-8, giving null when that charset is reported as
     * unsupported.
     */
    public static String readRawString(Context context, int resId) {
        try {
            return new String(readRawBytes(context, resId), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Drawable getDrawable2(Context context, int id) {
        Resources res = context.getResources();
        return res.getDrawable(id);
    }

    /**
     * 通过Id获取Drawable
     *
     * @param drawableId 资源Id
     * @return Drawable对象
     */
    public static Drawable getDrawableById(int drawableId) {
        Context context = ApiUtils.getAppContext();
        Resources resources = context.getResources();
        return resources.getDrawable(drawableId);
    }

    /**
     * Same pattern as readRawBytes, but for a file under assets named by its path relative to that
     * folder; null when the asset cannot be opened.
     */
    public static byte[] readAssetBytes(Context context, String conferencePreviewFileName) {
        byte[] buffer = null;
        InputStream stream = null;
        try {
            stream = context.getAssets().open(conferencePreviewFileName);
            int size = stream.available();
            buffer = new byte[size];
            stream.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    public static float getDimension2(Context context, int resourceId) {
        // getDimension returns the value scaled to pixels for the current display metrics as a
        // float, without rounding.
        Resources resources = context.getResources();
        return resources.getDimension(resourceId);
    }

    public static int getColor2(Context context, int resourceId) {
        Resources resources = context.getResources();
        return resources.getColor(resourceId);
    }

    /**
     * 通过资源id获取颜色rgb
     *
     * @param resourceId 资源id
     * @return 返回颜色
     */
    public static int getColorById(int resourceId) {
        Context context = ApiUtils.getAppContext();
        Resources resources = context.getResources();
        return resources.getColor(resourceId);
    }


    /**
     * 获取资源id
     *
     * @param context 上下文
     * @param resName 资源名称
     * @param type    资源类型
     * @return ID
     */
    public static int getResourceId(Context context, String resName, String type) {
        PackageManager pm = context.getPackageManager();
        int id = 0;
        try {
            Resources resources = context.getResources();
            String packagename = context.getPackageName();
            // getIdentifier returns 0 when no resource of that name and type exists in this app's
            // package, so 0 means not found; an exception is logged and also gives 0.
            id = resources.getIdentifier(resName, type, packagename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 读取asset下本地文件
     *
     * @param context   the context
     * @param assetPath asset下的文件路径
     * @return 文件内容
     */
    public static String readAssetString(Context context, String assetPath) {
        String ret = null;
        try {
            byte[] datas = readAssetBytes(context, assetPath);
            // Decodes as UTF-8; null is returned when the asset cannot be read or that encoding is unsupported.
            if (datas != null) {
                ret = new String(datas, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The app's display area in pixels, x the width and y the height in the current orientation.
     */
    public static Point getScreenSize() {
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The system's status bar height in pixels, 0 if the framework defines none.
     */
    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    /**
     * The system's navigation bar height in pixels, 0 if the framework defines none. It is the
     * framework size, given even when the bar is hidden.
     */
    public static int getNavigationBarHeight() {
        return getSystemDimension("navigation_bar_height");
    }

    /**
     * Looks up a framework dimension by name in the "android" package and converts it to whole
     * pixels with getDimensionPixelSize; the id > 0 check turns a missing name into 0 instead of
     * an exception.
     */
    private static int getSystemDimension(String name) {
        Resources resources = ApiUtils.getAppContext().getResources();
        int id = resources.getIdentifier(name, DIMEN_TYPE, "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
