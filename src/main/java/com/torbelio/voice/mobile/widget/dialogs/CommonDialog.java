/*
 * Provides one reusable dialog whose single inflated layout serves as a message, text-input or
 * progress dialog, depending on which views the setters show. The static show* factories set the
 * shared width ratio, build through createDialog, chain setters and call show(). Width and offsets
 * are computed once in the constructor from the orientation and dialogWidthRatio. Button handlers
 * dismiss the dialog and call the caller's listener, and the input-confirm handler first refuses
 * empty input. Every dismissal is forwarded to an optional DismissListener.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbelio.library.percent.PercentLinearLayout;
import com.torbelio.mike.R;
import com.torbelio.voice.recording.utils.WindowUtils;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.solvifen.util.ResourceUtils;
import com.solvifen.util.ToastUtil;

public class CommonDialog {

    /**
     * Static and read only in the constructor, so each factory assigns it before constructing. A
     * dialog built directly with the constructor gets whatever value the last factory left.
     */
    private static float dialogWidthRatio = 0.94f;
    private Activity activity;
    private Dialog dialog=null;
    private View contentView;
    private TextView titleView, messageView;
    private View editorLayout, deleteLayout, buttonLayout;
    private EditText editText;
    private View progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private Button confirmButton, cancelButton;
    /**
     * Measured in the filter's units (1 per ASCII char, 2 per other UTF-16 char). It takes effect
     * only once setMaxLength installs lengthFilter, and the filter reads it on every edit.
     */
    private int maxLength = 28;
    private DismissListener dismissListener;

    // Limits input length, counting non-ASCII characters as two
    private InputFilter lengthFilter = (source, start, end, dest, dstart, dend) -> {
        // Only the existing text outside the replaced range is counted. Worked example:
        // maxLength 5, dest "abc", typed "你好". Count goes 3 → 5 → 7. The second character is
        // dropped, so "你" is inserted.
        int dindex = 0;
        int count = 0;
        // The loop stops early once the kept text already exceeds the limit.
        while (count <= maxLength && dindex < dest.length()) {

            char c = dest.charAt(dindex++);
            // dindex has already advanced, so this skips the char at dindex−1 when it lies in the
            // replaced range [dstart, dend).
            if (dindex > dstart && dindex <= dend) {
                continue;
            }
            if (c < 128) {
                count = count + 1;
            } else {
                count = count + 2;
            }
        }
        // If the kept text is already over the limit, all new input is rejected.
        if (count > maxLength) {
            return "";
        }
        int sindex = 0;
        while (count <= maxLength && sindex < source.length()) {
            char c = source.charAt(sindex++);
            if (c < 128) {
                count = count + 1;
            } else {
                count = count + 2;
            }
        }
        // The loop stops right after the char that crossed the limit, so stepping back one drops
        // it.
        if (count > maxLength) {
            sindex--;
        }
        return source.subSequence(0, sindex);
    };

    public CommonDialog(Activity context) {
        this(context, false, false);
    }

    private void bindViews(View view) {
        this.buttonLayout = view.findViewById(R.id.pll_btn);
        this.confirmButton = (Button)view.findViewById(R.id.confirm_btn);
        this.cancelButton = (Button) view.findViewById(R.id.cancel_btn);
        this.messageView = (TextView) view.findViewById(R.id.tv_message);
        this.editText = (EditText)view.findViewById(R.id.et_message);
        this.titleView = (TextView) view.findViewById(R.id.tv_title);
        this.editorLayout = view.findViewById(R.id.ll_editor);
        this.deleteLayout = view.findViewById(R.id.fl_delete);
        // The clear button empties the field and puts focus back in it so typing can resume.
        deleteLayout.setOnClickListener((v) -> {
            editText.setText("");
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
        });
        this.progressLayout = view.findViewById(R.id.pll_progress);
        this.progressBar = (ProgressBar)view.findViewById(R.id.progressbar);
        this.progressText = (TextView)view.findViewById(R.id.tv_progress);
    }

    /**
     * An empty or null title hides the view; a non-empty title sets the text but does not make a
     * hidden view visible again.
     */
    public CommonDialog setTitle(String title) {
        if (!TextUtils.isEmpty(title)){
            titleView.setText(title);
        } else {
            ApiUtils.setViewVisible(titleView, false);
        }
        return this;
    }

    public CommonDialog setProgressVisible(boolean visible) {
        ApiUtils.setViewVisible(this.progressLayout, visible);
        return this;
    }

    /**
     * Acts only if the editor is visible when called. After 50 ms it focuses the field, puts the
     * caret at the end and asks the input method to show the keyboard.
     */
    public void showKeyboard() {
        if (editText != null && editorLayout.getVisibility() == View.VISIBLE){
            editText.postDelayed(() -> {
                this.editText.setFocusable(true);
                this.editText.setFocusableInTouchMode(true);
                this.editText.requestFocus();
                this.editText.setSelection(editText.getText().toString().length());
                InputMethodManager manager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(this.editText, 0);
            },50);
        }
    }
    /**
     * isBottom chooses both the window style and bottom gravity. cancelable governs both
     * touch-outside and back-key cancelling.
     */
    public CommonDialog(Activity context, boolean isBottom, boolean cancelable) {
        activity = context;
        int orientation = activity.getResources().getConfiguration().orientation;
        dialog = new Dialog(activity, isBottom ? R.style.ActionSheetDialogStyle : R.style.CustomProgressDialog);
        if (contentView == null) {
            contentView = LayoutInflater.from(activity).inflate(R.layout.layout_ksong_dialog, null);
            bindViews(contentView);
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(contentView, params);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);

        if (isBottom) {
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }

        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Worked portrait example: with a window x size of 1080 and ratio 0.94, the width is 1015
        // px and the y offset is 1080 × 3 / 100 = 32 in integer math. The landscape branch uses
        // the y components of both sizes and puts the offset on x.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            windowParams.x = ResourceUtils.getScreenSize().y * 3 / 100;
            windowParams.y = 0;
            windowParams.width = (int) (WindowUtils.getWindowSize(activity).y* dialogWidthRatio);
        } else {
            windowParams.x = 0;
            windowParams.y = ResourceUtils.getScreenSize().x * 3 / 100;
            windowParams.width = (int) (WindowUtils.getWindowSize(activity).x * dialogWidthRatio);
        }

        dialog.onWindowAttributesChanged(windowParams);
        dialog.setOnDismissListener(dialogInterface-> {
            if(dismissListener != null) {
                dismissListener.onDismiss();
            }
        } );
    }

    /**
     * Repeated calls do not re-show an open dialog, but the keyboard is requested on each call.
     */
    public void show() {
        if (dialog!= null && !dialog.isShowing()) {
            dialog.show();
        }
        showKeyboard();
    }


    public CommonDialog setMessageGravity(boolean left) {
        if (messageView != null) {
            // The cast requires the message view's parent to be a PercentLinearLayout.
            LinearLayout.LayoutParams params = (PercentLinearLayout.LayoutParams)messageView.getLayoutParams();
            params.gravity = left ? Gravity.START : Gravity.CENTER;
            messageView.setLayoutParams(params);
        }
        return this;
    }

    public boolean isShowing() {
        return dialog!= null && dialog.isShowing();
    }


    /**
     * With a listener, empty input (and no hint, see getInputText) shows a toast and keeps the
     * dialog open. The listener runs before any dismiss. With a null listener nothing is
     * validated.
     */
    public CommonDialog setConfirmInputListener(int textColor, InputConfirmListener listener, boolean autoDismiss) {
        confirmButton.setTextColor(textColor);
        confirmButton.setOnClickListener(v -> {
            if (listener != null) {
                String text = getInputText();
                if (TextUtils.isEmpty(text)) {
                    ToastUtil.showResourceShort(R.string.str_please_input_new_name);
                    return;
                }else{
                    listener.onConfirm(text);
                }
            }
            if (autoDismiss) {
                dismiss();
            }
        });
        return this;
    }

    public CommonDialog setEditMode(boolean isEditor) {
        ApiUtils.setViewVisible(editorLayout, isEditor);
        ApiUtils.setViewVisible(messageView, !isEditor);
        return this;
    }

    /**
     * Replaces every existing input filter on the field with lengthFilter.
     */
    private CommonDialog setMaxLength(int length) {
        this.maxLength = length;
        editText.setFilters(new InputFilter[]{lengthFilter});
        return this;
    }

    /**
     * The caller's listener runs first, and the dialog is always dismissed afterwards.
     */
    public CommonDialog setConfirmButton(String text, int textColor, View.OnClickListener listener) {
        confirmButton.setText(text);
        confirmButton.setTextColor(textColor);
        confirmButton.setOnClickListener(v-> {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
        });
        return this;
    }

    public CommonDialog setConfirmStyle(int textColor, View.OnClickListener listener) {
        confirmButton.setTextColor(textColor);
        return setConfirmListener(listener);
    }

    public CommonDialog setCancelListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(v->{
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
        });
        return this;
    }

    /**
     * Here the order is reversed: the dialog is dismissed first, then the listener runs.
     */
    public CommonDialog setConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(v-> {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
        });
        return this;
    }

    public CommonDialog setCancelButton(String text, int textColor, View.OnClickListener listener) {
        cancelButton.setText(text);
        cancelButton.setTextColor(textColor);
        cancelButton.setOnClickListener(v-> {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
        });
        return this;
    }

    public CommonDialog setCancelVisible(boolean visible) {
        ApiUtils.setViewVisible(cancelButton, visible);
        return this;
    }

    /**
     * Animates the bar on API 24 and later. The label shows the raw value, so it is a true
     * percentage only when the max is 100; with max 200 and progress 50 it reads "50%" while the
     * bar is a quarter full.
     */
    public void setProgress(int progress){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            progressBar.setProgress(progress, true);
        }else{
            progressBar.setProgress(progress);
        }
        this.progressText.setText(progress+"%");
    }

    public CommonDialog setButtonsVisible(boolean visible) {
        ApiUtils.setViewVisible(this.buttonLayout, visible);
        return this;
    }

    public CommonDialog setProgressMax(int progressMax) {
        progressBar.setMax(progressMax);
        return this;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Writes both the message view and the input field, so a message passed to an edit dialog
     * becomes its initial text.
     */
    public CommonDialog setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
        if (editText != null) {
            editText.setText(message);
        }
        return this;
    }

    public CommonDialog setInputText(String message) {
        if (editText != null) {
            editText.setText(message);
        }
        return this;
    }
    /**
     * Falls back to the hint when the field is empty. A confirm on an empty field with a hint
     * therefore passes the hint on.
     */
    public String getInputText() {
        if (editText == null) {
            return "";
        }
        if (!TextUtils.isEmpty(editText.getText())) {
            return editText.getText().toString();
        } else if (!TextUtils.isEmpty(editText.getHint())) {
            return editText.getHint().toString();
        }
        return "";
    }


    public CommonDialog setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    /**
     * The autoDismiss argument is passed to the constructor as its cancelable flag, deciding
     * back-key and touch-outside cancelling.
     */
    private static CommonDialog createDialog(Activity context, boolean isBottom, String title, String message, View.OnClickListener cancelListener, boolean autoDismiss) {
        return new CommonDialog(context, isBottom, autoDismiss).
                setTitle(title).
                setMessage(message).
                setCancelListener(cancelListener);
    }

    /**
     * The dialog is always cancelable here; the autoDismiss argument only controls whether a
     * successful confirm closes it. The message goes in as the input text, capped by length.
     */
    public static CommonDialog showEditDialog(Activity context, String title, String message, int length, InputConfirmListener editListener, boolean autoDismiss) {
        dialogWidthRatio = 0.94f;
        CommonDialog alertDialog =   createDialog(context, false, title, null, null, true).
                setInputText(message).
                setMaxLength(length).
                setConfirmInputListener(Color.parseColor("#333333"), editListener, autoDismiss).
                setEditMode(true);
        alertDialog.show();
        return alertDialog;
    }


    /**
     * The message reaches the input field through setMessage, and a successful confirm always
     * dismisses the dialog.
     */
    public static void showEditDialogWithDismiss(Activity context, String title, String message, InputConfirmListener editListener, DismissListener dismissListener) {
        dialogWidthRatio = 0.94f;
        createDialog(context, false, title, message, null, true).
                setConfirmInputListener(Color.parseColor("#333333"), editListener, true).
                setOnDismissListener(dismissListener).
                setEditMode(true).show();
    }


    /**
     * A bottom sheet with a red confirm button that dismisses and then calls dangerListener, plus
     * a cancel button that only dismisses.
     */
    public static CommonDialog showDangerDialog(Activity context, String title,String message, View.OnClickListener dangerListener) {
        dialogWidthRatio = 0.94f;
        CommonDialog alertDialog = createDialog(context, true, title, message, null, true).
                setConfirmStyle(Color.parseColor("#FE5A57"), dangerListener).
                setEditMode(false);
        alertDialog.show();
        return alertDialog;
    }


    /**
     * The confirm button calls the listener and then dismisses; the cancel button only dismisses.
     */
    public static void showTwoButtonDialog(Activity context, String title,String message, String confirmText, String cancelText, View.OnClickListener listener) {
        dialogWidthRatio = 0.94f;
        createDialog(context, true, title, message, null, true).
                setConfirmButton(confirmText, Color.parseColor("#FE5A57"), listener).
                setCancelButton(cancelText, Color.parseColor("#333333"), null).
                setEditMode(false).show();
    }


    /**
     * A message-only bottom dialog with a single confirm button.
     */
    public static CommonDialog showNoticeDialog(Activity context, String message, View.OnClickListener confirmListener) {
        dialogWidthRatio = 0.94f;
        CommonDialog alertDialog =  createDialog(context, true, null, message, null, true).
                setConfirmStyle(Color.parseColor("#333333"), confirmListener).
                setEditMode(false).
                setCancelVisible(false);
        alertDialog.show();
        return alertDialog;
    }


    /**
     * A single custom-labelled button runs the listener and then dismisses.
     */
    public static void showCustomButtonDialog(Activity context, String title, String message, String buttonText, int color, View.OnClickListener listener) {
        dialogWidthRatio = 0.94f;
        createDialog(context, true, title, message, null, true).
                setConfirmButton(buttonText, color, listener).
                setCancelVisible(false).
                setEditMode(false).show();
    }

    public static CommonDialog showCustomButtonDialogWithDismiss(Activity context, String title, String message, String buttonText, int color, View.OnClickListener listener, DismissListener dismissListener) {
        dialogWidthRatio = 0.94f;
        CommonDialog alertDialog =  createDialog(context, true, title, message, null, true).
                setConfirmButton(buttonText, color, listener).
                setOnDismissListener(dismissListener).
                setCancelVisible(false).
                setEditMode(false);
        alertDialog.show();
        return alertDialog;
    }


    /**
     * Uses the centred style (isBottom false) with a narrower 0.8 width ratio. left chooses start
     * or centre alignment for the message.
     */
    public static CommonDialog showBottomDialog(Activity context, String message, boolean cancelVisible, View.OnClickListener confirmListener, DismissListener dismissListener, boolean left) {
        dialogWidthRatio = 0.8f;
        CommonDialog alertDialog = createDialog(context, false, null, message, null, true).
                setConfirmStyle(Color.parseColor("#333333"), confirmListener).
                setOnDismissListener(dismissListener).
                setEditMode(false).
                setMessageGravity(left).
                setCancelVisible(cancelVisible);
        alertDialog.show();
        return alertDialog;
    }

    public static CommonDialog showBottomDialogWithCancel(Activity context, String message, boolean isBottom, boolean cancelVisible, View.OnClickListener confirmListener, DismissListener dismissListener, boolean left) {
        dialogWidthRatio = 0.8f;
        CommonDialog alertDialog = createDialog(context, isBottom, null, message, null, true).
                setConfirmStyle(Color.parseColor("#333333"), confirmListener).
                setOnDismissListener(dismissListener).
                setEditMode(false).
                setMessageGravity(left).
                setCancelVisible(cancelVisible);
        alertDialog.show();
        return alertDialog;
    }
    /**
     * The dialog cannot be cancelled and has no buttons. The caller must push updates through
     * setProgress and close it with dismiss().
     */
    public   static CommonDialog showProgressDialog(Activity context, String message, int progressMax) {
        dialogWidthRatio = 0.94f;
        CommonDialog alertDialog =createDialog(context, true, null, message, null, false).
                setEditMode(false).
                setButtonsVisible(false).
                setProgressMax(progressMax).
                setProgressVisible(true);
        alertDialog.setProgress(0);
        alertDialog.show();
        return alertDialog;

    }
    /**
     * text is the field's content, or its hint when the field is empty; it is never empty.
     */
    public interface InputConfirmListener {
        void onConfirm(String text);
    }
}
