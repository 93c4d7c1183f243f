package com.solvifen.peldetia.audio.coder.param;

/**
 * Buffer sizes the native AAC encoder reports when it is initialised (FdkAacCoder.initAACEncoder).
 */
public class AacCoderParam {
    public int maxInputByteLen;
    public int maxOutputByteLen;

    public AacCoderParam() {
    }
}
