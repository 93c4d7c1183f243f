/*
 * Holds one pooled preview frame, meaning a camera Image plus its time, format, size and rotation,
 * until release() closes the image and returns the Frame to its FrameManager.
 */
package com.torbelio.cameraview.frame;

import android.media.Image;

import com.torbelio.cameraview.size.CameraSize;

/**
 * One preview frame for frame processors. release() gives it back to its manager.
 */
public class Frame {
    private final FrameManager manager;
    private Image image;
    private long time;
    private int format;
    private CameraSize size;
    private int rotation;

    Frame(FrameManager manager) {
        this.manager = manager;
    }

    /**
     * Called by FrameManager.getFrame each time a pooled Frame is reused, so every field is
     * overwritten with the new image's values.
     */
    void set(Image image, long time, int format, CameraSize size, int rotation) {
        this.image = image;
        this.time = time;
        this.format = format;
        this.size = size;
        this.rotation = rotation;
    }

    public Image getData() {
        return image;
    }

    public long getTime() {
        return time;
    }

    public int getFormat() {
        return format;
    }

    public CameraSize getSize() {
        return size;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * The image is set to null after closing so a second release() does not close it again; the
     * manager keeps the Frame only while it is still set up.
     */
    public void release() {
        if (image != null) {
            image.close();
            image = null;
        }
        manager.onFrameReleased(this);
    }
}
