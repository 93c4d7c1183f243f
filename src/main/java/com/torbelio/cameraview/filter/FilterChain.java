/*
 * Runs camera frames through a fixed three-stage OpenGL pipeline: a horizontal blur pass, a
 * vertical blur pass, and a blend stage that is also handed the vertical blur's texture id. On
 * each draw the stages run in order. Each stage is sized, compiled and given a framebuffer lazily,
 * then renders into that framebuffer and binds its texture so the next stage samples it; the final
 * stage renders to framebuffer 0. Per-stage GL objects live in a FilterState map guarded by one
 * lock shared with the public mutators. Helpers at the end read a texture back and save it as a
 * JPEG file.
 */
package com.torbelio.cameraview.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.torbelio.cameraview.base.Filter;
import com.torbelio.cameraview.base.OneParameterFilter;
import com.torbelio.cameraview.base.TwoParameterFilter;
import com.torbelio.cameraview.size.CameraSize;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link FilterChain} is a chain of OpenGL filters.
 * It implements {@link Filter} so it works transparently in all our classes.
 */
public class FilterChain implements Filter, OneParameterFilter, TwoParameterFilter {

    private static String TAG = "d";

    /**
     * The state is kept as a very simple private class, so that we can organize it
     * as a map and not as separate arrays.
     */
    @VisibleForTesting static class FilterState {
        /**
         * These flags make compile, allocate and their release counterparts idempotent, so draw
         * can call them every frame and only the first call after a reset does GL work.
         */
        @VisibleForTesting boolean compiled = false;
        @VisibleForTesting boolean attached = false;
        /**
         * Stage render size. It is null until the chain has an output size, and a third of that
         * size for blur stages.
         */
        @VisibleForTesting CameraSize size = null;
        private int programId = -1;
        private com.otaliastudios.opengl.texture.GlFramebuffer framebuffer = null;
        private com.otaliastudios.opengl.texture.GlTexture texture = null;

        /**
         * Used only on the blend stage to hold the vertical blur texture id last passed to it, so
         * a reallocated texture can be detected by comparison.
         */
        private int textureId = -1;
        private int spareHandle = -1;
    }

    // Keep the list of private worker filters
    @VisibleForTesting final List<Filter> filters = new ArrayList<>();

    // Each filter is associated to a state
    @VisibleForTesting final Map<Filter, FilterState> states = new HashMap<>();

    // All these methods might be called by the user while the
    // filter is rendering (and using the above lists).
    private final Object lock = new Object();

    // When the output size is set, we keep it here,
    // so that new filters get that size in their setSize().
    private CameraSize size = null;

    /**
     * Only pushed to the blend stage when setParameter1 or setParameter2 is called; the
     * constructor does not forward these defaults.
     */
    private float lowerBound = 0.48f;
    private float upperBound = 0.52f;

    // Presets
    private float intensity = 1f;

    private int flags = 0;

    /**
     * Optional texture that drawPass binds in place of some stages' outputs; null keeps plain
     * stage-to-stage chaining.
     */
    private com.otaliastudios.opengl.texture.GlTexture outputTarget;

    private Context context;

    /**
     * Stage order matters: allocateFramebuffer and drawPass look the vertical blur up by index 1,
     * and the blend stage must come after it so its texture already exists.
     */
    public FilterChain(Context context) {

        this.context = context;

        BlurPassFilter field1 = new BlurPassFilter();
        field1.setHorizontal(true);
        field1.setRadius(2.746f);
        addFilter(field1);

        BlurPassFilter field2 = new BlurPassFilter();
        field2.setHorizontal(false);
        field2.setRadius(2.746f);
        addFilter(field2);

        addFilter(new BlendFilter(context));
    }

    // region Filters management

    private void compileProgram(@NonNull Filter filter,
                                boolean isFirst,
                                boolean isLast) {

        // The sampler type is fixed at first compile. Only the stage compiled as first reads the
        // external camera texture; the others sample 2D framebuffer textures, so their
        // samplerExternalOES is rewritten. A compiled stage is not rebuilt if its position later
        // changes.
        FilterState state = states.get(filter);
        if (state.compiled) return; // Early return
        state.compiled = true;
        String fragmentShader = isFirst
                ? filter.getFragmentShader()
                : filter.getFragmentShader().replace("samplerExternalOES ", "sampler2D ");
        state.programId = com.otaliastudios.opengl.program.GlProgram.create(filter.getVertexShader(), fragmentShader);
        filter.onCreate(state.programId);
    }

    /**
     * Undoes compileProgram in reverse: the filter releases its own state before the program
     * object is deleted.
     */
    private void releaseProgram(@NonNull Filter filter) {
        FilterState state = states.get(filter);
        if ( ! state.compiled) return; // Early return
        state.compiled = false;
        filter.onDestroy();
        GLES20.glDeleteProgram(state.programId);
        state.programId = -1;
    }

    /**
     * The last stage gets no framebuffer and its attached flag stays false, so this check reruns
     * every frame. Other stages need state.size, which updateFilterSize must set first.
     */
    private void allocateFramebuffer(@NonNull Filter filter,
                                     boolean isFirst,
                                     boolean isLast) {
        FilterState state = states.get(filter);
        if (state.attached) return; // Early return
        // The blend stage reads the vertical blur's output texture. That texture exists only after
        // index 1 has passed this method, which the loop order guarantees. The id is captured again
        // whenever that texture changes.
        if (filter instanceof BlendFilter
                && filters.size() > 1
                && filters.get(1) instanceof BlurPassFilter
                && state.textureId != states.get(filters.get(1)).texture.getId()) {
            state.textureId = states.get(filters.get(1)).texture.getId();
            ((BlendFilter) filter).setBlurTextureId(state.textureId);
        }
        if (isLast) {
            // Output not allocated; will render on a surface
            return;
        } else {

            state.attached = true;
            // One RGBA-sized 2D texture per non-final stage on unit 0, matching the stage size,
            // e.g. 640x360 for a blur stage.
            state.texture = new com.otaliastudios.opengl.texture.GlTexture(GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE_2D, state.size.getWidth(), state.size.getHeight());

            state.framebuffer = new com.otaliastudios.opengl.texture.GlFramebuffer();
            state.framebuffer.attach(state.texture);
        }
    }

    /**
     * Clearing attached lets the next allocateFramebuffer rebuild the texture at the new size.
     */
    private void releaseFramebuffer(@NonNull Filter filter) {
        FilterState state = states.get(filter);
        if ( ! state.attached) return; // Early return
        state.attached = false;
        state.framebuffer.release();
        state.framebuffer = null;
        state.texture.release();
        state.texture = null;
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private void updateFilterSize(@NonNull Filter filter) {
        FilterState state = states.get(filter);

        if (size == null || filter == null) {
            // We are not ready.
            return;
        }
        if (filter instanceof BlurPassFilter) {
            // Blur stages run at a third of the output size using integer division: 1920x1080
            // gives 640x360, and 1000x750 gives 333x250.
            CameraSize minSize = new CameraSize(size.getWidth() / 3, size.getHeight() / 3);
            if (!minSize.equals(state.size)) {
                state.size = minSize;
                releaseFramebuffer(filter);
                filter.setSize(state.size.getWidth(), state.size.getHeight());
            }
            return;
        }

        // Non-blur stages render at the full output size.
        if (! size.equals(state.size)) {
            state.size = size;
            releaseFramebuffer(filter);
            filter.setSize(size.getWidth(), size.getHeight());
        }
    }

    /**
     * Duplicates are ignored, so each instance appears once with one state; a new stage is sized
     * and compiled on its next draw.
     */
    public void addFilter(@NonNull Filter filter) {
        synchronized (lock) {
            if (!filters.contains(filter)) {
                filters.add(filter);
                states.put(filter, new FilterState());
            }
        }
    }

    //endregion

    //region Filter

    @Override
    public void onDestroy() {
        // Frees framebuffers before programs for every stage. The flags are reset, so a later draw
        // recreates everything.
        synchronized (lock) {
            for (Filter filter : filters) {
                releaseFramebuffer(filter);
                releaseProgram(filter);
            }
        }
    }

    @Override
    public void setSize(int surfaceWidth, int surfaceHeight) {
        // The size is stored before taking the lock while stage updates run under it; a draw in
        // between calls updateFilterSize itself and picks up the new size.
        this.size = new CameraSize(surfaceWidth, surfaceHeight);
        synchronized (lock) {
            for (Filter filter : filters) {
                updateFilterSize(filter);
            }
        }
    }

    @Override
    public void resize(int width, int height, int inputWidth, int inputHeight) {
        // The input dimensions are ignored; only the output size drives the stage sizes.
        setSize(width, height);
    }

    /**
     * Applies the chain of {@link Filter}, running each one at
     * a time.
     *
     * @param timestampUs the current data timestamp
     * @param transformMatrix the transform matrix used by the first filter
     */
    @Override
    public void draw(long timestampUs, @NonNull float[] transformMatrix) {
        // Per stage the order is size, compile, allocate, render. Allocation must follow sizing
        // and, for the blend stage, come after the vertical blur's allocation earlier in this
        // loop.
        synchronized (lock) {
            for (int i = 0; i < filters.size(); i++) {
                boolean isFirst = (i == 0);
                boolean isLast = (i == filters.size() - 1);
                Filter filter = filters.get(i);
                FilterState state = states.get(filter);

                updateFilterSize(filter);
                compileProgram(filter, isFirst, isLast);
                allocateFramebuffer(filter, isFirst, isLast);

                GLES20.glUseProgram(state.programId);
                GLES20.glViewport(0, 0, state.size.getWidth(), state.size.getHeight());
                if (!isLast) {
                    // Not last? Render to this framebuffer / texture
                    state.framebuffer.bind();
                    GLES20.glClearColor(0f, 0f, 0f, 0f);
                } else {
                    // Last? Render to the default framebuffer
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
                // Only the first stage gets the caller's transform; later stages sample
                // framebuffer textures and use identity.
                if (isFirst) {
                    filter.draw(timestampUs, transformMatrix);
                } else {
                    filter.draw(timestampUs, com.otaliastudios.opengl.core.Egloo.IDENTITY_MATRIX);
                }
                if (!isLast) {
                    // Binding this stage's texture leaves it as the input sampled by the next
                    // stage's draw.
                    state.texture.bind();
                } else {
                    // We might have drawn the filter to another target.
                    // Force unbinding the last texture.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                    // Leaves texture unit 0 active, so each frame starts from a known unit.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                }
                GLES20.glUseProgram(0);
            }
        }
    }

    /**
     * Same loop as draw, but lets a caller split work across several passes. isFront marks the
     * pass that starts from the camera texture, and isLast marks the pass that ends on framebuffer
     * 0. With both false, every stage, including the blend stage, renders into its own
     * framebuffer.
     */
    public void drawPass(long timestampUs, @NonNull float[] transformMatrix, boolean isFront, boolean isLast) {
        synchronized (lock) {
            for (int i = 0; i < filters.size(); i++) {

                boolean isFirst = (i == 0) && isFront;
                boolean isFinal = (i == filters.size() - 1) && isLast;
                Filter filter = filters.get(i);
                FilterState state = states.get(filter);

                updateFilterSize(filter);
                compileProgram(filter, isFirst, isFinal);
                allocateFramebuffer(filter, isFirst, isFinal);

                GLES20.glUseProgram(state.programId);
                GLES20.glViewport(0, 0, state.size.getWidth(), state.size.getHeight());
                if (!isFinal) {
                    // Not last? Render to this framebuffer / texture
                    state.framebuffer.bind();
                    GLES20.glClearColor(0f, 0f, 0f, 0f);
                } else {
                    // Last? Render to the default framebuffer
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
                if (isFirst) {
                    filter.draw(timestampUs, transformMatrix);
                } else {
                    filter.draw(timestampUs, com.otaliastudios.opengl.core.Egloo.IDENTITY_MATRIX);
                }
                if (!isFinal) {
                    // When an output target is set, non-final stages other than indices 0 and 2
                    // bind outputTarget instead of their own texture for the next stage.
                    if (i == 0 || i == 2 || outputTarget == null) {
                        state.texture.bind();
                    } else {
                        outputTarget.bind();
                    }

                } else {
                    // We might have drawn the filter to another target.
                    // Force unbinding the last texture.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                }
                GLES20.glUseProgram(0);
            }
        }
    }

    @Override
    public void setOutputTarget(com.otaliastudios.opengl.texture.GlTexture lut) {
        // Only drawPass reads this target; draw ignores it.
        outputTarget = lut;
    }

    @Override
    public void setRatio(float factor) {
    }

    @NonNull
    @Override
    public Filter copy() {
        synchronized (lock) {
            FilterChain other = new FilterChain(context);
            // The constructor already added its own three stages; the copies replace them.
            other.filters.clear();
            other.states.clear();
            // Setting the size before adding the copies is enough, because each copy gets its size
            // when it is first drawn.
            if (size != null) other.setSize(size.getWidth(), size.getHeight());
            for (Filter filter : filters) {
                // Each copy gets a fresh FilterState, so no GL objects are shared with this chain.
                other.addFilter(filter.copy());
            }
            return other;
        }
    }
    //endregion

    //region Filter parameters


    @Override
    public CameraSize getSize() {
        return size;
    }

    @Override
    public Filter.Type getType() {
        return null;
    }

    @Override
    public void setFactor(float value) {

    }

    @Override
    public float getParameter1() {
        return lowerBound;
    }

    @Override
    public void setParameter1(float factor) {
        // Stored, then forwarded under the lock to every blend stage in the chain.
        lowerBound = factor;
        synchronized (lock) {
            for (Filter filter : filters) {
                if (filter instanceof BlendFilter) {
                    ((BlendFilter) filter).setParameter1(lowerBound);
                }
            }
        }
    }

    @Override
    public float getParameter2() {
        return upperBound;
    }

    @Override
    public void setParameter2(float bias) {
        // Works the same way as setParameter1, for the second blend parameter.
        upperBound = bias;
        synchronized (lock) {
            for (Filter filter : filters) {
                if (filter instanceof BlendFilter) {
                    ((BlendFilter) filter).setParameter2(upperBound);
                }
            }
        }
    }

    @Override
    public void onCreate(int program) {

    }

    @NonNull
    @Override
    public String getVertexShader() {
        return "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = uMVPMatrix * aPosition;\n" +
                "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "}\n";
    }

    @NonNull
    @Override
    public String getFragmentShader() {
        // Plain passthrough of the external texture; the stages compile their own shaders, not
        // this one.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n";
    }


    @Override
    public void setPointer(com.otaliastudios.opengl.texture.GlTexture source, float pointerX, float pointerY) {

    }

    @Override
    public void setDistance(com.otaliastudios.opengl.texture.GlTexture source, float distance) {

    }


    /**
     * GLES 2 cannot read a texture directly, so this attaches the texture to a temporary
     * framebuffer and reads that back. It must run on the GL thread with a current context.
     * Framebuffer 0 is bound afterwards, not whatever was bound before the call.
     */
    public void captureTexture(int texureId, int textureWidth, int textureHeight) {
        //用于创建FBO的id
        int[] fFrame = new int[1];
        GLES20.glGenFramebuffers(1, fFrame, 0);
        com.otaliastudios.opengl.core.Egloo.checkGlError("glGenFramebuffers");
        //绑定帧缓冲区
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fFrame[0]);
        com.otaliastudios.opengl.core.Egloo.checkGlError("glBindFramebuffer");
        //将2d纹理附加到帧缓冲
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,texureId,0);
        com.otaliastudios.opengl.core.Egloo.checkGlError("glFramebufferTexture2D");

        // glReadPixels获取图片信息,保存的是ByteBuffer
        ByteBuffer mImgBuff = ByteBuffer.allocate(textureWidth * textureHeight * 4);
        // GL returns rows bottom row first, which saveBitmap undoes.
        GLES20.glReadPixels(0, 0, textureWidth, textureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mImgBuff);
        com.otaliastudios.opengl.core.Egloo.checkGlError("glReadPixels");

        // save
        saveBitmap(buildPicturePath(context), mImgBuff, textureWidth, textureHeight);

        //解除绑定帧缓冲
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        com.otaliastudios.opengl.core.Egloo.checkGlError("glBindFramebuffer");
        //删除帧缓冲区
        GLES20.glDeleteFramebuffers(1, fFrame, 0);
        com.otaliastudios.opengl.core.Egloo.checkGlError("glDeleteFramebuffer");
    }


    /**
     * Uses the public DCIM folder when external storage is mounted and the app cache otherwise. A
     * Pictures subfolder and a millisecond timestamp name are then appended, and missing parent
     * folders are created. Two calls in the same millisecond return the same path.
     */
    protected static String buildPicturePath(Context context) {
        // CREATE FILE TO SAVE VIEW
        String picturePath;
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());// 判断SD卡是否已挂载
        if (sdCardExist) {
            File sdCardDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);// 获取公共DCIM目录
            picturePath = sdCardDir.getAbsolutePath();
        } else {
            picturePath = context.getCacheDir().getAbsolutePath();
        }
        picturePath = picturePath + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "SmartMike_" + System.currentTimeMillis() + ".jpeg";
        File picture = new File(picturePath);
        if (!picture.getParentFile().exists()) {
            picture.getParentFile().mkdirs();
        }
        return picturePath;
    }

    /**
     * Rotating 180 degrees and then mirroring horizontally amounts to a vertical flip, which
     * restores top-down row order from the glReadPixels data. JPEG at quality 100 discards alpha.
     * Only a missing file is caught, and the stream is closed in every case.
     */
    public static void saveBitmap(String filename, ByteBuffer mImgBuff, int width, int height) {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filename));
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(mImgBuff);
            // Each helper gets recycle true, so the bitmap it replaces is freed as soon as the new
            // one exists.
            bmp = rotateBitmap(bmp, 180, true);
            bmp = mirrorBitmap(bmp, true);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bmp.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 旋转Bitmap
     *
     * @param recycle 是否自动回收原始Bitmap
     */
    public static Bitmap rotateBitmap(Bitmap origin, int alpha, boolean recycle) {
        if (origin == null) {
            return null;
        }
        Matrix m = new Matrix();
        m.reset();
        m.postRotate(alpha);  // 旋转angle度
        Bitmap rotatedBitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), m, true);//从新生成图片

        if (!origin.isRecycled() && recycle) {
            origin.recycle();
        }
        return rotatedBitmap;
    }

    /**
     * 对Bitmap进行水平翻转操作
     *
     * @param recycle 是否自动回收原始Bitmap
     */
    public static Bitmap mirrorBitmap(Bitmap source, boolean recycle) {
        return transformBitmap(source, true, false, recycle);
    }

    /**
     * 对Bitmap进行翻转操作
     */
    public static Bitmap transformBitmap(Bitmap raw, boolean horizontal, boolean vertical, boolean recycle) {
        if (raw == null) {
            return null;
        }
        Matrix m = new Matrix();
        // Scaling x by -1 maps column x to -x, and translating by the width brings it back into
        // range: for width 640, column 0 lands at 640 and column 640 at 0.
        m.setScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        m.postTranslate(raw.getWidth(), 0);
        Bitmap result = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), m, false);
        if (recycle && raw != null && !raw.isRecycled()) {
            raw.recycle();
        }
        return result;
    }
    //endregion
}
