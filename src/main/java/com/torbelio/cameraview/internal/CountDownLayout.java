package com.torbelio.cameraview.internal;

/**
 * Holds whether a recording countdown is running; recorders ignore start requests meanwhile.
 */
public class CountDownLayout {
    public static volatile boolean isCounting = false;
}
