package com.torbelio.cameraview.engine.orchestrator;

/**
 * Engine states in start order: camera closed, cameras opened, sessions bound, preview running.
 */
public enum EngineState {
    OFF, ENGINE, BIND, PREVIEW;

    public boolean isAtLeast(EngineState other) {
        return ordinal() >= other.ordinal();
    }
}
