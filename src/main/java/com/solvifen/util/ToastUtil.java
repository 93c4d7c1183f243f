/*
 * Shows short messages through one reused Toast whose custom layout is inflated once, when the
 * instance is created. The static show methods get the lazily created instance, set its text from
 * a string resource or a plain string, set its duration and show it, so each call replaces the
 * text of the same toast. show and cancel record in the static cancelled flag whether the last
 * action was a show or a cancel.
 */
package com.solvifen.util;

import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torbelio.record.R;
import com.torbelio.record.RecordManager;

public class ToastUtil extends Toast {
    private static boolean cancelled;
    private static ToastUtil sInstance;
    private TextView contentView;

    private ToastUtil() {
        super(RecordManager.getContext());
        setupView(this);
    }

    /**
     * Double-checked creation under the class lock builds the instance only on the first call; the
     * constructor needs RecordManager.getContext() to be available.
     */
    public static ToastUtil getInstance() {
        if (sInstance == null) {
            synchronized (ToastUtil.class) {
                if (sInstance == null) {
                    sInstance = new ToastUtil();
                }
            }
        }
        return sInstance;
    }

    private ToastUtil withDuration(int duration) {
        setDuration(duration);
        return this;
    }

    private ToastUtil withResource(int resId) {
        return withText(ResourceUtils.getStringById(resId));
    }

    private ToastUtil withText(String text) {
        // contentView is null when the layout has no toast_content view, and the text is then not
        // set.
        if (contentView != null) {
            contentView.setText(text);
        }

        return this;
    }

    public static void showResourceShort(int resId) {
        showResource(resId, 300);
    }

    public static void showResource(int resId, int duration) {
        getInstance().withResource(resId).withDuration(duration).show();
    }

    @Deprecated
    public static void showTextShort(String text) {
        showText(text, 300);
    }

    @Deprecated
    public static void showText(String text, int duration) {
        getInstance().withText(text).withDuration(duration).show();
    }

    @Override
    public void cancel() {
        super.cancel();
        cancelled = true;
    }

    @Override
    public void show() {
        super.show();
        cancelled = false;
    }

    private void setupView(Toast toast) {
        View view = LayoutInflater.from(RecordManager.getContext()).inflate(R.layout.toast_mb, null);
        contentView = view.findViewById(R.id.toast_content);
        Point screenSize = ResourceUtils.getScreenSize();
        // The vertical offset is a quarter of screenSize.x, so a reported 1080 places the toast
        // 270 pixels below the top.
        int yOffset = screenSize.x * 25 / 100;
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, yOffset);
        toast.setView(view);
    }

}
