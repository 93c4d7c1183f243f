/*
 * Exercises the shared dialog helpers on a bare Robolectric activity. Each test opens one dialog
 * through a static helper and takes it from ShadowDialog as the latest dialog. It then checks the
 * dialog's text views by id, its button clicks, its callbacks and whether it is still showing. The
 * tests cover the two-button confirm, the bottom dialog's cancel path, the rename editor with its
 * length cap and empty-input toast, and the progress dialog that ignores back.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torbelio.mike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Reads a view's text by id; a wrong id or a view that is not a TextView fails with an
     * exception.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** ActWorks' "file is gone" dialog: title, message, both buttons; confirm calls back and closes. */
    @Test
    public void twoButtonDialogShowsItsTextAndConfirmCallsBack() {
        List<String> calls = new ArrayList<>();
        // The arguments are title, message, confirm label, cancel label and the confirm click
        // action, as the asserts below read them back.
        CommonDialog.showTwoButtonDialog(activity, "Missing", "Remove it?", "Remove", "Keep", v -> calls.add("confirm"));
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(dialog.isShowing());
        assertEquals("Missing", text(dialog, R.id.tv_title));
        assertEquals("Remove it?", text(dialog, R.id.tv_message));
        assertEquals("Remove", text(dialog, R.id.confirm_btn));
        assertEquals("Keep", text(dialog, R.id.cancel_btn));
        dialog.findViewById(R.id.confirm_btn).performClick();

        // Exactly one call: one click runs the action once, and the dialog also closes.
        assertEquals(1, calls.size());
        assertFalse(dialog.isShowing());
    }

    /** The danger dialog's cancel closes it without calling the action; the dismiss listener hears it. */
    @Test
    public void cancelClosesWithoutTheActionAndTellsTheDismissListener() {
        List<String> calls = new ArrayList<>();
        CommonDialog.showBottomDialogWithCancel(activity, "Sure?", true, true, v -> calls.add("confirm"),
                new DismissListener() {
                    @Override
                    public void onDismiss() {
                        calls.add("dismissed");
                    }

                    @Override
                    public void onCancel() {
                    }
                }, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_title).getVisibility());

        dialog.findViewById(R.id.cancel_btn).performClick();
        // The dismiss callback goes through the main looper, so the looper is idled before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the dismissal is recorded, so cancel did not run the confirm action.
        assertEquals(List.of("dismissed"), calls);
    }

    /** Rename: empty input is refused with a toast; a name is handed over; ASCII counts 1, others 2. */
    @Test
    public void editDialogRefusesEmptyInputAndCapsLengthCountingWideCharactersTwice() {
        List<String> names = new ArrayList<>();
        // Empty starting text and a cap of 5 units.
        CommonDialog.showEditDialog(activity, "Rename", "", 5, names::add, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_message);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_editor).getVisibility());

        // Confirming with nothing typed keeps the dialog open and shows the please-input toast
        // instead of calling back.
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.str_please_input_new_name),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_content)).getText().toString());

        // a, b and c count 1 each and each wide character counts 2, so abc你 is 5 units; adding 好
        // would make 7, and it is cut off.
        input.setText("abc你好");
        assertEquals("abc你", input.getText().toString());
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(List.of("abc你"), names);
        assertFalse(dialog.isShowing());
    }

    /** Rename: typing over the selected full-length name replaces it; the selection does not count. */
    @Test
    public void editDialogTypingOverTheSelectedNameReplacesIt() {
        List<String> names = new ArrayList<>();
        CommonDialog.showEditDialog(activity, "Rename", "abcde", 5, names::add, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_message);

        input.selectAll();
        // Commits through the input connection as a keyboard would, replacing the selected five
        // units; if the selection still counted, x would make 6 and be refused.
        input.onCreateInputConnection(new EditorInfo()).commitText("x", 1);
        assertEquals("x", input.getText().toString());
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(List.of("x"), names);
    }

    /** Progress dialogs (downloads, exports) have no buttons, can't be cancelled, and show "n%". */
    @Test
    public void progressDialogHasNoButtonsAndShowsPercent() {
        // Maximum 100, so setProgress(42) shows as 42%.
        CommonDialog progress = CommonDialog.showProgressDialog(activity, "Downloading", 100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        progress.setProgress(42);

        assertEquals(View.GONE, dialog.findViewById(R.id.pll_btn).getVisibility());
        assertEquals("42%", text(dialog, R.id.tv_progress));
        // Back is ignored because the progress dialog cannot be cancelled.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }
}
