/*
 * Draws a list of filters as a chain: each stage except the last renders into an offscreen
 * texture, and the next stage reads that texture. draw keeps one Stage per filter holding its
 * program, texture and framebuffer, and builds them lazily. It rebuilds a stage when its filter
 * moves into or out of first place or the size changes, and it frees stages whose filters have
 * left the list. The filter list and the stage map are read and changed under lock, and getFilters
 * hands out a copy, so draw walks a snapshot.
 */
package com.torbelio.cameraview.filter;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.otaliastudios.opengl.core.Egloo;
import com.otaliastudios.opengl.program.GlProgram;
import com.otaliastudios.opengl.texture.GlFramebuffer;
import com.otaliastudios.opengl.texture.GlTexture;
import com.torbelio.cameraview.base.Filter;
import com.torbelio.cameraview.base.GlFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filters drawn one after the other. Each stage but the last renders into its own texture, which
 * the next stage samples (its shader reads a 2D texture instead of the camera texture); the last
 * stage renders to the current framebuffer.
 */
public class FilterGroup extends GlFilter {

    /**
     * program stays -1 until it is built, and first records whether the program was built with the
     * camera sampler. texture, framebuffer, width and height are filled only for stages that are
     * not last.
     */
    private static class Stage {
        int program = -1;
        boolean first;
        GlTexture texture;
        GlFramebuffer framebuffer;
        int width, height;
    }

    private final List<Filter> filters = new ArrayList<>();
    /**
     * Keyed by filter, so one filter holds at most one stage; addFilter likewise skips a filter
     * that is already listed.
     */
    private final Map<Filter, Stage> stages = new HashMap<>();
    private final Object lock = new Object();
    private int inputType = FilterType.SINGLE_INPUT_TEXTURE.getValue();

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public int getInputType() {
        return inputType;
    }

    public void addFilter(@NonNull Filter filter) {
        synchronized (lock) {
            // A filter already in the list is ignored. A new one takes the group's size at once
            // when the group has one, and otherwise catches up in draw.
            if (!filters.contains(filter)) {
                filters.add(filter);
                if (size != null) filter.setSize(size.getWidth(), size.getHeight());
            }
        }
    }

    /** Removes every stage; their GL objects go at the next draw. Returns this group. */
    @NonNull
    public Filter reset() {
        synchronized (lock) {
            filters.clear();
        }
        return this;
    }

    @NonNull
    public List<Filter> getFilters() {
        synchronized (lock) {
            return new ArrayList<>(filters);
        }
    }

    /** The stages to draw; the preview's pipeline puts its own list here. */
    @NonNull
    public List<Filter> getStages() {
        return getFilters();
    }

    @NonNull
    @Override
    public String getFragmentShader() {
        return DEFAULT_FRAGMENT_SHADER;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Goes through getStages, so a subclass that supplies its own stage list has that list
        // resized as well.
        for (Filter filter : getStages()) {
            filter.setSize(width, height);
        }
    }

    @Override
    public void onCreate(int programHandle) {
        // Each stage gets its own program at draw time.
        super.onCreate(programHandle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            for (Map.Entry<Filter, Stage> entry : stages.entrySet()) {
                release(entry.getKey(), entry.getValue());
            }
            stages.clear();
        }
    }

    /**
     * Each object is freed only if present, and its field is reset afterwards, so a second release
     * of the same stage does nothing. filter.onDestroy runs only when a program existed.
     */
    private void release(Filter filter, Stage stage) {
        if (stage.program != -1) {
            filter.onDestroy();
            GLES20.glDeleteProgram(stage.program);
            stage.program = -1;
        }
        if (stage.framebuffer != null) {
            stage.framebuffer.release();
            stage.framebuffer = null;
        }
        if (stage.texture != null) {
            stage.texture.release();
            stage.texture = null;
        }
    }

    @Override
    public void draw(long timestampUs, @NonNull float[] transformMatrix) {
        List<Filter> list = getStages();
        synchronized (lock) {
            // Stages that left the list give their GL objects back.
            for (Filter old : new ArrayList<>(stages.keySet())) {
                // The key set is copied first because the map is changed inside the loop.
                // stages.remove returns the Stage being dropped, which release then frees.
                if (!list.contains(old)) release(old, stages.remove(old));
            }
            // Without a size, every stage and every offscreen texture is 1 by 1.
            int width = size != null ? size.getWidth() : 1;
            int height = size != null ? size.getHeight() : 1;
            for (int i = 0; i < list.size(); i++) {
                Filter filter = list.get(i);
                boolean isFirst = i == 0;
                boolean isLast = i == list.size() - 1;
                Stage stage = stages.get(filter);
                if (stage == null) {
                    stage = new Stage();
                    stages.put(filter, stage);
                }
                // A filter that moves to or from the first position needs a new program, because
                // the first stage reads the camera texture and the others read a 2D texture.
                // release calls the filter's onDestroy before onCreate runs with the new program.
                if (stage.program != -1 && stage.first != isFirst) release(filter, stage);
                if (stage.program == -1) {
                    // Later stages read the previous stage's 2D texture, so their sampler type is
                    // rewritten. Only text with the trailing space, as in the uniform declaration,
                    // is replaced.
                    String fragment = isFirst ? filter.getFragmentShader()
                            : filter.getFragmentShader().replace("samplerExternalOES ", "sampler2D ");
                    stage.program = GlProgram.create(filter.getVertexShader(), fragment);
                    stage.first = isFirst;
                    filter.onCreate(stage.program);
                }
                // Sizes are pushed only when they differ, so a filter added before the group had a
                // size is brought up to date here.
                if (filter.getSize() == null || filter.getSize().getWidth() != width
                        || filter.getSize().getHeight() != height) {
                    filter.setSize(width, height);
                }
                // The last stage gets no texture because it draws into whatever framebuffer the
                // caller bound. The other stages reallocate when the size changes, releasing the
                // framebuffer before its texture.
                if (!isLast && (stage.texture == null || stage.width != width || stage.height != height)) {
                    if (stage.framebuffer != null) stage.framebuffer.release();
                    if (stage.texture != null) stage.texture.release();
                    stage.texture = new GlTexture(GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE_2D, width, height);
                    stage.framebuffer = new GlFramebuffer();
                    stage.framebuffer.attach(stage.texture);
                    stage.width = width;
                    stage.height = height;
                }
                GLES20.glUseProgram(stage.program);
                if (!isLast) {
                    stage.framebuffer.bind();
                    GLES20.glClearColor(0f, 0f, 0f, 0f);
                }
                // Only the first stage gets the caller's transform. Later stages read a texture
                // that is already transformed, so they get the identity matrix to avoid applying
                // the transform twice.
                filter.draw(timestampUs, isFirst ? transformMatrix : Egloo.IDENTITY_MATRIX);
                if (!isLast) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    // The next stage samples this texture.
                    stage.texture.bind();
                } else {
                    // After the last stage, the 2D binding is cleared and unit 0 is made active,
                    // so no stage texture stays bound once the chain ends.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                }
                GLES20.glUseProgram(0);
            }
        }
    }

    @NonNull
    @Override
    public Filter copy() {
        // The copy is filled with each filter's copy() and takes this group's size. Its stage map
        // starts empty, so it builds its own GL objects on its first draw.
        FilterGroup copy = new FilterGroup();
        copy.setInputType(inputType);
        for (Filter filter : getFilters()) {
            copy.addFilter(filter.copy());
        }
        if (size != null) copy.setSize(size.getWidth(), size.getHeight());
        return copy;
    }

    @Override
    public Type getType() {
        return Type.CHAIN;
    }
}
