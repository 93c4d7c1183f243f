// Stand-in for the Umeng configuration entry point (cloud service), kept under the mangled name the
// app calls: a(ctx, deviceType, pushSecret) = init, d(enabled) = log switch. Only logs.
package b.g.b;

import android.content.Context;
import android.util.Log;

public class b_2 {
    private static final String TAG = "UmengConfig";
    private static boolean initialized;

    public static void a(Context context, int deviceType, String pushSecret) {
        initialized = true;
        Log.i(TAG, "init deviceType=" + deviceType);
    }

    public static void d(boolean logEnabled) {
        Log.i(TAG, "log enabled " + logEnabled);
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
