package com.torbelio.cameraview.internal;

import com.otaliastudios.opengl.core.Egloo;

/**
 * GL checks; they throw when GL reports an error.
 */
public class GlUtils {

    public static void checkLocation(int location, String name) {
        Egloo.checkGlProgramLocation(location, name);
    }

    public static void checkError(String operation) {
        Egloo.checkGlError(operation);
    }
}
