/*
 * Exercises SwipePullToRefreshListView by laying out a real list at 600 by 800 inside an activity
 * and feeding it synthetic touches through dispatchTouchEvent. Each row is a ViewGroup whose child
 * 0 is the menu and child 1 is the adapter's view. The menu waits translated right by the total
 * item width until a swipe moves the content left and the menu to zero. The menu creator fills
 * each row's menu, and a tap on an item reports its row position and item index to the listener.
 */
package com.torbelio.library.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbelio.library.ui.views.swipemenulistview.SwipeMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipePullToRefreshListViewTest {

    private static final int WIDTH = 600;
    private static final int ITEM_WIDTH = 100;

    /**
     * Down time and event time are the same and the meta state is 0. The event is recycled after
     * dispatch because obtain takes it from a pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** ActWorks' list: swiping a row left shows share and delete; a tap reports row and item index. */
    @Test
    public void swipedRowShowsItsMenuAndReportsTheChosenIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipePullToRefreshListView list = new SwipePullToRefreshListView(activity, null);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list);
        activity.setContentView(root);
        List<String> clicks = new ArrayList<>();
        // There are three rows. The refresh listener is also set, but the test later expects only
        // the menu click in the list, so no refresh fires.
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a.mp4", "b.mp4", "c.aac"}));
        list.setMenuCreator(menu -> {
            for (String title : new String[]{"share", "delete"}) {
                SwipeMenuItem item = new SwipeMenuItem(activity);
                item.setTitle(title);
                item.setWidth(ITEM_WIDTH);
                item.setBackground(new ColorDrawable(0xFFEF5350));
                menu.addMenuItem(item);
            }
        });
        list.setOnMenuItemClickListener((position, menu, index) -> {
            clicks.add(position + ":" + menu.getMenuItems().get(index).getTitle());
            return false;
        });
        list.setOnRefreshListener(() -> clicks.add("refresh"));
        list.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, WIDTH, 800);

        // The header count plus adapter position 1, minus the first visible position, gives the
        // on-screen child that holds "b.mp4".
        ViewGroup row = (ViewGroup) list.getChildAt(list.getHeaderViewsCount() + 1 - list.getFirstVisiblePosition());
        View content = row.getChildAt(1);
        ViewGroup menuView = (ViewGroup) row.getChildAt(0);
        assertEquals("b.mp4", ((TextView) content).getText().toString());
        // Two items of 100 px put the closed menu 200 px to the right, past the row's right edge.
        assertEquals(2 * ITEM_WIDTH, menuView.getTranslationX(), 0.5f);

        float y = row.getTop() + row.getHeight() / 2f;
        // The touch goes down at x 500 and moves through 420 to 300, 200 px left in all, which
        // equals the menu width. The intermediate move lets the drag register before the final
        // position.
        touch(list, MotionEvent.ACTION_DOWN, 500, y);
        touch(list, MotionEvent.ACTION_MOVE, 420, y);
        touch(list, MotionEvent.ACTION_MOVE, 300, y);
        touch(list, MotionEvent.ACTION_UP, 300, y);

        // Content at -200 with the menu at 0 means the menu is fully open.
        assertEquals(-2 * ITEM_WIDTH, content.getTranslationX(), 0.5f);
        assertEquals(0, menuView.getTranslationX(), 0.5f);
        assertEquals(2, menuView.getChildCount());
        // Menu child 1 is the second item, and its first child is the TextView showing the title.
        assertTrue(((TextView) ((ViewGroup) menuView.getChildAt(1)).getChildAt(0)).getText().toString().contains("delete"));

        // The tap reports row 1 and item index 1 as "1:delete", and the content returns to 0, so
        // the menu has closed.
        menuView.getChildAt(1).performClick();
        assertEquals(List.of("1:delete"), clicks);
        assertEquals(0, content.getTranslationX(), 0.5f);
    }

    /** A swipe that shows less than half of the menu springs back shut; a disabled menu doesn't move. */
    @Test
    public void shortSwipeClosesAndDisabledMenuStaysShut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipePullToRefreshListView list = new SwipePullToRefreshListView(activity, null);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list);
        activity.setContentView(root);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a.mp4"}));
        list.setMenuCreator(menu -> {
            SwipeMenuItem item = new SwipeMenuItem(activity);
            item.setTitle("share");
            item.setWidth(ITEM_WIDTH);
            menu.addMenuItem(item);
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, WIDTH, 800);
        // With one item, that row sits at adapter position 0, just after the headers.
        ViewGroup row = (ViewGroup) list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        View content = row.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;

        // A 40 px drag shows less than half of the 100 px menu, so the row springs back to 0.
        touch(list, MotionEvent.ACTION_DOWN, 500, y);
        touch(list, MotionEvent.ACTION_MOVE, 460, y);
        touch(list, MotionEvent.ACTION_UP, 460, y);
        assertEquals(0, content.getTranslationX(), 0.5f);

        // Once disabled, even a 200 px drag leaves the content at 0.
        list.setMenuEnable(false);
        touch(list, MotionEvent.ACTION_DOWN, 500, y);
        touch(list, MotionEvent.ACTION_MOVE, 300, y);
        touch(list, MotionEvent.ACTION_UP, 300, y);
        assertEquals(0, content.getTranslationX(), 0.5f);
    }
}
