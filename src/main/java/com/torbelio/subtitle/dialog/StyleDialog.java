/*
 * Bottom-sheet picker for subtitle text size, colour and vertical position, inflated once per
 * instance with a landscape or portrait layout. Colour and position clicks go through onClick into
 * applyColor or applyAlignment. These redraw the selection marks, store the value and notify
 * StyleListener at once, while the seek bar reports size changes live. Confirm closes the dialog
 * and passes the stored size, colour and alignment to onConfirm. Every cancel calls onCancel,
 * including the ones from the keyboard and confirm buttons, so the listener must be set before the
 * dialog can be cancelled.
 */
package com.torbelio.subtitle.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbelio.mike.R;
import com.torbelio.library.utils.ScreenUtils;

/**
 * 字幕样式设置弹框。
 */
public class StyleDialog implements View.OnClickListener {

    private Activity activity;
    private Dialog dialog;
    private StyleListener listener;
    /**
     * Progress is the text size minus 10, so progress 4 means size 14.
     */
    private SeekBar sizeSeekBar;

    private View contentView;
    private View blackMark;
    private View whiteMark;
    private View orangeMark;
    private View pinkMark;
    private View yellowMark;
    private View greenMark;
    private View blueMark;
    private View purpleMark;
    private View topMark;
    private View centerMark;
    private View bottomMark;
    private TextView topText;
    private TextView centerText;
    private TextView bottomText;
    /**
     * The stored size, colour and alignment are what onConfirm receives. Size reaches this field
     * only when a seek-bar drag ends or applyTextSize runs.
     */
    private int textSize = 14;
    private String color = "#FFFFFF";
    // 0：顶部，1：居中，2：底部
    private int alignment = 2;

    public StyleDialog(Activity activity) {
        this.activity = activity;
        createDialog();
    }

    private void createDialog() {
        dialog = new Dialog(activity, R.style.ActionSheetStyle);
        // contentView is null on the constructor's only call, so the layout is inflated and bound
        // once per instance.
        if (contentView == null) {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                contentView = LayoutInflater.from(activity).inflate(R.layout.subtitle_style_dialog_land, null);
            } else {
                contentView = LayoutInflater.from(activity).inflate(R.layout.subtitle_stytle_dialog, null);
            }
            bindViews(contentView);
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(contentView, layoutParams);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        // Removes decor padding and widens the window to the screen width so the sheet spans edge
        // to edge at the bottom.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParamsWindow = window.getAttributes();
        layoutParamsWindow.width = ScreenUtils.getScreenSize(activity).x;
        dialog.onWindowAttributesChanged(layoutParamsWindow);

        // There is no null check here, so a listener must be set before any cancel: a touch
        // outside, back, or the keyboard and confirm buttons.
        dialog.setOnCancelListener(dialog -> listener.onCancel());
    }

    /**
     * Sets the stored size and moves the seek bar to textSize - 10. If the progress actually
     * changes, onProgressChanged fires and the listener gets onTextSizeChanged with the same size.
     * Sizes below 10 give negative progress, which the seek bar clamps to its minimum.
     */
    public void applyTextSize(int textSize) {
        this.textSize = textSize;
        sizeSeekBar.setProgress(textSize - 10);
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Keyboard and confirm cancel the dialog, then call the listener. Colour ids map to fixed
     * #RRGGBB strings, and position ids map to 0 (top), 1 (centre) and 2 (bottom).
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_keyboard:
                dialog.cancel();
                if (listener != null) {
                    listener.onKeyboardSwitch();
                }
                break;
            case R.id.confirm:
                dialog.cancel();
                if (listener != null) {
                    // Passes the stored values, so the size is the one from the last completed
                    // drag or applyTextSize.
                    listener.onConfirm(textSize, color, alignment);
                }
                break;
            case R.id.black_subtitle:
                applyColor("#000000");
                break;
            case R.id.white_subtitle:
                applyColor("#FFFFFF");
                break;
            case R.id.orange_subtitle:
                applyColor("#FF6564");
                break;
            case R.id.yellow_subtitle:
                applyColor("#FFE14C");
                break;
            case R.id.pink_subtitle:
                applyColor("#FE619E");
                break;
            case R.id.blue_subtitle:
                applyColor("#82B3F2");
                break;
            case R.id.green_subtitle:
                applyColor("#93ED8A");
                break;
            case R.id.purple_subtitle:
                applyColor("#D88AF0");
                break;
            case R.id.select_top_click:
                applyAlignment(0);
                break;
            case R.id.select_center_click:
                applyAlignment(1);
                break;
            case R.id.select_bottom_click:
                applyAlignment(2);
                break;
            default:
                break;
        }
    }

    /**
     * Clears all three marks and resets the labels to white, then highlights the chosen one in
     * red. A value outside 0-2 leaves nothing highlighted but is still stored and reported.
     */
    private void applyAlignment(int alignment) {
        topMark.setVisibility(View.INVISIBLE);
        centerMark.setVisibility(View.INVISIBLE);
        bottomMark.setVisibility(View.INVISIBLE);
        topText.setTextColor(Color.WHITE);
        centerText.setTextColor(Color.WHITE);
        bottomText.setTextColor(Color.WHITE);
        switch (alignment) {
            case 0:
                topMark.setVisibility(View.VISIBLE);
                topText.setTextColor(Color.parseColor("#E6372E"));
                break;
            case 1:
                centerMark.setVisibility(View.VISIBLE);
                centerText.setTextColor(Color.parseColor("#E6372E"));
                break;
            case 2:
                bottomMark.setVisibility(View.VISIBLE);
                bottomText.setTextColor(Color.parseColor("#E6372E"));
                break;
            default:
                break;
        }
        this.alignment = alignment;
        if (listener != null) {
            listener.onAlignmentChanged(alignment);
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 获取内容高度
     *
     * @return 内容视图高度，未创建时为 0
     */
    public int getContentHeight() {
        // getHeight is 0 until the view has been laid out, so a real height needs the dialog to
        // have been shown.
        return contentView == null ? 0 : contentView.getHeight();
    }

    /**
     * Hides all eight marks, then matches the string exactly to pick one to show. The match is
     * case-sensitive, so "#ffffff" selects nothing. An unmatched colour is still stored and sent
     * to onColorChanged.
     */
    private void applyColor(String s) {
        blackMark.setVisibility(View.INVISIBLE);
        whiteMark.setVisibility(View.INVISIBLE);
        orangeMark.setVisibility(View.INVISIBLE);
        pinkMark.setVisibility(View.INVISIBLE);
        yellowMark.setVisibility(View.INVISIBLE);
        greenMark.setVisibility(View.INVISIBLE);
        blueMark.setVisibility(View.INVISIBLE);
        purpleMark.setVisibility(View.INVISIBLE);
        // The index only links the colour string to its mark, and -1 means no mark is shown.
        int select = -1;
        switch (s) {
            case "#000000":
                select = 0;
                break;
            case "#FFFFFF":
                select = 1;
                break;
            case "#FF6564":
                select = 2;
                break;
            case "#FE619E":
                select = 3;
                break;
            case "#FFE14C":
                select = 4;
                break;
            case "#93ED8A":
                select = 5;
                break;
            case "#82B3F2":
                select = 6;
                break;
            case "#D88AF0":
                select = 7;
                break;
            default:
                break;
        }
        switch (select) {
            case 0:
                blackMark.setVisibility(View.VISIBLE);
                break;
            case 1:
                whiteMark.setVisibility(View.VISIBLE);
                break;
            case 2:
                orangeMark.setVisibility(View.VISIBLE);
                break;
            case 3:
                pinkMark.setVisibility(View.VISIBLE);
                break;
            case 4:
                yellowMark.setVisibility(View.VISIBLE);
                break;
            case 5:
                greenMark.setVisibility(View.VISIBLE);
                break;
            case 6:
                blueMark.setVisibility(View.VISIBLE);
                break;
            case 7:
                purpleMark.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        this.color = s;
        if (listener != null) {
            listener.onColorChanged(s);
        }
    }

    /**
     * Works like a user click: it updates the marks, stores the colour and notifies the listener.
     */
    public void setColor(String color) {
        applyColor(color);
    }

    /**
     * Like setColor, this also notifies the listener as if the user had picked the position.
     */
    public void setAlignment(int align) {
        applyAlignment(align);
    }

    public void setListener(StyleListener listener) {
        this.listener = listener;
    }

    /**
     * Registers this as the click handler for every selectable button. It also caches the mark
     * views and labels that applyColor and applyAlignment toggle.
     */
    private void bindViews(View contentView) {
        contentView.findViewById(R.id.switch_keyboard).setOnClickListener(this);
        contentView.findViewById(R.id.confirm).setOnClickListener(this);
        contentView.findViewById(R.id.black_subtitle).setOnClickListener(this);
        contentView.findViewById(R.id.white_subtitle).setOnClickListener(this);
        contentView.findViewById(R.id.orange_subtitle).setOnClickListener(this);
        contentView.findViewById(R.id.yellow_subtitle).setOnClickListener(this);
        contentView.findViewById(R.id.pink_subtitle).setOnClickListener(this);
        contentView.findViewById(R.id.blue_subtitle).setOnClickListener(this);
        contentView.findViewById(R.id.green_subtitle).setOnClickListener(this);
        contentView.findViewById(R.id.purple_subtitle).setOnClickListener(this);
        contentView.findViewById(R.id.select_top_click).setOnClickListener(this);
        contentView.findViewById(R.id.select_center_click).setOnClickListener(this);
        contentView.findViewById(R.id.select_bottom_click).setOnClickListener(this);
        blackMark = contentView.findViewById(R.id.select_black);
        whiteMark = contentView.findViewById(R.id.select_white);
        orangeMark = contentView.findViewById(R.id.select_orange);
        pinkMark = contentView.findViewById(R.id.select_pink);
        yellowMark = contentView.findViewById(R.id.select_yellow);
        greenMark = contentView.findViewById(R.id.select_green);
        blueMark = contentView.findViewById(R.id.select_blue);
        purpleMark = contentView.findViewById(R.id.select_purple);
        topMark = contentView.findViewById(R.id.select_top);
        centerMark = contentView.findViewById(R.id.select_center);
        bottomMark = contentView.findViewById(R.id.select_bottom);
        topText = (TextView) contentView.findViewById(R.id.select_top_text);
        centerText = (TextView) contentView.findViewById(R.id.select_center_text);
        bottomText = (TextView) contentView.findViewById(R.id.select_bottom_text);
        sizeSeekBar = (SeekBar) contentView.findViewById(R.id.sb_text_size);
        // Drag progress is reported live as progress + 10. The stored textSize updates only when
        // the drag ends, so onConfirm gets the released value.
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onTextSizeChanged(progress + 10);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                textSize = seekBar.getProgress() + 10;
            }
        });
    }

    /**
     * onAlignmentChanged, onColorChanged and onTextSizeChanged fire on every change, including set
     * calls. onConfirm carries the final choice. onKeyboardSwitch fires from the keyboard button
     * after the dialog is cancelled, and onCancel follows any cancel of the dialog.
     */
    public interface StyleListener {

        void onKeyboardSwitch();

        void onAlignmentChanged(int align);

        void onConfirm(int textSize, String color, int alignment);

        void onColorChanged(String color);

        void onTextSizeChanged(int textSize);

        void onCancel();

    }

}
