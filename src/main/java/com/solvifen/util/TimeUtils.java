package com.solvifen.util;

import com.solvifen.media.util.MediaUtils;

public class TimeUtils {

    /**
     * MediaUtils.isThrottled: true when called within throttle ms of the last accepted call; with
     * throttle 500, t runs, t+200 is dropped and t+600 runs.
     */
    public static boolean isThrottled(long throttle) {
        return MediaUtils.isThrottled(throttle);
    }
}
