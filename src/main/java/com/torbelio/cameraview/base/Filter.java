package com.torbelio.cameraview.base;

import androidx.annotation.NonNull;

import com.otaliastudios.opengl.texture.GlTexture;
import com.torbelio.cameraview.size.CameraSize;

/**
 * A GL stage of the preview. The host compiles getVertexShader/getFragmentShader into a program,
 * passes it to onCreate, makes it current and calls draw for each frame.
 */
public interface Filter {

    enum Type {
        SINGLE, CHAIN
    }

    void onCreate(int programHandle);

    void onDestroy();

    @NonNull
    String getVertexShader();

    @NonNull
    String getFragmentShader();

    void setSize(int width, int height);

    void resize(int width, int height, int inputWidth, int inputHeight);

    void draw(long timestampUs, @NonNull float[] transformMatrix);

    void setOutputTarget(GlTexture target);

    void setRatio(float ratio);

    @NonNull
    Filter copy();

    CameraSize getSize();

    Type getType();

    void setFactor(float factor);

    void setPointer(GlTexture source, float pointerX, float pointerY);

    void setDistance(GlTexture source, float distance);
}
