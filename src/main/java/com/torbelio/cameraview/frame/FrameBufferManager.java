package com.torbelio.cameraview.frame;

/**
 * Frame pool for Camera2 images.
 */
public class FrameBufferManager extends FrameManager {
    public FrameBufferManager(int poolSize) {
        super(poolSize);
    }
}
