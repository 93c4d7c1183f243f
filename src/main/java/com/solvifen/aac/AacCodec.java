/*
 * Wraps an FdkAacCoder for AAC encoding and decoding. It holds the AacCoderParam given to the
 * encoder at init and the byte buffers that each direction reuses. Encoding works only after
 * initEncoder returns a positive result, because only then are the frame and staging buffers
 * allocated, sized from param. encode stages incoming PCM, feeds the coder whole frames and joins
 * the encoded output into one array, keeping any incomplete tail for the next call. Decoding runs
 * through initDecoder and decode on its own fixed-size buffer, and each stop method ends its side
 * and drops that side's buffers.
 */
package com.solvifen.aac;

import com.solvifen.peldetia.audio.coder.FdkAacCoder;
import com.solvifen.peldetia.audio.coder.param.AacCoderParam;
import com.solvifen.util.LogUtils;
import com.solvifen.swiss.core.util.Logger;

import java.nio.ByteBuffer;

public class AacCodec {
    public static final String TAG = "a";
    //初始化参数类
    private AacCoderParam param;
    //编解码类
    private FdkAacCoder coder;
    /**
     * Holds exactly one input frame of param.maxInputByteLen bytes, which is the unit encode cuts
     * staged PCM into.
     */
    private byte[] pcmChunk;
    private byte[] encodedChunk;
    /**
     * Direct buffer that carries leftover PCM between encode calls; it is left in write mode
     * between calls.
     */
    private ByteBuffer pendingInput;
    private byte[] decodeBuffer;
    /**
     * Fixed size of the decode output buffer; decode hands this length to the coder as the output
     * capacity.
     */
    private int decodeBufferSize = 4096;

    /**
     * 获取编码时pcm字节数据个数
     *
     * @return maxInputByteLen
     */
    private int getMaxInputByteLen() {
        if (param != null) {
            return param.maxInputByteLen;
        }
        return 0;
    }

    /**
     * 获取编码时aac字节数据个数
     *
     * @return maxOutputByteLen
     */
    private int getMaxOutputByteLen() {
        if (param != null) {
            return param.maxOutputByteLen;
        }
        return 0;
    }

    /**
     * 初始化fdk-aac编码、解码库
     */
    private void initCoders() {
        if (param == null) {
            param = new AacCoderParam();
        }
        if (coder == null) {
            coder = new FdkAacCoder();
        }
    }

    private void allocateDecodeBuffer() {
        if (decodeBuffer == null) {
            decodeBuffer = new byte[this.decodeBufferSize];
        }
    }

    private void allocateEncodeBuffers() {
        // Sizes are read from param after initAACEncoder has been given it, so this is reached
        // only through a positive init result.
        int maxInput = this.getMaxInputByteLen();
        int maxOutput = this.getMaxOutputByteLen();
        // Only null fields are allocated, so releaseEncodeBuffers has to null them before a later
        // init can get buffers of new sizes.
        if (this.pcmChunk == null) {
            this.pcmChunk = new byte[maxInput];
        }
        if (this.encodedChunk == null) {
            this.encodedChunk = new byte[maxOutput];
        }
        if (this.pendingInput == null) {
            // Room for five frames: a 2048-byte frame gives 10240 bytes, which bounds the leftover
            // tail plus new PCM in one encode call.
            this.pendingInput = ByteBuffer.allocateDirect(maxInput * 5);
        }
    }

    private void releaseDecodeBuffer() {
        Logger.info(TAG, "stopDecoderData: ");
        if (this.decodeBuffer != null) {
            this.decodeBuffer = null;
        }
    }

    private void releaseEncodeBuffers() {
        Logger.info(TAG, "stopEncoderData: ");
        if (this.pcmChunk != null) {
            this.pcmChunk = null;
        }
        if (this.encodedChunk != null) {
            this.encodedChunk = null;
        }
        if (this.pendingInput != null) {
            this.pendingInput = null;
        }
    }

    /**
     * 构造函数中初始化参数类和aac编解码类
     */
    public AacCodec() {
        initCoders();
    }

    /**
     * aac编码初始化
     *
     * @param sampleRate 采样率
     * @param channels   通道
     * @param bitrate    比特率
     * @param bitDepth   位深
     * @return 结果状态
     */
    public int initEncoder(int sampleRate, int channels, int bitrate, int bitDepth) {
        int state = -1;
        // After stopEncoder sets param to null, a new param is created here so the same instance
        // can be initialised again.
        if (param == null) {
            param = new AacCoderParam();
        }
        if (coder != null && param != null) {
            state = coder.initAACEncoder(sampleRate, channels, bitrate, bitDepth, param);
        }

        // Any non-positive result leaves the encode buffers unallocated, and encode then returns
        // null.
        if (state > 0) {
            allocateEncodeBuffers();
        }
        Logger.info(TAG, "initEncoder: state = " + state);
        return state;
    }

    /**
     * aac解码初始化
     *
     * @return 结果类型
     */
    public int initDecoder() {
        LogUtils.info(TAG, "initDecoder: ");
        int state = -1;
        if (coder != null) {
            state = coder.initAACDecoder();
        }
        // The decode buffer exists only after a positive init; otherwise decode keeps returning
        // null.
        if (state > 0) {
            allocateDecodeBuffer();
        }
        return state;
    }

    /**
     * 停止aac解码
     */
    public void stopDecoder() {
        Logger.info(TAG, "stopDecoder: ");
        if (coder != null) {
            coder.decoderExit();
        }

        releaseDecodeBuffer();
    }

    /**
     * 停止aac编码
     */
    public void stopEncoder() {
        Logger.info(TAG, "stopEncoder: ");
        if (param != null) {
            // Without param the size getters return 0 until initEncoder creates a new one.
            param = null;
        }
        if (coder != null) {
            coder.encoderExit();
        }

        releaseEncodeBuffers();
    }

    /**
     * 解码
     *
     * @param inputArray 需要解码的byte数组
     * @param length     解码个数
     * @return 解码后的数据，失败时为null
     */
    public byte[] decode(byte[] inputArray, int length) throws Exception {
        int state = -1;
        // Without a decode buffer, before initDecoder or after stopDecoder, state stays -1 and
        // null is returned.
        if (coder != null && decodeBuffer != null)
            state = coder.decoder(inputArray, length, decodeBuffer, decodeBuffer.length);
        if (state < 0) {
            return null;
        } else {
            // The shared buffer itself is returned and is overwritten by the next decode, so
            // callers copy from it before calling again.
            return decodeBuffer;
        }
    }

    /**
     * 编码
     *
     * @param inputArray 需要编码的byte数组
     * @return 编码后得到的byte数组
     */
    public byte[] encode(byte[] inputArray) throws Exception {
        LogUtils.info(TAG, "encoder: inputArray.length === " + inputArray.length);
        if (coder == null || pendingInput == null || pcmChunk == null || encodedChunk == null) {
            return null;
        }

        // Input that does not fit in the remaining space is logged and discarded whole, but
        // already staged bytes are still encoded.
        if (pendingInput.remaining() >= inputArray.length) {
            pendingInput.put(inputArray, 0, inputArray.length);
        } else {
            LogUtils.error("CoderAAC", "encoder:byteBuffer");
        }

        // Flip switches to reading; compact below moves an incomplete frame to the front and
        // returns to write mode. Example: 2048-byte frames and 5000 staged bytes give two coder
        // calls and keep 904 bytes.
        pendingInput.flip();
        byte[] temp = null;
        int len = 0;
        // total length of all encoded frames collected so far
        int total = 0;
        // Loops while at least one whole frame is staged.
        while (pendingInput.remaining() / pcmChunk.length > 0) {
            pendingInput.get(pcmChunk);
            len = coder.encoder(pcmChunk, pcmChunk.length, encodedChunk, encodedChunk.length);
            byte[] dst;
            // A non-positive length adds nothing, so the method returns null when no call produced
            // output.
            if (len > 0) {
                byte[] data = new byte[len];
                System.arraycopy(encodedChunk, 0, data, 0, len);
                total += len;
                // A new array of the running total is built per frame: frames of 300 then 280
                // bytes give a 300-byte array, then a 580-byte one with the old 300 at offset 0
                // and the new 280 at offset 300.
                dst = new byte[total];
                temp = concatBytes(dst, temp, data);
            } else {
                Logger.error(TAG, "CoderAAC encoder len = " + len);
            }

        }
        pendingInput.compact();
        return temp;
    }

    /**
     * 合并byte数组
     *
     * @param dst 合并的数组
     * @param src1 需要合并的数组
     * @param src2 需要合并的数组
     * @return 合并后的数组
     */
    private byte[] concatBytes(byte[] dst, byte[] src1, byte[] src2) {
        // dst must hold src1.length + src2.length bytes; with src1 null, as on the first frame,
        // src2 goes to offset 0.
        if (dst != null && src1 != null) {
            System.arraycopy(src1, 0, dst, 0, src1.length);
        }
        if (dst != null && src1 != null && src2 != null) {
            System.arraycopy(src2, 0, dst, src1.length, src2.length);
        } else if (dst != null && src2 != null) {
            System.arraycopy(src2, 0, dst, 0, src2.length);
        }
        return dst;
    }

    /**
     * 关闭aac编码解码库
     */
    public void closeCoder() {
        Logger.info(TAG, "closeCoder: ");
        // Only the reference is dropped and no exit call is made; afterwards both init methods
        // return -1 and encode and decode return null.
        if (coder != null) {
            coder = null;
        }
    }
}
