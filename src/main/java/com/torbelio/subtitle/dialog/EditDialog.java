/*
 * Builds and immediately shows a bottom-anchored text editor dialog, then reports edits through
 * EditListener. Text changes and Enter both call onTextConfirmed, and the style button closes the
 * dialog and calls onStyleRequested. A global layout listener on the activity's decor view cancels
 * the dialog once the visible window area grows past the first height it measured. That listener
 * is added on show and removed on dismiss.
 */
package com.torbelio.subtitle.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.torbelio.mike.R;
import com.solvifen.util.ResourceUtils;

/**
 * 字幕编辑弹窗。
 */
public class EditDialog {

    private Activity activity;
    private Dialog dialog;
    private EditText editText;
    private EditListener listener;
    private String text = "";

    /**
     * The dialog is already visible when the constructor returns, because createDialog calls show.
     */
    public EditDialog(Activity activity) {
        this.activity = activity;
        createDialog();
    }

    private void bindViews(View contentView) {
        editText = (EditText) contentView.findViewById(R.id.edit_subtitle);
        Button button = (Button) contentView.findViewById(R.id.change_subtitle_style);

        button.setOnClickListener(v -> {
            dialog.cancel();
            if (listener != null) {
                listener.onStyleRequested();
            }
        });

        // Enter on key down confirms the current text and closes the dialog. Returning false lets
        // the EditText still handle the key.
        editText.setOnKeyListener((view1, i, event) -> {
            if (KeyEvent.KEYCODE_ENTER == i && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (listener != null) {
                    listener.onTextConfirmed(editText.getText().toString());
                }
                dialog.cancel();
            }
            return false;
        });

        editText.addTextChangedListener(textWatcher);

        // -1 means no baseline yet. The first layout pass after registration records the visible
        // height, and later passes compare against that fixed value.
        lastWindowHeight = -1;
        layoutListener = () -> {
            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            if (lastWindowHeight == -1) {
                lastWindowHeight = rect.height();
            } else {
                // A taller visible frame than the baseline cancels the open dialog. The dismiss
                // listener then removes this listener until the next show.
                if (rect.height() > lastWindowHeight) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }
        };
        // Added here directly because the dialog is already showing, so the show listener set
        // below does not fire for that first show.
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        dialog.setOnShowListener(d -> activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener));
        dialog.setOnDismissListener(d -> activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener));

        // At construction, text is still "", so the field starts empty. Whitespace-only text is
        // also shown as empty.
        if ("".equals(text.trim())) {
            editText.setText("");
        } else {
            editText.setText(text);
        }

        focusEditText(editText);
    }

    private int lastWindowHeight;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Reports every change as confirmed text, including changes made by setText, so the listener
     * sees each keystroke.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (listener != null) {
                listener.onTextConfirmed(s.toString());
            }
        }
    };

    private void createDialog() {
        Display display;
        dialog = new Dialog(activity, R.style.ActionSheetStyle);
        View contentView;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentView = LayoutInflater.from(activity).inflate(R.layout.layout_edit_dialog_land, null);
        } else {
            contentView = LayoutInflater.from(activity).inflate(R.layout.layout_edit_dialog, null);
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(contentView, layoutParams);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        windowLayoutParams.x = ResourceUtils.getScreenSize().x;
        dialog.onWindowAttributesChanged(windowLayoutParams);
        dialog.show();
        WindowManager windowManager = activity.getWindowManager();
        display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams layoutParamsDialog = dialog.getWindow().getAttributes();
        // The window width is set to the full display width after show. bindViews runs last, once
        // the dialog is visible.
        layoutParamsDialog.width = display.getWidth();
        dialog.getWindow().setAttributes(layoutParamsDialog);
        bindViews(contentView);
    }

    public void show() {
        dialog.show();
    }

    /**
     * Updates both the stored text and the field. The field change fires the TextWatcher, so a set
     * listener also receives onTextConfirmed with this text.
     */
    public void setText(String text) {
        this.text = text;
        editText.setText(text);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setListener(EditListener listener) {
        this.listener = listener;
    }

    private void focusEditText(EditText editText) {
        // Focus and the keyboard request wait 50 ms. The caret is placed at the end of the
        // existing text.
        editText.postDelayed(() -> {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.setSelection(editText.getText().toString().length());
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }, 50);

    }

    public interface EditListener {

        void onStyleRequested();

        void onTextConfirmed(String text);

    }

}
