/*
 * Stand-in for the multi-image selector library (builder kept under its shrunk name c_2, which
 * ImageGridAdapter calls). It opens the system picker for images instead of the library's own
 * screen: d() = create, a(boolean) = show camera, a(a_2) = error callback, a(int) = max count,
 * b() = multi select, a(ArrayList) = already chosen paths, a(Activity, int) = start for result.
 */
package me.nereo.selector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.util.ArrayList;

public class c_2 {

    /** Error callback: a(resId) gets a string resource to show. */
    public interface a_2 {
        void a(int resId);
    }

    private boolean multi;
    private a_2 callback;

    public static c_2 d() {
        return new c_2();
    }

    /** Show a camera tile: the system picker has none, so this is ignored. */
    public c_2 a(boolean showCamera) {
        return this;
    }

    public c_2 a(a_2 callback) {
        this.callback = callback;
        return this;
    }

    /** Maximum number of images: the system picker does not limit it. */
    public c_2 a(int count) {
        return this;
    }

    public c_2 b() {
        multi = true;
        return this;
    }

    /** Paths chosen before: the system picker cannot preselect them. */
    public c_2 a(ArrayList origin) {
        return this;
    }

    public void a(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.a(android.R.string.httpErrorUnsupportedScheme);
            }
        }
    }
}
