package com.torbelio.voice;

import static com.solvifen.standin.MicRig.settle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvifen.standin.StandInMic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;

/**
 * The host's part of starting the app under Robolectric, as Android does it: the manifest's
 * application is created, the package manager's launch intent starts the launcher activity, and
 * every activity an activity asks for is started in turn. Each screen's visible texts and view ids
 * are printed. The world around the phone: the stand-in mic is paired and switched on. The user's taps are given as view id names in -Dapp.taps (default: the intro's
 * "next"); the user's answer to the permission dialog is "allow".
 * Not a test (the name matches no surefire pattern): run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Shadows.shadowOf(app).grantPermissions(requestedPermissions(app));
        StandInMic.register(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String[] taps = System.getProperty("app.taps", "fl_next").split(",");
        for (int i = 0; intent != null; i++) {
            // Android's task list: the activity being started is the top of the task.
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = intent.getComponent();
            Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(Collections.singletonList(task));
            Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            settle(2000);
            System.out.println("== " + activity.getClass().getName());
            print(activity.getWindow().getDecorView(), activity.getResources(), "  ");
            if (i < taps.length && !taps[i].isEmpty()) {
                View view = activity.findViewById(app.getResources().getIdentifier(taps[i], "id", app.getPackageName()));
                System.out.println("-- tap " + taps[i]);
                view.performClick();
            }
            settle(500);
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = Shadows.shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static String[] requestedPermissions(Application app) {
        try {
            String[] names = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            return names == null ? new String[0] : names;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, Resources res, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + res.getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), res, indent + "  ");
            }
        }
    }
}
