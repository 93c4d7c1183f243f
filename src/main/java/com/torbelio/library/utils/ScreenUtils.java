/*
 * Static helpers that change an activity's window: they request an orientation, add translucent or
 * immersive system-bar flags, mirror the system brightness into the window, and report rotation
 * and display sizes. The three translucency methods test Build.VERSION.SDK_INT themselves and do
 * nothing below API 19. setLowProfileUi, setImmersiveUi, setImmersiveStickyUi, setLayoutFullscreen
 * and, on API 21+, setTranslucentStatusFlag each pass a complete mask to setSystemUiVisibility.
 * Whichever of them runs last therefore replaces the flags set by the earlier ones.
 */
package com.torbelio.library.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ScreenUtils {
    /**
     * 设置屏幕方向
     *
     * @param activity    活动
     * @param orientation 横竖屏模式
     */
    public static void setOrientation(Activity activity, int orientation) {
        // Codes 0 and 2 both give portrait, and 1 and 3 both give landscape. Any other value, such
        // as -1 or 4, lets the system choose through SCREEN_ORIENTATION_UNSPECIFIED.
        switch (orientation) {
            case 0:
            case 2: {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            }
            case 1:
            case 3: {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            }
            default: {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            }
        }
    }

    /**
     * On API 19+ both the status and navigation bars become translucent, so content draws behind
     * them.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentWindow(Activity activity) {
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * From API 21 the content is laid out behind the status bar and the bar is painted
     * transparent, which needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for setStatusBarColor to take
     * effect. On API 19 and 20 only the translucent-status flag exists, so it is OR-ed into the
     * attributes and written back.
     */
    @SuppressLint({"ObsoleteSdkInt", "InlinedApi"})
    public static void setTranslucentStatusFlag(Activity activity) {
        int ver = Build.VERSION.SDK_INT;
        if(ver >= Build.VERSION_CODES.KITKAT) {
            if (ver >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                Window window = activity.getWindow();
                WindowManager.LayoutParams winParams = window.getAttributes();
                winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(winParams);
            }
        }
    }

    /**
     * Reads the raw SCREEN_BRIGHTNESS setting on its 0 to 255 scale. If the setting is missing,
     * the stack trace is printed and 0 is returned.
     */
    public static int getSystemBrightness(Context context) {
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System
                    .getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return systemBrightness;
    }

    /**
     * Hides both bars without an immersive flag, so the system shows them again on the next touch.
     */
    @SuppressWarnings({"ObsoleteSdkInt", "InlinedApi"})
    public static void setLowProfileUi(Activity activity) {
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Non-sticky immersive mode with a stable full-screen layout, so content does not jump when
     * the bars are swiped back in.
     */
    public static void setImmersiveUi(Activity activity) {
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public static void setImmersiveStickyUi(Activity activity) {
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Below API 19 the mask is sent as built, with the low-profile flag included.
        if (Build.VERSION.SDK_INT >= 19) {
            // sticky immersive mode replaces the low profile flag
            uiOptions = (uiOptions & ~View.SYSTEM_UI_FLAG_LOW_PROFILE) | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * On API 21+ only the navigation flag is OR-ed in, and the status bar colour is made
     * transparent. On API 19 and 20 both translucent flags are added at once.
     */
    public static void setTranslucentNavigation(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                window.setAttributes(attributes);
                activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                window.setAttributes(attributes);
            }
        }
    }

    /**
     * Content extends under both bars without hiding them, and LAYOUT_STABLE keeps the insets
     * fixed when the bars are later hidden or shown.
     */
    @SuppressWarnings({"ObsoleteSdkInt", "InlinedApi"})
    public static void setLayoutFullscreen(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static int getRotationDegrees(Activity activity) {

        if(activity == null){
            return 0;
        }

        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();

        // Maps the Surface constant to degrees, e.g. ROTATION_270 gives 270. Unknown values fall
        // back to 0, as does a null activity.
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;

            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    /**
     * Affects this window only: the 0 to 255 setting becomes a 0 to 1 fraction in
     * screenBrightness, where -1 means the window keeps following the system value.
     */
    public static void syncScreenBrightness(Activity activity) {
        int systemBrightness = getSystemBrightness(activity);
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        if (systemBrightness == -1) {
            layoutParams.screenBrightness = -1;

        } else {
            //systemBrightness范围为[0, 255] 用255 的百分比来计算最终值
            if (systemBrightness <= 0) {
                // A reading of 0 is raised to 1, so the window gets 1/255 rather than 0. For
                // example, 128 gives 128/255, about 0.50.
                systemBrightness = 1;
            }
            layoutParams.screenBrightness = (float) systemBrightness / (float) 255;
        }
        window.setAttributes(layoutParams);
    }

    public static Display getDefaultDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /** Size of the default display in pixels (x = width, y = height). */
    public static Point getScreenSize(Context context) {
        Point point = new Point();
        // Display.getSize reports the area available to the app, which can leave out decorations
        // such as the navigation bar. getRealWidth and getRealHeight use getRealSize instead.
        getDefaultDisplay(context).getSize(point);
        return point;
    }

    /**
     * Full physical height from getRealSize, system bars included. If the window service comes
     * back null, it falls back to the resource display metrics height.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getRealHeight(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return context.getResources().getDisplayMetrics().heightPixels;
        }

        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);

        return point.y;
    }

    /**
     * Same as getRealHeight, but returns the x component, with widthPixels as the fallback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getRealWidth(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return context.getResources().getDisplayMetrics().widthPixels;
        }

        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);

        return point.x;
    }
}
