/*
 * Lends Frame objects that wrap camera Images to frame processors and takes them back when they
 * are released. setUp must run first; until then, and again after release(), every incoming image
 * is closed and getFrame returns null. getFrame reuses a pooled Frame or creates a new one, up to
 * poolSize in all. When every frame is out, the image is closed and dropped. Frame.release() hands
 * its Frame back through onFrameReleased.
 */
package com.torbelio.cameraview.frame;

import android.media.Image;

import androidx.annotation.Nullable;

import com.torbelio.cameraview.engine.offset.Angles;
import com.torbelio.cameraview.engine.offset.Axis;
import com.torbelio.cameraview.engine.offset.Reference;
import com.torbelio.cameraview.size.CameraSize;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps a pool of Frame objects; getFrame returns null when all of them are in use.
 */
public abstract class FrameManager {
    private final int poolSize;
    private final LinkedBlockingQueue<Frame> pool;
    private int format = -1;
    private CameraSize size;
    private Angles angles;

    protected FrameManager(int poolSize) {
        this.poolSize = poolSize;
        this.pool = new LinkedBlockingQueue<>(poolSize);
    }

    public void setUp(int format, CameraSize size, Angles angles) {
        this.format = format;
        this.size = size;
        this.angles = angles;
    }

    public boolean isSetUp() {
        return size != null;
    }

    @Nullable
    public Frame getFrame(Image image, long time) {
        // The image is closed rather than left open, so an unused camera buffer is never held.
        if (!isSetUp()) {
            image.close();
            return null;
        }
        Frame frame = pool.poll();
        // countCreated caps how many Frames exist at once: with poolSize 2, a third request made
        // while two frames are out gets null.
        if (frame == null && countCreated < poolSize) {
            countCreated++;
            frame = new Frame(this);
        }
        if (frame == null) {
            image.close();
            return null;
        }
        // The rotation is computed on each request from the current angles, as the
        // sensor-to-output offset.
        int rotation = angles.offset(Reference.SENSOR, Reference.OUTPUT, Axis.RELATIVE_TO_SENSOR);
        frame.set(image, time, format, size, rotation);
        return frame;
    }

    private int countCreated = 0;

    /**
     * A frame released after release() is dropped, so the pool does not refill until setUp runs
     * again.
     */
    void onFrameReleased(Frame frame) {
        if (isSetUp()) {
            pool.offer(frame);
        }
    }

    public void release() {
        pool.clear();
        countCreated = 0;
        size = null;
        format = -1;
        angles = null;
    }
}
