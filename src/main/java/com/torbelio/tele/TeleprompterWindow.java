/*
 * Floats a teleprompter window over other apps and scrolls a script file through it at a set
 * speed. The constructor adds the overlay to the WindowManager and wires the views, the list panel
 * and the settings panel. A handler then moves the text on a fixed tick until the end is reached.
 * Title-bar drags move the window, the zoom handle resizes it, and presses on the body show or
 * hide the controls. All four gestures share the saved position and size fields as their starting
 * point.
 */
package com.torbelio.tele;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torbelio.library.utils.EventTracker;
import com.torbelio.mike.R;

import java.io.File;

public class TeleprompterWindow {
    /**
     * Kept for the whole life of the window: it supplies the WindowManager, the display metrics,
     * the orientation and every tracking call.
     */
    private final Context context;
    private TeleprompterRelativeLayout rootView;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private View floatView;
    private CustomScrollView scrollView;
    private ImageView playPauseButton;

    private View bottomLayout;
    private MobileRelativeLayout titleBar;

    private TextView rollText;
    private TextView titleText;

    private LineListWindow listPanel;
    private SettingWindow settingsPanel;

    private final int MSG_SCROLL = 1210;
    private final float MIN_TEXT_SCALE = 0.25f;
    private final float MAX_TEXT_SCALE = 0.5f;

    private View listButton;
    private View checkBoxRed;

    /**
     * Starting geometry captured when a gesture begins, so each drag applies its total offset to a
     * fixed origin instead of adding up per-event deltas.
     */
    private int savedWidth, savedHeight, savedX, savedY;

    private boolean scrolling = false;
    private float scrollSpeed = 2;

    private final int scrollIntervalMs = 20;

    /**
     * Scroll position as a float, so speeds below one pixel per tick still add up. For example,
     * 0.4 per tick reaches 2 pixels after five ticks, where casting each step to int would never
     * move.
     */
    private float scrollOffset = 0f;

    /**
     * True from show() until the window is hidden immediately or destroyed; hideWindow(false)
     * leaves it true.
     */
    private Boolean shown = false;

    private GradientDrawable background;

    @SuppressLint("HandlerLeak")
    public Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what != MSG_SCROLL || !scrolling) return;
            // If the user scrolled by hand since the last tick, continue from where they left the
            // text rather than jumping back.
            if (scrollView.getCurrentlyMovedStatus()) {
                scrollOffset = scrollView.getScrollY();
                scrollView.clearMovedStatus();
            }
            scrollOffset += scrollSpeed;
            scrollView.smoothScrollTo(0, (int) scrollOffset);
            // On reaching the end, play is not rescheduled, the controls come back and the
            // automatic end is reported.
            if (isAtBottom()) {
                // 滚到底部，停止
                scrolling = false;
                playPauseButton.setImageResource(R.mipmap.icon_teleprompter_play);
                setChromeVisible(true);
                openExternalWindow();
            } else {
                scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL, scrollIntervalMs);
            }
        }
    };

    private void openExternalWindow() {
        // Reports the current settings and the window's on-screen rectangle. Because x and y are
        // treated as offsets from the screen centre, left = W/2 + x - width/2. For example,
        // W=1080, x=0 and width=766 gives left=157.
        int textSize = TelePromptPrefs.getTextSize();
        String textColor = TelePromptPrefs.getTextColor();
        int speed = TelePromptPrefs.getSpeed();
        int transparency = TelePromptPrefs.getTransparency();
        int centerX = getScreenWidth() / 2;
        int left = centerX + layoutParams.x - layoutParams.width / 2;
        int top = getScreenHeight() / 2 + layoutParams.y - layoutParams.height / 2;
        int width = layoutParams.width;
        int height = layoutParams.height;
        // True when the configuration is landscape; the tracking call receives it under this name.
        boolean isVertical = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        EventTracker.trackTelePlayAutoEnd(context, textSize, textColor, speed, transparency, left, top, width, height, isVertical);
    }

    public TeleprompterWindow(Context context) {
        this.context = context;
        // The view is added and wired during construction, so every public method assumes
        // floatView, the views and both panels already exist.
        createFloatWindow();
    }

    private void createFloatWindow() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        floatView = View.inflate(context, R.layout.teleprompter_layout, null);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // NOT_FOCUSABLE keeps key input and focus with whatever app is underneath. NOT_TOUCH_MODAL
        // lets touches outside the window reach that app.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // Both starting dimensions come from the screen width. updateLayout below recomputes them
        // right away for the current orientation, but savedWidth and savedHeight keep these first
        // values until a resize press replaces them.
        layoutParams.width = (int) (getScreenWidth() * 0.71f);
        layoutParams.height = (int) (getScreenWidth() * 0.8f);
        layoutParams.y = (int) (-getScreenHeight() * 0.1);
        savedWidth = layoutParams.width;
        savedHeight = layoutParams.height;
        windowManager.addView(floatView, layoutParams);

        // initViews must run before updateLayout, because updateLayout repositions the panels that
        // initViews creates.
        initViews(floatView);
        updateLayout();
    }

    private int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private boolean isAtBottom() {
        // The end is reached when the offset covers the text's top plus bottom minus the visible
        // height. For example, top 0, bottom 2000 and a 500-pixel view stop at 1500.
        return scrollOffset >= rollText.getTop() + rollText.getBottom() - scrollView.getHeight();
    }

    private void togglePlay() {
        if (scrolling) {
            pause();
            EventTracker.trackTeleStop(context);
        } else {
            play();
            EventTracker.trackTelePlay(context);
        }
    }

    public void pause() {
        scrolling = false;
        playPauseButton.setImageResource(R.mipmap.icon_teleprompter_play);
        scrollHandler.removeMessages(MSG_SCROLL);
        setChromeVisible(true);
    }

    public void play() {
        // Guards against a second message chain, which would double the speed.
        if (scrolling) return;
        // Playing again after the end restarts from the top instead of stopping on the first tick.
        if (isAtBottom()) {
            scrollView.smoothScrollTo(0, 0);
            scrollOffset = 0;
        }
        scrolling = true;
        playPauseButton.setImageResource(R.mipmap.icon_teleprompter_pause);
        scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL, scrollIntervalMs);
    }

    public void refresh() {
        loadContent();
    }



    /**
     * Makes the overlay visible again and reopens any panel that reports it was showing when the
     * window was hidden.
     */
    public void show() {
        shown = true;
        floatView.setVisibility(View.VISIBLE);
        if (settingsPanel.isShowing()) {
            settingsPanel.show();
        }
        if (listPanel.isShowing()) {
            listPanel.show();
        }
    }

    public void destroy() {
        // Pauses first so no scroll message runs after the view is removed; the object cannot be
        // shown again after this.
        hideWindow(true);
        windowManager.removeView(floatView);
        listPanel.dismiss();
        settingsPanel.dismiss();
    }

    public void updateLayout() {
        boolean isVertical = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape shifts the window a quarter screen width to the left and sizes it from the
        // screen height.
        if (isVertical) {
            layoutParams.x = (int) (-getScreenWidth() * 0.25);
            layoutParams.y = 0;
            layoutParams.width = (int) (getScreenHeight() * 0.71f);
            layoutParams.height = (int) (getScreenHeight() * 0.8f);
        } else {
            layoutParams.width = (int) (getScreenWidth() * 0.71f);
            layoutParams.height = (int) (getScreenWidth() * 0.8f);
            layoutParams.x = 0;
            // In portrait this places the top edge a quarter screen width below the screen top.
            // With W=1080 and H=2340: height 864, (2340-864)*0.5-270 = 468, so y=-468, and the top
            // edge is at 1170-468-432 = 270.
            layoutParams.y = (int) (-((getScreenHeight() - layoutParams.height) * 0.5 - getScreenWidth() * 0.25));
        }
        windowManager.updateViewLayout(floatView, layoutParams);
        settingsPanel.updatePosition();
        listPanel.updatePosition();
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isVisible() {
        return floatView.getVisibility() == View.VISIBLE;
    }

    public void loadContent() {
        // A missing file leaves the title and text empty instead of failing.
        String path = TelePromptPrefs.getPath();
        String fileName = "";
        String content = "";
        if (new File(path).exists()) {
            fileName = LineListAdapter.getFileName(path);
            content = LineListAdapter.readFileText(path);
        }
        titleText.setText(fileName);
        rollText.setText(content);
        // New content always starts from the top, and the offset is reset together with the view
        // so the next tick does not jump.
        scrollOffset = 0f;
        scrollView.smoothScrollTo(0, (int) 0f);
        // Maps the stored size linearly from 10..100 onto 10..50 sp. For example, 55 becomes
        // 45*40/90+10 = 30.
        float textSize = (TelePromptPrefs.getTextSize() - 10) * 40f / 90f + 10f;
        String textColor = TelePromptPrefs.getTextColor();
        scrollSpeed = toFontScale(TelePromptPrefs.getSpeed());
        int transparency = TelePromptPrefs.getTransparency();
        // The root's drawable is taken once and reused. The same object is later moved between the
        // root and the scroll view, so colour changes reach whichever of them holds it.
        if (background == null) {
            background = (GradientDrawable) rootView.getBackground();
        }
        background.setColor(Color.parseColor(buildBackgroundColor(transparency)));
        rollText.setTextSize(textSize);
        // Adds half the text size as extra gap between lines; the multiplier stays 1.
        rollText.setLineSpacing(textSize * 0.5f, 1);
        rollText.setTextColor(Color.parseColor(textColor));
        rootView.setBackground(background);
    }

    private void initViews(View floatView) {
        rootView = floatView.findViewById(R.id.root_view);
        scrollView = floatView.findViewById(R.id.roll_float_window_scroll);
        scrollView.setFocusable(false);
        playPauseButton = floatView.findViewById(R.id.teleprompter_pause_or_play);
        bottomLayout = floatView.findViewById(R.id.teleprompter_bottom_layout);
        View backButton = floatView.findViewById(R.id.teleprompter_back);
        View playPauseLayout = floatView.findViewById(R.id.teleprompter_pause_or_play_layout);
        View settingButton = floatView.findViewById(R.id.teleprompter_setting);
        listButton = floatView.findViewById(R.id.teleprompter_list);
        titleBar = floatView.findViewById(R.id.teleprompter_top_title);
        rollText = floatView.findViewById(R.id.roll_text);
        titleText = floatView.findViewById(R.id.teleprompter_title);
        checkBoxRed = floatView.findViewById(R.id.check_box_red);
        MobileRelativeLayout zoomInLayout = floatView.findViewById(R.id.teleprompter_zoom_in);
        titleBar.setListener(new MobileRelativeLayout.DragListener() {
            @Override
            public void onPressChanged(boolean isPressed) {
                // Records the origin on both press and release; the red marker shows while the bar
                // is held.
                savedX = layoutParams.x;
                savedY = layoutParams.y;
                if (isPressed) {
                    checkBoxRed.setVisibility(View.VISIBLE);
                } else {
                    checkBoxRed.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onDragged(float dx, float dy) {
                int w0 = getScreenWidth();
                int h0 = getScreenHeight();
                // Clamps each axis so the window stays fully on screen, assuming x and y are
                // centre offsets. With W=1080 and width=766, x is limited to ±157.
                if (savedX + dx > (w0 - layoutParams.width) / 2f) {
                    dx = (w0 - layoutParams.width) / 2f - savedX;
                } else if (savedX + dx < -(w0 - layoutParams.width) / 2f) {
                    dx = -(w0 - layoutParams.width) / 2f - savedX;
                }
                if (savedY + dy > (h0 - layoutParams.height) / 2f) {
                    dy = (h0 - layoutParams.height) / 2f - savedY;
                } else if (savedY + dy < -(h0 - layoutParams.height) / 2f) {
                    dy = -(h0 - layoutParams.height) / 2f - savedY;
                }
                layoutParams.x = (int) (savedX + dx);
                layoutParams.y = (int) (savedY + dy);

                windowManager.updateViewLayout(floatView, layoutParams);
            }
        });
        zoomInLayout.setListener(new MobileRelativeLayout.DragListener() {
            @Override
            public void onPressChanged(boolean isPressed) {
                savedWidth = layoutParams.width;
                savedHeight = layoutParams.height;
                savedX = layoutParams.x;
                savedY = layoutParams.y;
            }

            @Override
            public void onDragged(float dx, float dy) {
                int w0 = getScreenWidth();
                int h0 = getScreenHeight();
                int minSize = Math.min(getScreenWidth(), getScreenHeight());

                // Width may not drop below half the shorter screen side, and may not grow past the
                // right screen edge.
                if (savedWidth + dx < 0.5f * minSize) {
                    dx = 0.5f * minSize - savedWidth;
                } else if (dx > w0 / 2f - savedX - savedWidth / 2f) {
                    dx = w0 / 2f - savedX - savedWidth / 2f;
                }
                // Height has a smaller floor, a quarter of the shorter side, and may not grow past
                // the bottom edge.
                if (savedHeight + dy < 0.25f * minSize) {
                    dy = 0.25f * minSize - savedHeight;
                } else if (dy > h0 / 2f - savedY - savedHeight / 2f) {
                    dy = h0 / 2f - savedY - savedHeight / 2f;
                }
                layoutParams.width = (int) (savedWidth + dx);
                layoutParams.height = (int) (savedHeight + dy);
                // The centre moves by half the growth, so the left and top edges stay put while
                // the right and bottom edges follow the finger.
                layoutParams.x = (int) (savedX + dx / 2f);
                layoutParams.y = (int) (savedY + dy / 2f);

                windowManager.updateViewLayout(floatView, layoutParams);
            }
        });
        rootView.setListener(new TeleprompterRelativeLayout.GestureListener() {

            @Override
            public void onDragged(float dx,float dy) {
            }

            @Override
            public void onHorizontalSpread(float width) {
            }


            @Override
            public void onVerticalSpread(float height) {
                // Grows from savedHeight, which only a zoom-handle press or construction sets, not
                // the current height.
                layoutParams.height = (int) (savedHeight + height);
                windowManager.updateViewLayout(floatView, layoutParams);
            }


            @Override
            public void onActiveChanged(boolean isActive) {

            }

            @Override
            public void onPressChanged(boolean isPressed) {
                // A press always brings the controls back. Releasing hides them again only while
                // text is scrolling, so a paused window keeps its controls.
                if (isPressed) {
                    if (bottomLayout.getVisibility() != View.VISIBLE) {
                        setChromeVisible(true);
                    }
                    savedX = layoutParams.x;
                    savedY = layoutParams.y;
                } else if (bottomLayout.getVisibility() != View.GONE && scrolling) {
                    setChromeVisible(false);
                }
            }


        });
        backButton.setOnClickListener(this::onClick);
        settingButton.setOnClickListener(this::onClick);
        playPauseLayout.setOnClickListener(this::onClick);
        listButton.setOnClickListener(this::onClick);

        settingsPanel = new SettingWindow(context, new SettingWindow.SettingListener() {
            @Override
            public void onColorChanged(String textColor) {
                rollText.setTextColor(Color.parseColor(textColor));
            }

            @Override
            public void onTransparencyChanged(int transparency) {
                background.setColor(Color.parseColor(buildBackgroundColor(transparency)));
                // Applies the colour to the view that currently carries the background: the scroll
                // view when the controls are hidden, otherwise the root, as in setChromeVisible.
                if (bottomLayout.getVisibility() != View.VISIBLE) {
                    scrollView.setBackground(background);
                } else {
                    rootView.setBackground(background);
                }
            }

            @Override
            public void onSpeedChanged(float speed) {
                // Converts a speed setting into pixels per tick; for example, 50 gives 50*4*0.01 =
                // 2 pixels every 20 ms.
                scrollSpeed = toFontScale(speed);
            }

            @Override
            public void onSizeChanged(float textSize) {
                rollText.setTextSize(textSize);
                rollText.setLineSpacing(textSize * 0.5f, 1);
            }
        });
        listPanel = new LineListWindow(context);
        // loadContent needs rootView, rollText and titleText, so it must stay after the lookups
        // above.
        loadContent();
        settingsPanel.create();
        listPanel.create();
    }

    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.teleprompter_back:
                hideWindow(true);
                EventTracker.trackTeleClose(context);
                return;
            case R.id.teleprompter_pause_or_play_layout:
                togglePlay();
                return;
            case R.id.teleprompter_list:
                // The list and settings panels never stay open together: opening either one first
                // hides the other.
                settingsPanel.hide(true);
                if (listPanel.isVisible()) {
                    listPanel.hide(true);
                } else {
                    listPanel.show();
                    EventTracker.trackTeleSelect(context);
                }
                break;
            case R.id.teleprompter_setting:
                listPanel.hide(true);
                if (settingsPanel.isVisible()) {
                    settingsPanel.hide(true);
                } else {
                    settingsPanel.show();
                    EventTracker.trackTeleSet(context);
                }
                return;
        }
    }

    // Maps a transparency percentage to an alpha value over a dark gray background
    private String buildBackgroundColor(int transparency) {
        // Converts a transparency percentage to a two-digit alpha in hex. For example, 30 gives
        // 70*255/100 = 178, which is b2 and yields #b21B1B1B; 100 gives 0, padded to 00.
        String transparencyHex = Integer.toHexString((100 - transparency) * 255 / 100);
        return "#" + (transparencyHex.length() < 2 ? "0" + transparencyHex : transparencyHex) + "1B1B1B";
    }

    private void setChromeVisible(boolean isVisible) {
        // With the controls shown, the root draws the background around the whole window. With
        // them hidden, only the scroll view draws it and the scroll bar is turned off.
        if (isVisible) {
            bottomLayout.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            scrollView.setBackgroundResource(0);
            rootView.setBackground(background);
            scrollView.setVerticalScrollBarEnabled(true);
        } else {
            bottomLayout.setVisibility(View.INVISIBLE);
            titleBar.setVisibility(View.INVISIBLE);
            scrollView.setBackground(background);
            rootView.setBackgroundResource(0);
            scrollView.setVerticalScrollBarEnabled(false);
        }
    }

    public void hideWindow(boolean immediately) {
        // Hiding always stops the scroll chain, so a hidden window never keeps advancing.
        pause();
        if (immediately) {
            shown = false;
        }
        // GONE keeps the view attached to the WindowManager, so show() can bring it back without
        // adding it again.
        floatView.setVisibility(View.GONE);
        listPanel.hide(immediately);
        settingsPanel.hide(immediately);
    }

    public void hideList() {
        listPanel.hide(true);
    }

    public void setListEnabled(boolean enabled) {
        // Passing true dims the button to 40% and disables it; passing false restores it.
        listButton.setAlpha(enabled ? 0.4f : 1f);
        listButton.setEnabled(!enabled);
    }

    public void hideAllPanels() {
        listPanel.hide(true);
        settingsPanel.hide(true);
    }

    // Names TeleprompterService calls, mapped onto this window's own members.
    public boolean isShowing() {
        return isShown();
    }

    public void hide(boolean immediately) {
        hideWindow(immediately);
    }

    // Hidden by hide(false) (still shown, view gone), not closed by the user.
    public boolean isHidden() {
        return isShown() && !isVisible();
    }

    public void hideSettingsOrList() {
        hideAllPanels();
    }

    public void refreshView() {
        refresh();
        // Reloads the list entries only when the list panel reports it is showing.
        if (listPanel.isShowing()) {
            listPanel.reloadList();
        }
    }

    public void startAutoScroll() {
        play();
    }

    public void switchOrientation() {
        updateLayout();
    }

    public void resetScroll() {
        // Resets the offset together with the view so the next tick continues from the top.
        scrollOffset = 0;
        scrollView.smoothScrollTo(0, 0);
    }

    // Greys out script switching (list button and the list's add button) while recording.
    public void setAshBackground(boolean ash) {
        setListEnabled(ash);
        listPanel.updateAddButton(ash);
    }

    private float toFontScale(float scale) {
        // Scales a 0..100 setting by 0.04, giving up to 4 pixels per 20 ms tick.
        return scale * 4 * 0.01f;
    }


}
