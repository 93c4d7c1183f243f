/*
 * Bottom-anchored action sheets are built on an Android Dialog whose content view each subclass
 * supplies through createContentView. The dialog is built lazily: the first show() calls
 * createDialog, and later calls reuse the same dialog and view. The window spans the full width,
 * hugs the bottom-left and has no background dim. Back presses dismiss the sheet, and fresh volume
 * key presses report the current volume percentage to the onVolumeKey hook. Dismissals of any kind
 * are forwarded to an optional DismissListener.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torbelio.mike.R;
import com.solvifen.util.DeviceUtil;

public abstract class ActionSheetBuilder {

    protected Activity activity;
    protected String title;
    protected String message;
    protected boolean showTitle;

    protected abstract View createContentView(LayoutInflater inflater);

    protected abstract ActionSheetBuilder setMessage(String message);

    protected abstract ActionSheetBuilder setFullWidth(boolean fullWidth);

    private Dialog dialog;
    private WindowManager.LayoutParams windowParams;
    private Window window;
    /**
     * Read only inside createDialog, so setCancelable has an effect only if called before the
     * first show(). It controls touch-outside cancelling only, because the key listener below
     * dismisses on Back regardless.
     */
    private boolean cancelable = true;

    private DismissListener dismissListener;

    private int themeResId = R.style.ActionSheetDialogStyle;

    public ActionSheetBuilder(Activity context) {
        this.activity = context;
    }

    public ActionSheetBuilder(Activity context, int themeResId) {
        this.activity = context;
        this.themeResId = themeResId;
    }

    /**
     * Receives DeviceUtil's volume percentage once per new volume key-down; the default does
     * nothing and subclasses override it.
     */
    protected void onVolumeKey(int volume) { }

    public ActionSheetBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ActionSheetBuilder setOnDismissListener(DismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * Runs once per instance, from show() while dialog is still null, so every window setting here
     * is fixed after the first show.
     */
    private ActionSheetBuilder createDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        final View appDialogView = createContentView(layoutInflater);
        dialog = new Dialog(activity, themeResId);
        dialog.setContentView(appDialogView);
        window = dialog.getWindow();
        // Clearing the decor padding lets the content reach the window edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        windowParams = window.getAttributes();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.x = 0;
        dialog.setCanceledOnTouchOutside(cancelable);
        // A dim amount of 0 leaves the screen behind the sheet undarkened.
        windowParams.dimAmount = 0f;
        // The attribute edits above live on the params object and only reach the window once they
        // are written back here.
        window.setAttributes(windowParams);
        // Back reacts to the first press (repeat count 0); volume keys only to its key-down.
        // Returning false leaves the event unconsumed, so the dialog's own key handling still
        // runs.
        dialog.setOnKeyListener(( dialogInterface,  keyCode,  keyEvent) ->  {
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
                dismiss();
            }

            if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                    &&  keyEvent.getRepeatCount() == 0) {
                int volumePercent = DeviceUtil.getVolumePercent();
                onVolumeKey(volumePercent);
            }
            return false;
        });
        // dismissListener is read when the dialog closes, so a listener set after the first show
        // is still called. This includes closes by Back, touch outside or dismiss().
        dialog.setOnDismissListener(dialogInterface-> {
            if(dismissListener != null) {
                dismissListener.onDismiss();
            }
        } );
        return this;
    }

    /**
     * On the first call this builds the dialog, calling createContentView once; later calls
     * re-show the same dialog.
     */
    protected void show() {
        if (dialog == null) {
            createDialog();
        }
        dialog.show();
    }

    /**
     * Does nothing before the first show(), since no dialog exists yet.
     */
    protected void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    /**
     * Only stores the title; subclasses decide how and whether to display it.
     */
    protected ActionSheetBuilder setTitle(String mTitle) {
        this.title = mTitle;
        return this;
    }
}
