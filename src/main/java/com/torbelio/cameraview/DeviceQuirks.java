package com.torbelio.cameraview;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Per-model camera quirks. The Galaxy S7 family (model "SM-G93x", which the engine also singles
 * out) keeps its focus locked while recording, so the engine does not switch it to continuous
 * video focus.
 */
public class DeviceQuirks {

    private static final List<String> FOCUS_LOCKED_MODELS = Arrays.asList("sm-g93");

    private static DeviceQuirks instance;

    private final boolean focusLocked;

    private DeviceQuirks() {
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.US);
        boolean locked = false;
        for (String prefix : FOCUS_LOCKED_MODELS) {
            if (model.contains(prefix)) {
                locked = true;
                break;
            }
        }
        focusLocked = locked;
    }

    public static synchronized DeviceQuirks get(Context context) {
        if (instance == null) {
            instance = new DeviceQuirks();
        }
        return instance;
    }

    public static DeviceQuirks getInstance(Context context) {
        return get(context);
    }

    public boolean isFocusLocked() {
        return focusLocked;
    }

    /** Touch focus can lock on this model unless the model keeps focus locked by itself. */
    public boolean isFocusLockSupported() {
        return !focusLocked;
    }
}
