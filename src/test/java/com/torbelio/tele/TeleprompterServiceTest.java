/*
 * Exercises TeleprompterService and its overlay windows under Robolectric. Starting the service
 * writes a default script and selects it in TelePromptPrefs. From then on the service reacts to
 * broadcasts: open/close toggles the teleprompter window, hide and show take it away and restore
 * it, and the recorder's play and pause restart the scroll and lock or unlock the script list.
 * Windows and panels are found through the shadow window manager by a view id they contain.
 * Scripts are text files in linesDir whose modification times order the list. Tests advance the
 * main looper so broadcasts, scrolling and posted work run, and two tests start from the record
 * screen's button instead of starting the service directly.
 */
package com.torbelio.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvifen.media.storage.StoragePaths;
import com.torbelio.mike.R;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.torbelio.voice.recording.PermissionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TeleprompterServiceTest {

    private Application app;
    private File linesDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        linesDir = new File(StoragePaths.linesDir);
        linesDir.mkdirs();
        // The storage paths are static: start each test with no scripts left by an earlier one.
        for (File f : linesDir.listFiles()) {
            f.delete();
        }
        // The user lets the app draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private TeleprompterService startService() {
        ServiceController<TeleprompterService> controller = Robolectric.buildService(TeleprompterService.class);
        // create followed by startCommand with flags 0 and start id 1, as a start by the system
        // would.
        return controller.create().startCommand(0, 1).get();
    }

    private void broadcast(String action) {
        // Sending only queues delivery; idling the main looper runs the receivers before the
        // caller checks the result.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Each view currently added to the window manager, one per open overlay window or panel.
        return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    /** The overlay window (or panel) holding the view with this id. */
    private View window(int id) {
        // Returns the first root that contains the id.
        for (View root : windows()) {
            if (root.findViewById(id) != null) {
                return root;
            }
        }
        throw new AssertionError("no window with " + app.getResources().getResourceEntryName(id));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private File script(String name, String text, long modified) throws Exception {
        File f = new File(linesDir, name + ".txt");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Modification times in milliseconds since the epoch decide the order of the script list.
        f.setLastModified(modified);
        return f;
    }

    /** Starts the service (which writes the default script), selects the script and opens the window. */
    private TeleprompterService openWindow(File selected) {
        TeleprompterService service = startService();
        // Set after the start, because starting selects the default script.
        TelePromptPrefs.setPath(selected.getPath());
        broadcast(TeleprompterService.ACTION_TELEPROMPTER_OPEN_CLOSE);
        // Gives posted work 100 ms of looper time before the test inspects the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return service;
    }

    @Test
    public void startWritesTheDefaultScriptOnceAndShowBroadcastOpensTheWindowWithIt() throws Exception {
        // The first start, in the emptied folder.
        startService();
        File defaultScript = new File(linesDir, app.getString(R.string.default_name) + ".txt");
        assertEquals(app.getString(R.string.default_lines), read(defaultScript));
        assertEquals(defaultScript.getPath(), TelePromptPrefs.getPath());
        // A second start leaves the user's edits of the default script alone.
        Files.write(defaultScript.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
        startService();
        assertEquals("edited", read(defaultScript));
        // Starting alone adds no window; the broadcast below does.
        assertTrue(windows().isEmpty());

        broadcast(TeleprompterService.ACTION_TELEPROMPTER_OPEN_CLOSE);
        View window = window(R.id.roll_text);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) window.getLayoutParams()).type);
        assertEquals(app.getString(R.string.default_name),
                ((TextView) window.findViewById(R.id.teleprompter_title)).getText().toString());
        // The shown text gets a trailing newline.
        assertEquals("edited\n", ((TextView) window.findViewById(R.id.roll_text)).getText().toString());
        assertEquals(View.VISIBLE, window.getVisibility());

        // The same broadcast toggles it away; "hide" while recording and "show" bring it back.
        broadcast(TeleprompterService.ACTION_TELEPROMPTER_OPEN_CLOSE);
        assertEquals(View.GONE, window.getVisibility());
        broadcast(TeleprompterService.ACTION_TELEPROMPTER_SHOW);
        // Show does not reopen a window that open/close closed.
        assertEquals(View.GONE, window.getVisibility());
        broadcast(TeleprompterService.ACTION_TELEPROMPTER_OPEN_CLOSE);
        broadcast(TeleprompterService.ACTION_TELEPROMPTER_HIDE);
        assertEquals(View.GONE, window.getVisibility());
        broadcast(TeleprompterService.ACTION_TELEPROMPTER_SHOW);
        // Show restores a window that hide took away.
        assertEquals(View.VISIBLE, window.getVisibility());
    }

    @Test
    public void destroyingTheServiceTakesTheWindowAwayForGood() throws Exception {
        TeleprompterService service = openWindow(script("a", "hello", 1000));
        assertEquals(View.VISIBLE, window(R.id.roll_text).getVisibility());

        // Called directly on the running instance, then the looper is idled so the removals run.
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Every window and panel is removed, not just hidden.
        assertTrue(windows().isEmpty());
        // The destroyed service no longer answers the open/close broadcast.
        broadcast(TeleprompterService.ACTION_TELEPROMPTER_OPEN_CLOSE);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void theServiceRestartedAfterADestroyRunsInTheForeground() {
        startService().onDestroy();
        // Half a second of looper time, after which the destroyed service has asked to be started
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(TeleprompterService.class.getName(), restart.getComponent().getClassName());

        // Started with startForegroundService, it must go foreground or the system ends the app.
        TeleprompterService restarted = Robolectric.buildService(TeleprompterService.class, restart)
                .create().startCommand(0, 1).get();
        // A foreground notification proves the restarted service went foreground.
        assertNotNull(shadowOf(restarted).getLastForegroundNotification());
    }

    @Test
    public void playScrollsTheTextAndStopsAtTheEnd() throws Exception {
        StringBuilder text = new StringBuilder();
        // 150 lines give a scroll long enough to watch it move and then stop.
        for (int i = 0; i < 150; i++) {
            text.append("line ").append(i).append('\n');
        }
        // The speed is stored before the window opens.
        TelePromptPrefs.setSpeed(100);
        openWindow(script("long", text.toString(), 1000));
        View window = window(R.id.roll_text);
        ScrollView scroll = window.findViewById(R.id.roll_float_window_scroll);
        ImageView playIcon = window.findViewById(R.id.teleprompter_pause_or_play);
        assertEquals(0, scroll.getScrollY());

        window.findViewById(R.id.teleprompter_pause_or_play_layout).performClick();
        // One second at speed 100 must move more than 50 pixels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int afterOneSecond = scroll.getScrollY();
        assertTrue("scrolled " + afterOneSecond, afterOneSecond > 50);
        // While playing, the button shows the pause icon.
        assertEquals(R.mipmap.icon_teleprompter_pause, shadowOf(playIcon.getDrawable()).getCreatedFromResId());

        // At the end it stops by itself and shows "play" again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        // The largest possible scroll is the content height minus the visible height.
        int end = scroll.getChildAt(0).getHeight() - scroll.getHeight();
        int stopped = scroll.getScrollY();
        // Within 10 percent of the end counts as reaching it.
        assertTrue(stopped + " of " + end, stopped > end * 0.9);
        assertEquals(R.mipmap.icon_teleprompter_play, shadowOf(playIcon.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Unchanged two seconds later, so scrolling has stopped rather than paused at the end.
        assertEquals(stopped, scroll.getScrollY());

        // The recorder's "play" broadcast starts again from the top and greys the script list.
        broadcast(TeleprompterService.ACTION_RECORDER_PLAY);
        // Half a second after the play broadcast, the position is back in the upper half.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(scroll.getScrollY() < end / 2);
        assertFalse(window.findViewById(R.id.teleprompter_list).isEnabled());
        broadcast(TeleprompterService.ACTION_RECORDER_PAUSE);
        // Pause from the recorder re-enables the script list.
        assertTrue(window.findViewById(R.id.teleprompter_list).isEnabled());
    }

    @Test
    public void settingsPanelChangesTheWindowAndKeepsTheValues() throws Exception {
        openWindow(script("a", "hello", 1000));
        View window = window(R.id.roll_text);
        TextView rollText = window.findViewById(R.id.roll_text);
        window.findViewById(R.id.teleprompter_setting).performClick();
        View panel = window(R.id.size_sb);
        assertEquals(View.VISIBLE, panel.getVisibility());

        ((SeekBar) panel.findViewById(R.id.size_sb)).setProgress(90);
        ((SeekBar) panel.findViewById(R.id.speed_sb)).setProgress(80);
        ((SeekBar) panel.findViewById(R.id.transparency_sb)).setProgress(30);
        // Runs the work posted by the seek bar changes.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView colors = panel.findViewById(R.id.color_rv);
        // Measuring and laying out the colour list creates its rows; before that
        // findViewHolderForAdapterPosition finds none.
        colors.measure(0, 0);
        colors.layout(0, 0, 1000, 100);
        // The first swatch is #FE0FDF, as the swatch test below lists.
        colors.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.color_icon).performClick();

        float density = app.getResources().getDisplayMetrics().scaledDensity;
        // Size progress 90 is kept as 100 and shown as 50 scaled pixels.
        assertEquals(50 * density, rollText.getTextSize(), 0.01);
        assertEquals(0xFFFE0FDF, rollText.getCurrentTextColor());
        GradientDrawable background = (GradientDrawable) window.findViewById(R.id.root_view).getBackground();
        // Transparency 30 gives alpha 0xB2, which is 178, about 70 percent of 255, over the
        // 0x1B1B1B background.
        assertEquals(0xB21B1B1B, background.getColor().getDefaultColor());
        assertEquals(100, TelePromptPrefs.getTextSize());
        assertEquals(80, TelePromptPrefs.getSpeed());
        assertEquals(30, TelePromptPrefs.getTransparency());
        // Each change is stored at once, without any confirm step.
        assertEquals("#FE0FDF", TelePromptPrefs.getTextColor());

        // A window opened later starts from the kept values.
        TeleprompterWindow second = new TeleprompterWindow(app);
        List<View> all = windows();
        View newest = null;
        // The last window holding roll_text is taken as the one just added.
        for (View v : all) {
            if (v.findViewById(R.id.roll_text) != null) newest = v;
        }
        TextView text2 = newest.findViewById(R.id.roll_text);
        assertEquals(50 * density, text2.getTextSize(), 0.01);
        assertEquals(0xFFFE0FDF, text2.getCurrentTextColor());
        // Removes the extra window again.
        second.destroy();
    }

    private List<String> listedNames(RecyclerView list) {
        // Tall enough to hold every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        List<String> names = new ArrayList<>();
        // Reads the name shown in each row, in adapter order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.lines_name)).getText().toString());
        }
        return names;
    }

    private static void tap(View v) {
        // A press and release 50 ms apart, sent as touch events rather than performClick.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void listPanelListsNewestFirstSelectsAndDeletes() throws Exception {
        // Times 1000, 2000 and 3000 seconds after the epoch give old before middle before new.
        script("old", "old text", 1_000_000);
        File middle = script("middle", "middle text", 2_000_000);
        script("new", "new text", 3_000_000);
        // middle is the selected script.
        openWindow(middle);
        View window = window(R.id.roll_text);
        window.findViewById(R.id.teleprompter_list).performClick();
        View panel = window(R.id.recycler);
        RecyclerView list = panel.findViewById(R.id.recycler);
        // The default script, written when the service started, is the newest.
        assertEquals(List.of(app.getString(R.string.default_name), "new", "middle", "old"), listedNames(list));
        // The selected script's row (middle, at position 2) shows its name in 0xFFFF3B30.
        assertEquals(0xFFFF3B30, ((TextView) list.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.lines_name)).getCurrentTextColor());

        // A tap selects "old": the window reloads it.
        tap(list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.item_layout));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TelePromptPrefs.getPath(), TelePromptPrefs.getPath().endsWith("/old.txt"));
        assertEquals("old", ((TextView) window.findViewById(R.id.teleprompter_title)).getText().toString());
        // The reloaded text also gets its trailing newline.
        assertEquals("old text\n", ((TextView) window.findViewById(R.id.roll_text)).getText().toString());

        // Delete removes the file and the row.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete).performClick();
        assertFalse(new File(linesDir, "new.txt").exists());
        assertEquals(List.of(app.getString(R.string.default_name), "middle", "old"), listedNames(list));
    }

    /** The record screen's "Prompter" button with the overlay permission: the service it starts opens the window. */
    private ActivityController<RecordActivity> openFromRecordScreen() {
        // Granting the required permissions lets the record screen open without asking for them.
        shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        ActivityController<RecordActivity> record = Robolectric.buildActivity(RecordActivity.class).setup();
        // One second of looper time for the record screen's posted start-up work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The Prompter button starts the service; the intent it sent is used to create and start
        // the service here.
        record.get().findViewById(R.id.ll_control_first).performClick();
        Robolectric.buildService(TeleprompterService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return record;
    }

    @Test
    public void scriptSavedWhileTheListIsOpenAppearsInIt() {
        ActivityController<RecordActivity> record = openFromRecordScreen();
        window(R.id.roll_text).findViewById(R.id.teleprompter_list).performClick();
        View panel = window(R.id.recycler);
        RecyclerView list = panel.findViewById(R.id.recycler);
        assertEquals(List.of(app.getString(R.string.default_name)), listedNames(list));

        for (String name : new String[]{"Morning news", "Evening show"}) {
            // Add opens the editor; the started intent is used to build it, then a name and
            // content are typed, saved and closed with back.
            panel.findViewById(R.id.add).performClick();
            LineEditingActivity editor = Robolectric.buildActivity(LineEditingActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            ((EditText) editor.findViewById(R.id.lines_name)).setText(name);
            ((EditText) editor.findViewById(R.id.lines_content)).setText(name + " script");
            editor.findViewById(R.id.save).performClick();
            editor.findViewById(R.id.back).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The panel stays open through both editor visits.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(Set.of(app.getString(R.string.default_name), "Morning news", "Evening show"),
                new HashSet<>(listedNames(list)));
        // Takes the record screen through its normal teardown.
        record.pause().stop().destroy();
    }

    @Test
    public void colourSwatchesShowTheirOwnColours() {
        ActivityController<RecordActivity> record = openFromRecordScreen();
        window(R.id.roll_text).findViewById(R.id.teleprompter_setting).performClick();
        RecyclerView colors = window(R.id.size_sb).findViewById(R.id.color_rv);
        colors.measure(0, 0);
        colors.layout(0, 0, 1000, 100);
        // The eight swatch colours, in list order.
        String[] expected = {"#FE0FDF", "#FE5B10", "#FFBD0D", "#F1FF17", "#42FF15", "#13FFF8", "#1EA3FF", "#FFFFFF"};
        for (int i = 0; i < expected.length; i++) {
            View swatch = colors.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.color_icon);
            // The failure message names the colour expected at that position.
            assertEquals(expected[i], Color.parseColor(expected[i]),
                    ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor());
        }
        record.pause().stop().destroy();
    }
}
