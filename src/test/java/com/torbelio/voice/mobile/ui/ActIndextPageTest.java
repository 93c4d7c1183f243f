/*
 * Two launcher intro tests. With the required permissions granted, the test shows the last of the
 * pager's three pages and finds the first pager child that has a click listener; a tap on it must
 * start the record screen and finish the intro. Without the permissions, the fl_next tap requests
 * them with code 1355, and the result passed back, all zeros, then starts the record screen.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.torbelio.mike.R;
import com.torbelio.voice.recording.PermissionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActIndextPageTest {

    /** The launcher intro: a tap on its last page, with the permissions granted, opens the record screen. */
    @Test
    public void lastPageOpensRecordScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActIndextPage intro = Robolectric.buildActivity(ActIndextPage.class, launch).setup().get();

        ViewPager pager = intro.findViewById(R.id.vp_start_index);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        // Runs the main-looper work pending from the page change before the pager's children are
        // searched.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        lastPage(pager).performClick();

        Intent next = Shadows.shadowOf(intro).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    /** Without the permissions the tap only asks for them; the answer (any answer) goes on to the record screen. */
    @Test
    public void withoutPermissionsTheTapAsksFirst() {
        ActIndextPage intro = Robolectric.buildActivity(ActIndextPage.class).setup().get();
        intro.findViewById(R.id.fl_next).performClick();

        ShadowActivity shadow = Shadows.shadowOf(intro);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1355, request.requestCode);
        assertArrayEquals(PermissionUtil.REQUIRED_PERMISSIONS, request.requestedPermissions);
        // Robolectric records a permission request as a started activity with the
        // request-permissions action, so that intent is consumed here before the next check.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());

        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED for every
        // entry.
        intro.onRequestPermissionsResult(1355, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertEquals(RecordActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Finds the tappable page by its click listener rather than by index, since a ViewPager's
     * child order need not follow page order; throws if no child has a listener.
     */
    private static View lastPage(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no tappable page");
    }
}
