package com.torbelio.cameraview.engine;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks methods that run on the engine's own thread.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface EngineThread {
}
