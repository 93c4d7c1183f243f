/*
 * Builds a single-choice bottom sheet from either a type code or a given string array.
 * showSelectDialog maps the type to string resources (or, for 13, to RecordManager's folder paths)
 * and passes the texts to showItems, which lays out the dialog, checks the current choice and
 * wires up taps. Choosing an item dismisses the sheet and then calls the listener; Cancel cancels
 * it without calling the listener.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.mike.R;
import com.torbelio.record.RecordManager;

/**
 * A bottom sheet listing the choices of one setting or action; a tap on a choice closes it and
 * reports the choice's index and text. The type picks the list:
 * 0 light, 1 video resolution, 2 image actions, 5 mike double-click, 7 speech language,
 * 8 video share, 9 audio share, 10 audio bitrate, 12 audio format, 13 storage folder (the text
 * is the folder's path). selected marks the current choice; -1 marks none.
 */
public class SelectDialog {

    public interface OnItemSelectListener {
        void onItemSelected(int which, String text);
    }

    public static void showSelectDialog(Activity activity, String title, int type, int selected, OnItemSelectListener listener) {
        showItems(activity, title, getItems(activity, type), selected, listener);
    }

    /**
     * Unknown type codes, including the gaps 3, 4, 6 and 11, throw IllegalArgumentException
     * instead of showing an empty list.
     */
    private static String[] getItems(Activity activity, int type) {
        int[] res;
        switch (type) {
            case 0:
                res = ParamterUtils.lightStateRes;
                break;
            case 1:
                res = ParamterUtils.resolutionTypeRes;
                break;
            case 2:
                res = new int[]{R.string.str_select_delete_image, R.string.str_select_clear_images};
                break;
            case 5:
                res = ParamterUtils.remoteControl;
                break;
            case 7:
                res = new int[]{R.string.str_select_language_chinese, R.string.str_select_language_english};
                break;
            case 8:
                res = new int[]{R.string.str_select_share_original, R.string.str_select_share_subtitled_video, R.string.str_select_share_srt};
                break;
            case 9:
                res = new int[]{R.string.str_select_share_original, R.string.str_select_share_srt};
                break;
            case 10:
                res = ParamterUtils.bitrateRes;
                break;
            case 12:
                res = ParamterUtils.audioFormatRes;
                break;
            case 13:
                // Folder paths are returned as they are and skip the resource lookup below.
                return RecordManager.getRecordDirs();
            default:
                throw new IllegalArgumentException("unknown select dialog type " + type);
        }
        // Each resource id becomes its text in the activity's language, in the same order, so a
        // reported index is a position in the chosen array.
        String[] items = new String[res.length];
        for (int i = 0; i < res.length; i++) {
            items[i] = activity.getString(res[i]);
        }
        return items;
    }

    /** Shows items in the sheet; used by LanguageDialog too. */
    static Dialog showItems(Activity activity, String title, String[] items, int selected, OnItemSelectListener listener) {
        Dialog dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);
        dialog.setContentView(R.layout.layout_select_dialog);
        TextView titleView = dialog.findViewById(R.id.tv_select_title);
        // A null or empty title hides the title row instead of showing a blank line.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        ListView listView = dialog.findViewById(R.id.lv_select_items);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, items));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A selected index outside the list, such as -1, leaves nothing checked and does not
        // throw.
        if (selected >= 0 && selected < items.length) {
            listView.setItemChecked(selected, true);
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            if (listener != null) {
                // position indexes the same items array the adapter shows, so items[position] is
                // the tapped text.
                listener.onItemSelected(position, items[position]);
            }
        });
        // Cancel goes through cancel, not dismiss, and never calls the listener.
        dialog.findViewById(R.id.tv_select_cancel).setOnClickListener(v -> dialog.cancel());
        Window window = dialog.getWindow();
        // Bottom gravity plus MATCH_PARENT width makes the dialog span the foot of the screen; the
        // window's own attributes are changed and then set back.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }
}
