/*
 * Shows a floating overlay window with seek bars for text size, scroll speed and transparency,
 * plus a grid of colour swatches. create adds the view through WindowManager, wires the controls
 * in initViews and then sizes the window, so it must run before any other method. Each seek bar
 * change is shown in its label, saved in TelePromptPrefs and passed to SettingListener. Colour
 * taps reach the listener through ColorPickerAdapter. syncSeekBars loads the stored values back
 * into the bars.
 */
package com.torbelio.tele;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbelio.library.utils.EventTracker;
import com.torbelio.mike.R;

public class SettingWindow implements SeekBar.OnSeekBarChangeListener {
    private final Context context;
    private final SettingListener listener;
    /**
     * Kept apart from visibility: hide(false) hides the view but leaves this true.
     */
    private boolean isShowing = false;
    private WindowManager windowManager;
    private View rootView;
    private WindowManager.LayoutParams layoutParams;
    private SeekBar sizeSeekBar;
    private SeekBar speedSeekBar;
    private SeekBar transparencySeekBar;
    private TextView sizeText;
    private TextView speedText;
    private TextView transparencyText;

    public SettingWindow(Context context, SettingListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void initViews(View view) {
        view.findViewById(R.id.back).setOnClickListener(v -> {
            hide(true);
            EventTracker.trackTeleSetClose(context);
        });
        sizeSeekBar = view.findViewById(R.id.size_sb);
        speedSeekBar = view.findViewById(R.id.speed_sb);
        transparencySeekBar = view.findViewById(R.id.transparency_sb);
        sizeText = view.findViewById(R.id.size_tx);
        speedText = view.findViewById(R.id.speed_tx);
        transparencyText = view.findViewById(R.id.transparency_tx);

        sizeSeekBar.setOnSeekBarChangeListener(this);
        speedSeekBar.setOnSeekBarChangeListener(this);
        transparencySeekBar.setOnSeekBarChangeListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.color_rv);
        // Eight columns match the eight entries of ColorPickerAdapter.COLORS, so the swatches fill
        // one row.
        LinearLayoutManager layoutManger = new GridLayoutManager(context, 8,
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManger);
        // Colour taps go straight to listener.onColorChanged; the adapter saves the colour itself.
        ColorPickerAdapter adapter = new ColorPickerAdapter(context, listener::onColorChanged);
        recyclerView.setAdapter(adapter);
        // Runs before the first layout binds the swatches, so the stored colour's indicator shows
        // on first display.
        adapter.setSelectedColor(TelePromptPrefs.getTextColor());
        // Runs after the listeners are attached, so a stored value that differs from a bar's
        // current progress goes through onProgressChanged and reaches the listener.
        syncSeekBars();
    }

    @SuppressWarnings("deprecation")
    private int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    @SuppressWarnings("deprecation")
    private int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    @SuppressLint("InflateParams")
    public void create() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rootView = View.inflate(context, R.layout.teleprompter_setting_layout, null);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        // TYPE_APPLICATION_OVERLAY is required from Android O; older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Touches outside the window pass through to the windows below, and the window never takes
        // key focus.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager.addView(rootView, layoutParams);
        initViews(rootView);
        // Sizing runs after addView because updateViewLayout needs an attached view.
        updatePosition();
    }

    public boolean isShowing() {
        return isShowing;
    }

    public boolean isVisible() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        isShowing = true;
        rootView.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        hide(true);
        windowManager.removeView(rootView);
    }

    /**
     * Portrait uses the full width and 70% of it as height; landscape uses the screen height, then
     * the short side, for x, width and height, e.g. 1080 gives height 756.
     */
    public void updatePosition() {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.x = 0;
            layoutParams.y = getScreenHeight();
            layoutParams.width = getScreenWidth();
            layoutParams.height = (int) (getScreenWidth() * 0.7f);
        } else {
            layoutParams.x = getScreenHeight();
            layoutParams.y = 0;
            layoutParams.width = getScreenHeight();
            layoutParams.height = (int) (getScreenHeight() * 0.7f);
        }
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The three bars share this callback and are told apart by id; it fires both for user
        // drags and for setProgress calls from syncSeekBars.
        switch (seekBar.getId()) {
            case R.id.size_sb:
                // The saved size is progress + 10, but the listener gets 10 + progress × 40 / 90:
                // progress 40 saves 50 and sends about 27.8, and progress 90 saves 100 and sends
                // 50.
                sizeText.setText(String.valueOf(progress + 10));
                TelePromptPrefs.setTextSize(progress + 10);
                listener.onSizeChanged(10 + progress * 40 / 90f);
                break;
            case R.id.speed_sb:
                speedText.setText(String.valueOf(progress));
                TelePromptPrefs.setSpeed(progress);
                listener.onSpeedChanged(progress);
                break;
            case R.id.transparency_sb:
                transparencyText.setText(String.valueOf(progress));
                TelePromptPrefs.setTransparency(progress);
                listener.onTransparencyChanged(progress);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void hide(boolean reset) {
        if (reset) {
            isShowing = false;
        }
        rootView.setVisibility(View.GONE);
    }

    public void syncSeekBars() {
        // Reverses the +10 from onProgressChanged; the default size of 50 puts the bar at 40.
        sizeSeekBar.setProgress(TelePromptPrefs.getTextSize() - 10);
        speedSeekBar.setProgress(TelePromptPrefs.getSpeed());
        transparencySeekBar.setProgress(TelePromptPrefs.getTransparency());
    }

    /**
     * Receives each setting as it changes; speed arrives as the int progress widened to float.
     */
    public interface SettingListener {

        void onSpeedChanged(float speed);

        void onTransparencyChanged(int transparency);

        void onColorChanged(String color);

        void onSizeChanged(float size);
    }
}
