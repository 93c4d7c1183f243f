/*
 * Wraps a native AAC decoder and encoder from the "jni-fdkaaccoder" library, keeping the handle
 * returned by an init call and passing it to every later native call. One handle field serves
 * whichever side was initialized last. A caller runs an init method, then decoder or encoder as
 * often as needed, then the matching exit method. While the handle is negative the wrappers return
 * -1 or do nothing instead of calling into native code.
 */
package com.solvifen.peldetia.audio.coder;

import com.solvifen.peldetia.audio.coder.param.AacCoderParam;

public class FdkAacCoder {
    /**
     * -1 means no init call has run yet or the coder has been exited; while the handle is negative
     * the wrappers return -1 or do
     * nothing.
     */
    private long nativePointer = -1;

    static {
        // Runs once when the class is first loaded, so the native methods below are bound before
        // any instance can call them.
        System.loadLibrary("jni-fdkaaccoder");
    }

    public FdkAacCoder() {
    }

    public int initAACDecoder() {
        nativePointer = nativeInitAACDecoder();
        // Only a strictly positive handle counts as success here, so a handle of 0 gives -1.
        if (nativePointer > 0) return 1;
        else return -1;
    }

    public int decoder(byte[] in, int length, byte[] out,
                       int bufsize) {
        if (nativePointer < 0) return -1;
        else return nativeDecoder(nativePointer, in, length, out, bufsize);
    }

    public void decoderExit() {
        if (nativePointer >= 0) {
            nativeDecoderExit(nativePointer);
            // Resetting the handle makes a second exit call a no-op and makes decoder return -1
            // until the next init.
            nativePointer = -1;
        }
    }

    public int initAACEncoder(int sampleRate, int channels, int bitRate,
                              int audioFormat, AacCoderParam param) {
        nativePointer = nativeInitAACEncoder(sampleRate, channels, bitRate, audioFormat, param);
        // A handle of 0 or above counts as success here.
        if (nativePointer >= 0) return 1;
        else return -1;
    }

    public int encoder(byte[] in, int length, byte[] out, int bufsize) {
        if (nativePointer < 0) return -1;
        else
            return nativeEncoder(nativePointer, in, length, out, bufsize);
    }

    public void encoderExit() {
        if (nativePointer >= 0) {
            nativeEncoderExit(nativePointer);
            nativePointer = -1;
        }
    }


    public native long nativeInitAACDecoder();

    public native int nativeDecoder(long nativePointer, byte[] in, int length, byte[] out,
                                    int bufsize);

    public native void nativeDecoderExit(long nativePointer);


    public native long nativeInitAACEncoder(int sampleRate, int channels, int bitRate,
                                            int audioFormat, AacCoderParam param);

    public native int nativeEncoder(long nativePointer, byte[] in, int length, byte[] out,
                                    int bufsize);

    public native void nativeEncoderExit(long nativePointer);


}
