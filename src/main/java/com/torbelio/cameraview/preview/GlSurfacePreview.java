package com.torbelio.cameraview.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.filter.FilterChain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GL preview that can also read back what it drew, for snapshots.
 */
public class GlSurfacePreview extends SurfaceViewPreview {

    /** Gets the next drawn frame as a bitmap, on the GL thread. */
    public interface SnapshotListener {
        void onSnapshot(@NonNull Bitmap bitmap);
    }

    private final List<SnapshotListener> pendingSnapshots = new CopyOnWriteArrayList<>();

    public GlSurfacePreview(@NonNull Context context, @NonNull ViewGroup parent) {
        super(context, parent);
    }

    /** The next frame drawn on the view is read back and handed to the listener. */
    public void takeSnapshot(@NonNull SnapshotListener listener) {
        pendingSnapshots.add(listener);
        clearSurfaces();
    }

    @Override
    protected void onFrameDrawn(int width, int height) {
        if (pendingSnapshots.isEmpty() || width <= 0 || height <= 0) return;
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        Bitmap raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        raw.copyPixelsFromBuffer(buffer);
        // GL rows start at the bottom.
        Bitmap bitmap = FilterChain.transformBitmap(raw, false, true, true);
        for (SnapshotListener listener : pendingSnapshots) {
            pendingSnapshots.remove(listener);
            listener.onSnapshot(bitmap);
        }
    }
}
