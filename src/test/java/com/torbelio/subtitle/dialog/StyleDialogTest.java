/*
 * Checks what StyleDialog reports to its listener. Restoring size, colour and alignment before
 * show fires each callback at once. Dragging the size bar and picking orange and top update the
 * selection markers. Confirm reports all three values, then cancel, and dismisses the dialog.
 * Touch input is simulated on the dialog's content after measuring and laying it out by hand.
 */
package com.torbelio.subtitle.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbelio.mike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StyleDialogTest {

    @Test
    public void reportsSizeColourAndPositionLiveAndOnConfirm() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        StyleDialog dialog = new StyleDialog(activity);
        dialog.setListener(new StyleDialog.StyleListener() {
            public void onKeyboardSwitch() { events.add("keyboard"); }
            public void onAlignmentChanged(int align) { events.add("align " + align); }
            public void onConfirm(int textSize, String color, int alignment) { events.add("confirm " + textSize + " " + color + " " + alignment); }
            public void onColorChanged(String color) { events.add("color " + color); }
            public void onTextSizeChanged(int textSize) { events.add("size " + textSize); }
            public void onCancel() { events.add("cancel"); }
        });
        // The player restores the saved style before showing the dialog.
        dialog.applyTextSize(16);
        dialog.setColor("#FFFFFF");
        dialog.setAlignment(2);
        dialog.show();
        View content = ShadowDialog.getLatestDialog().findViewById(R.id.sb_text_size).getRootView();
        // Each setter reports its value immediately, in the order called; clearing leaves only
        // what the user's actions cause.
        assertEquals(List.of("size 16", "color #FFFFFF", "align 2"), events);
        events.clear();

        // The user drags the size to the right end and lets go.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        content.layout(0, 0, 480, content.getMeasuredHeight());
        SeekBar size = content.findViewById(R.id.sb_text_size);
        float y = size.getHeight() / 2f;
        // Press in the middle, move to the right edge and release there; the bar ends at progress
        // 20.
        size.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, size.getWidth() / 2f, y, 0));
        size.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, size.getWidth(), y, 0));
        size.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, size.getWidth(), y, 0));
        assertEquals(20, size.getProgress());
        content.findViewById(R.id.orange_subtitle).performClick();
        content.findViewById(R.id.select_top_click).performClick();
        // Orange's marker shows and white's hides; top's marker shows and bottom's hides.
        assertEquals(View.VISIBLE, content.findViewById(R.id.select_orange).getVisibility());
        assertEquals(View.INVISIBLE, content.findViewById(R.id.select_white).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.select_top).getVisibility());
        assertEquals(View.INVISIBLE, content.findViewById(R.id.select_bottom).getVisibility());
        // The chosen position's label is drawn in #E6372E.
        assertEquals(Color.parseColor("#E6372E"), ((TextView) content.findViewById(R.id.select_top_text)).getCurrentTextColor());

        content.findViewById(R.id.confirm).performClick();
        // Runs posted work so the dismissal after confirm completes.
        shadowOf(Looper.getMainLooper()).idle();
        // Progress 20 is reported as size 30, orange as #FF6564 and top as alignment 0. Confirm
        // repeats these three values and is followed by cancel.
        assertEquals(List.of("size 30", "color #FF6564", "align 0", "confirm 30 #FF6564 0", "cancel"),
                events.subList(events.size() - 5, events.size()));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertFalse(shown.isShowing());
    }
}
