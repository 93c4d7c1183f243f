/*
 * Checks an action sheet on a plain Robolectric activity. A small subclass supplies a text view as
 * content and records each volume it is given. The test shows the sheet, reads the content back
 * from the dialog, sends a volume-up key, closes the sheet with back and shows it again. The
 * dismiss listener and the recorded volumes are the only things observed besides the dialog's own
 * state.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionSheetBuilderTest {

    /** A sheet the way CameraSettingPanel builds one: its own content view, volume keys observed. */
    static class Sheet extends ActionSheetBuilder {
        /**
         * Each value passed to onVolumeKey, in order, so the test can compare the whole list after
         * a single key press.
         */
        final List<Integer> volumes = new ArrayList<>();

        Sheet(Activity activity) {
            super(activity);
        }

        @Override
        protected View createContentView(LayoutInflater inflater) {
            TextView text = new TextView(activity);
            text.setText("Camera settings");
            return text;
        }

        /**
         * Leaves the message unset and returns this sheet, so builder-style calls still chain.
         */
        @Override
        protected ActionSheetBuilder setMessage(String message) {
            return this;
        }

        @Override
        protected ActionSheetBuilder setFullWidth(boolean fullWidth) {
            return this;
        }

        @Override
        protected void onVolumeKey(int volume) {
            volumes.add(volume);
        }
    }

    /** Opens with its content, reports volume keys as a percentage, and back closes it once shown. */
    @Test
    public void showsContentReportsVolumeKeysAndBackDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        // Integer percentage of the music stream, computed rather than fixed: for a maximum of 15,
        // half is 7, and 7 * 100 / 15 gives 46.
        int expectedPercent = audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        List<String> events = new ArrayList<>();
        Sheet sheet = new Sheet(activity);
        sheet.setOnDismissListener(new DismissListener() {
            @Override
            public void onDismiss() {
                events.add("dismissed");
            }

            @Override
            public void onCancel() {
            }
        });

        sheet.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        assertEquals("Camera settings", ((TextView) content.getChildAt(0)).getText().toString());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(List.of(expectedPercent), sheet.volumes);

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs queued main-looper work so the dismissal and its listener have happened before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("dismissed"), events);

        // A second show must bring back the same dialog instead of building a new one.
        sheet.show();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
    }
}
