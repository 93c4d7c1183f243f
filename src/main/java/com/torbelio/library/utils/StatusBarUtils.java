/*
 * Makes the status bar transparent and switches its icons between dark and light.
 * setStatusBarDarkMode tries routes in order: first setMiuiStatusBarDarkIcon, then
 * setMeizuDarkFlag when isSmartBarDevice finds the hasSmartBar hook, then the platform
 * light-status-bar flag on API 23+. The first two routes rely on reflection into classes and
 * fields that exist only on some builds. Lookup failures there are caught and become a false
 * result or a printed stack trace rather than a crash.
 */
package com.torbelio.library.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 状态栏
 */
public class StatusBarUtils {

    //沉浸式状态栏
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentStatus(Activity activity) {
        // The translucent-status flag is cleared first, because setStatusBarColor has no effect
        // while it is set. The layout flags then let content run under the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  //21表示5.0
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  //19表示4.4
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//这个FLAG 4.4以上才有的
        }
    }

    /**
     * Returns which route was taken: 1 for setMiuiStatusBarDarkIcon, 2 for the smart-bar route, 3
     * for the platform flag, and 0 when none applied, as always happens below API 19.
     */
    public static int setStatusBarDarkMode(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= 19) {  // 19表示4.4
            if (setMiuiStatusBarDarkIcon(activity, dark)) {
                return 1;
            } else if (isSmartBarDevice()) {
                setMeizuDarkFlag(dark, activity);
                return 2;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //API版本23是6.0
                Window window = activity.getWindow();
                View decorView = window.getDecorView();
                // Only the light-status-bar bit is set or cleared, so other visibility flags
                // already on the decor view are kept.
                int vis = decorView.getSystemUiVisibility();
                if (dark) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
                return 3;
            }
        }
        return 0;
    }

    /**
     * Reads the flag value from a static field and flips that bit in the meizuFlags field of the
     * window attributes; setAttributes then pushes the change to the window. Returns false for a
     * null window or when any reflection step throws.
     */
    public static boolean setMeizuStatusBarDarkIcon(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams attributes = window.getAttributes();
                Field darkFlagField = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlagsField = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlagField.setAccessible(true);
                meizuFlagsField.setAccessible(true);
                int darkFlag = darkFlagField.getInt((Object) null);
                int meizuFlags = meizuFlagsField.getInt(attributes);
                if (dark) {
                    meizuFlags |= darkFlag;
                } else {
                    meizuFlags &= ~darkFlag;
                }
                meizuFlagsField.setInt(attributes, meizuFlags);
                window.setAttributes(attributes);
                result = true;
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Calls setExtraFlags(value, mask) on the window. Dark passes the flag as both value and mask
     * to set it, while light passes 0 with the flag as mask to clear it and paints the bar black.
     * Returns false for a null window or a missing class, field or method.
     */
    public static boolean setMiuiStatusBarDarkIcon(Activity activity, boolean darkmode) {
        Window window = activity.getWindow();
        if (window != null) {
            Class<? extends Window> clazz = window.getClass();
            try {
                Class layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParamsClass.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                int darkModeFlag = field.getInt(layoutParamsClass);
                Method extraFlagField = clazz.getMethod("setExtraFlags", new Class[]{Integer.TYPE, Integer.TYPE});
                if (darkmode) {
                    extraFlagField.invoke(window, new Object[]{Integer.valueOf(darkModeFlag), Integer.valueOf(darkModeFlag)});
                } else {
                    extraFlagField.invoke(window, new Object[]{Integer.valueOf(0), Integer.valueOf(darkModeFlag)});
                    activity.getWindow().setStatusBarColor(Color.BLACK);
                }
            } catch (Exception e) {
                return false;
            }

            // Once the reflected call succeeds, API 23+ also sets the platform flag. In light
            // mode, visibility drops to 0, which also removes layout flags such as those from
            // setTranslucentStatus. Errors here are ignored, and true is still returned.
            try {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (darkmode)
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    else
                        activity.getWindow().getDecorView().setSystemUiVisibility(0);
                }
            } catch (Exception ignored) {
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets or clears the MEIZU_FLAG_DARK_STATUS_BAR_ICON bit in meizuFlags on the current
     * attributes object. Failures only print a stack trace.
     */
    private static void setMeizuDarkFlag(boolean dark, Activity activity) {

        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();

        try {
            Class<?> instance = Class.forName("android.view.WindowManager$LayoutParams");

            int value = instance.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON").getInt(layoutParams);

            Field field = instance.getDeclaredField("meizuFlags");

            field.setAccessible(true);

            int origin = field.getInt(layoutParams);

            if (dark) {
                field.set(layoutParams, origin |= value);//设置或清除指定的flag
            } else {
                field.set(layoutParams, origin &= ~value);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public static boolean isSmartBarDevice() {
        boolean isSmart = false;
        try {

            // getMethod throws when Build has no public hasSmartBar method, so the result is true
            // exactly when the lookup succeeds.
            Method method = Build.class.getMethod("hasSmartBar");

            if (method != null) {

                isSmart = true;
            }
        } catch (Exception e) {
            //ignore
        }
        return isSmart;
    }
}
