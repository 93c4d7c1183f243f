/*
 * Makes a picture from the GL preview. take() registers a snapshot listener, and the next frame
 * drawn on the view arrives as a bitmap. That bitmap is centre-cropped to the ratio, compressed to
 * JPEG and stored in the stub before the result is dispatched. The engine passed to the
 * constructor is the result listener.
 */
package com.torbelio.cameraview.picture;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.PictureResult;
import com.torbelio.cameraview.engine.CameraEngine;
import com.torbelio.cameraview.internal.ViewportCalculator;
import com.torbelio.cameraview.preview.GlSurfacePreview;
import com.torbelio.cameraview.size.AspectRatio;
import com.torbelio.cameraview.size.CameraSize;

import java.io.ByteArrayOutputStream;

/**
 * A picture from the GL preview: the next drawn frame, cropped to the ratio, as JPEG.
 */
public class SnapshotCapture extends PictureRecorder {

    private final GlSurfacePreview preview;
    private final AspectRatio ratio;

    public SnapshotCapture(@NonNull PictureResult.Stub stub, @NonNull CameraEngine engine,
                           @NonNull GlSurfacePreview preview, @NonNull AspectRatio ratio) {
        // The engine serves as the PictureResultListener that receives the stub.
        super(stub, engine);
        this.preview = preview;
        this.ratio = ratio;
    }

    @Override
    public void take() {
        preview.takeSnapshot(new GlSurfacePreview.SnapshotListener() {
            @Override
            public void onSnapshot(@NonNull Bitmap bitmap) {
                try {
                    // For a 1080x1920 bitmap and a 3:4 ratio, 0.5625 is less than 0.75, so the
                    // crop height is 1080 / 0.75 = 1440 and the top is 240, giving (0, 240, 1080,
                    // 1680).
                    Rect crop = ViewportCalculator.computeCrop(new CameraSize(bitmap.getWidth(), bitmap.getHeight()), ratio);
                    Bitmap cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The crop is encoded as JPEG at quality 90.
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    stub.data = out.toByteArray();
                    stub.size = new CameraSize(crop.width(), crop.height());
                    // The pixels were read from what the view already drew, with the draw rotation
                    // applied, so no further rotation is reported.
                    stub.rotation = 0;
                    dispatchResult(null);
                } catch (RuntimeException e) {
                    dispatchResult(e);
                }
            }
        });
    }
}
