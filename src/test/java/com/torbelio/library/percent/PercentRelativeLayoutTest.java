/*
 * Checks how PercentRelativeLayout sizes a child from percentages set in code on its LayoutParams,
 * with the parent measured and laid out at exact sizes. Each PercentValue picks a base: the
 * parent's width or height, or the screen width from the display metrics. setOrientation decides
 * which side of the screen counts as the screen width. A percentage changed after layout needs
 * requestLayout and another pass before it shows.
 */
package com.torbelio.library.percent;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

import com.torbelio.library.percent.PercentLayoutHelper.PercentLayoutInfo.PercentBase;
import com.torbelio.library.percent.PercentLayoutHelper.PercentLayoutInfo.PercentValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PercentRelativeLayoutTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity that is
     * already set up.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * EXACTLY specs force the parent to the given size, so the percentage bases are known numbers.
     */
    private static void measureAndLayout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The players size their video by percentages of the parent and of the screen, as set in code. */
    @Test
    public void childIsSizedAndPlacedByItsPercentages() {
        PercentRelativeLayout layout = new PercentRelativeLayout(activity);
        View child = new View(activity);
        // The 10 by 10 pixel size lets the test check that the size set in code survives the
        // percentage pass.
        layout.addView(child, new PercentRelativeLayout.LayoutParams(10, 10));
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) child.getLayoutParams();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();

        params.getPercentLayoutInfo().widthPercent = new PercentValue(0.5f, PercentBase.BASE_WIDTH);
        // Values are written through both getPercentInfo and getPercentLayoutInfo, and all three
        // take effect on the same child.
        params.getPercentInfo().heightPercent = new PercentValue(0.5625f, PercentBase.BASE_SCREEN_WIDTH);
        params.getPercentLayoutInfo().topMarginPercent = new PercentValue(0.1f, PercentBase.BASE_HEIGHT);
        measureAndLayout(layout, 400, 600);

        // Worked: the width is 0.5 × 400 = 200 and the top margin is 0.1 × 600 = 60, while the
        // height follows the screen width, not the parent.
        assertEquals(200, child.getWidth());
        assertEquals(Math.round(0.5625f * screen.widthPixels), child.getHeight());
        assertEquals(60, child.getTop());

        // The pixel size set in code comes back after layout, so a changed percentage applies next pass.
        assertEquals(10, params.width);
        // After requestLayout and a new pass, 0.25 × 400 gives 100.
        params.getPercentLayoutInfo().widthPercent = new PercentValue(0.25f, PercentBase.BASE_WIDTH);
        child.requestLayout();
        measureAndLayout(layout, 400, 600);
        assertEquals(100, child.getWidth());
    }

    /** setOrientation(landscape) reads the screen bases as the rotated screen, before the screen turns. */
    @Test
    public void orientationSwapsTheScreenBases() {
        PercentRelativeLayout layout = new PercentRelativeLayout(activity);
        View child = new View(activity);
        layout.addView(child, new PercentRelativeLayout.LayoutParams(10, 10));
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) child.getLayoutParams();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Taking the min and max makes the test hold whichever way the emulated screen is
        // oriented.
        int shortSide = Math.min(screen.widthPixels, screen.heightPixels);
        int longSide = Math.max(screen.widthPixels, screen.heightPixels);

        params.getPercentInfo().widthPercent = new PercentValue(1f, PercentBase.BASE_SCREEN_WIDTH);
        // In landscape, BASE_SCREEN_WIDTH reads the long side even though the display metrics have
        // not turned. The parent is a fixed 2000 px square, so the child's width depends only on
        // the screen base.
        params.getPercentInfo().setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        measureAndLayout(layout, 2000, 2000);
        assertEquals(longSide, child.getWidth());

        params.getPercentInfo().setOrientation(Configuration.ORIENTATION_PORTRAIT);
        // Without requestLayout the next measure would not recompute the child for the changed
        // orientation.
        child.requestLayout();
        measureAndLayout(layout, 2000, 2000);
        assertEquals(shortSide, child.getWidth());
    }
}
