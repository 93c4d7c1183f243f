/*
 * Checks EditDialog's listener. setText shows the dialog holding the text, and every change to the
 * text is reported. Enter reports the text again and dismisses the dialog. The style button asks
 * for the style and also dismisses it.
 */
package com.torbelio.subtitle.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.torbelio.mike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditDialogTest {

    @Test
    public void reportsTheTextAsTypedAndOnEnterAndAsksForTheStyle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        EditDialog dialog = new EditDialog(activity);
        dialog.setListener(new EditDialog.EditListener() {
            public void onStyleRequested() { events.add("style"); }
            public void onTextConfirmed(String text) { events.add("text " + text); }
        });
        dialog.setText("Hello");
        // setText has already shown the dialog, so it is the latest one.
        Dialog shown = ShadowDialog.getLatestDialog();
        EditText edit = shown.findViewById(R.id.edit_subtitle);
        assertEquals("Hello", edit.getText().toString());

        edit.append("!");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Runs posted main-thread work so the dismissal has happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // One event for setText, one for the typed character and one for Enter.
        assertEquals(List.of("text Hello", "text Hello!", "text Hello!"), events);
        assertFalse(shown.isShowing());

        // Shown again because Enter dismissed it.
        dialog.show();
        shown.findViewById(R.id.change_subtitle_style).performClick();
        assertEquals("style", events.get(events.size() - 1));
        assertFalse(shown.isShowing());
    }
}
