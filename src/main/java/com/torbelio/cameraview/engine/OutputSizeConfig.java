package com.torbelio.cameraview.engine;

/**
 * Which outputs besides the preview the engine may add, by output index (0 = recorder input).
 */
public class OutputSizeConfig {

    private final boolean[] outputs;

    public OutputSizeConfig(boolean... outputs) {
        this.outputs = outputs;
    }

    public boolean supports(int output) {
        return output >= 0 && output < outputs.length && outputs[output];
    }
}
