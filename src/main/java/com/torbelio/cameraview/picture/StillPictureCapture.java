/*
 * Takes a full-quality picture with Camera2. take() sets this object as the picture reader's image
 * listener and adds the reader's surface to the builder. It also sets the JPEG orientation and,
 * when present, the GPS location, then submits the request through the engine. onImageAvailable
 * copies the JPEG bytes of the image that arrives into the stub and dispatches the result.
 */
package com.torbelio.cameraview.picture;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.PictureResult;
import com.torbelio.cameraview.engine.Camera2Engine;
import com.torbelio.cameraview.engine.action.CaptureAction;
import com.torbelio.cameraview.engine.action.CaptureController;

import java.nio.ByteBuffer;

/**
 * A full-quality picture: one STILL_CAPTURE request into the picture reader; the first image
 * that arrives is the picture.
 */
public class StillPictureCapture extends PictureRecorder implements ImageReader.OnImageAvailableListener {

    private final Camera2Engine engine;
    private final CaptureRequest.Builder builder;
    private final ImageReader reader;

    public StillPictureCapture(@NonNull PictureResult.Stub stub, @NonNull Camera2Engine engine,
                               @NonNull CaptureRequest.Builder builder, @Nullable ImageReader reader) {
        super(stub, engine);
        this.engine = engine;
        this.builder = builder;
        this.reader = reader;
    }

    @Override
    public void take() {
        // The reader is null when the engine is not set up for pictures, and then the capture
        // fails at once.
        if (reader == null) {
            dispatchResult(new IllegalStateException("No picture reader: the engine is not in PICTURE mode."));
            return;
        }
        Looper looper = Looper.myLooper();
        // Images are delivered on the calling thread's looper, or on the main looper when the
        // calling thread has none.
        reader.setOnImageAvailableListener(this, new Handler(looper != null ? looper : Looper.getMainLooper()));
        builder.addTarget(reader.getSurface());
        // stub.rotation is written into the request, so the camera stores it as the JPEG
        // orientation.
        builder.set(CaptureRequest.JPEG_ORIENTATION, stub.rotation);
        if (stub.location != null) builder.set(CaptureRequest.JPEG_GPS_LOCATION, stub.location);
        try {
            // The action's onStart does nothing; the builder with the reader target is the whole
            // request.
            engine.captureWithBuilder(new CaptureAction() {
                @Override
                protected void onStart(@NonNull CaptureController controller) {
                }
            }, builder);
        } catch (CameraAccessException e) {
            // If the camera cannot be reached, the error is reported as the result.
            dispatchResult(e);
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireNextImage();
            // acquireNextImage can return null when no image is queued, and then nothing is
            // dispatched.
            if (image == null) return;
            // A JPEG image has one plane, and it holds the whole compressed file.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            stub.data = data;
            // The JPEG carries the orientation; the bytes are not rotated.
            dispatchResult(null);
        } catch (RuntimeException e) {
            // A failure while reading the buffer becomes the dispatched error.
            dispatchResult(e);
        } finally {
            // The image is closed on every path so the reader's slot becomes free again.
            if (image != null) image.close();
        }
    }
}
