/*
 * Checks SelectDialog.showSelectDialog, where a type number picks the list of choices. The
 * listener gets the tapped row's index and text, and a tap or cancel dismisses the dialog.
 * Expected lists are built from the same string resources and arrays, so a wording change does not
 * break the tests. A change in which list a type maps to does.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.mike.R;
import com.torbelio.record.RecordManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectDialogTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Resolves each resource id to its text, keeping the given order.
     */
    private List<String> strings(int... res) {
        List<String> list = new ArrayList<>();
        for (int id : res) {
            list.add(activity.getString(id));
        }
        return list;
    }

    private static List<String> shownItems(Dialog dialog) {
        ListView list = dialog.findViewById(R.id.lv_select_items);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /** Each type the screens open lists its choices and reports the tapped one's index and text. */
    @Test
    public void eachTypeListsItsChoicesAndReportsTheTappedOne() {
        // Each row pairs a type number with its expected labels. Types 3, 4, 6 and 11 are not
        // covered.
        Object[][] cases = {
                {0, strings(ParamterUtils.lightStateRes)},
                {1, strings(ParamterUtils.resolutionTypeRes)},
                {2, strings(R.string.str_select_delete_image, R.string.str_select_clear_images)},
                {5, strings(ParamterUtils.remoteControl)},
                {7, strings(R.string.str_select_language_chinese, R.string.str_select_language_english)},
                {8, strings(R.string.str_select_share_original, R.string.str_select_share_subtitled_video, R.string.str_select_share_srt)},
                {9, strings(R.string.str_select_share_original, R.string.str_select_share_srt)},
                {10, strings(ParamterUtils.bitrateRes)},
                {12, strings(ParamterUtils.audioFormatRes)},
                {13, List.of(RecordManager.getRecordDirs())},
        };
        for (Object[] c : cases) {
            int type = (int) c[0];
            List<?> expected = (List<?>) c[1];
            List<String> picked = new ArrayList<>();
            // The selected index 0 is only the initial check mark. Only the tap below reports a
            // choice.
            SelectDialog.showSelectDialog(activity, "Pick", type, 0, (which, text) -> picked.add(which + ":" + text));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("type " + type, expected, shownItems(dialog));
            assertEquals("Pick", ((TextView) dialog.findViewById(R.id.tv_select_title)).getText().toString());

            ListView list = dialog.findViewById(R.id.lv_select_items);
            // Taps the last row. For type 8, with three choices, this taps index 2 and expects
            // "2:" plus the third label.
            int last = expected.size() - 1;
            list.performItemClick(null, last, last);

            // The list must hold exactly one entry, so each tap reports once and opening the
            // dialog reports nothing.
            assertEquals("type " + type, List.of(last + ":" + expected.get(last)), picked);
            assertFalse(dialog.isShowing());
        }
    }

    /** selected marks the current value; -1 (share and language choices) marks none; cancel reports nothing. */
    @Test
    public void selectedIndexIsCheckedAndCancelReportsNothing() {
        List<Integer> picked = new ArrayList<>();
        // Type 10 (bitrate) opens with the second row checked, and a null title is allowed.
        SelectDialog.showSelectDialog(activity, null, 10, 1, (which, text) -> picked.add(which));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_select_items);
        assertEquals(1, list.getCheckedItemPosition());
        // Cancel must dismiss the dialog without calling the listener.
        dialog.findViewById(R.id.tv_select_cancel).performClick();
        assertFalse(dialog.isShowing());

        // A selected index of -1 leaves every row unchecked, which ListView reports as
        // INVALID_POSITION.
        SelectDialog.showSelectDialog(activity, null, 9, -1, (which, text) -> picked.add(which));
        list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_select_items);
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
        // After a cancel and a second dialog opened but never tapped, no callback has reached the
        // list.
        assertTrue(picked.isEmpty());
    }
}
