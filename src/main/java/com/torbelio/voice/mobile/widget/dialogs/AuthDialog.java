/*
 * Builds, in its constructor, a borderless Dialog around an inflated layout and binds the layout's
 * auth text view for later use. Touching outside never cancels it, and the back key cancels it
 * only when the constructor's flag is true.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.ApiUtils;

public class AuthDialog {
    private Activity activity;
    private Dialog dialog=null;
    private View contentView;
    private TextView authText;

    /**
     * Defaults to a dialog that the back key cannot cancel.
     */
    public AuthDialog(Activity context) {
        this(context, false);
    }

    private void bindViews(View view) {
        // Kept in a field so the message text can be changed after construction.
        authText = (TextView) ApiUtils.findViewInView(view, R.id.dialog_auth_tv);
    }

    public AuthDialog(Activity context, boolean cancelable) {
        activity = context;
        int orientation = activity.getResources().getConfiguration().orientation;
        dialog = new Dialog(activity, R.style.CustomProgressDialog);
        if (contentView == null) {
            contentView = LayoutInflater.from(activity).inflate(R.layout.layout_ksong_dialog, null);
            bindViews(contentView);
        }

        // The content fills the dialog's width and takes only the height it needs.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(contentView, params);
        // Touch-outside cancelling is always off here, independent of the cancelable argument.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Window window = dialog.getWindow();
        // Removing the decor padding lets the layout run to the window edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
    }
}
