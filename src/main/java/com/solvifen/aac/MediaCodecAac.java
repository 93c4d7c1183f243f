/*
 * Drives an Android MediaCodec for AAC, with one codec field shared by encode and decode.
 * startEncoder configures an AAC LC encoder and starts a worker thread that drains encoded frames,
 * prefixes each with a 7-byte ADTS header and writes it to the given stream, while callers feed
 * PCM through queueInput. stopEncoding signals the worker through a volatile flag, waits for it,
 * then stops and releases the codec. encodeSync instead feeds and drains on the calling thread and
 * returns frames without headers. openDecoder reads the first audio track's format from a file,
 * stores its rate, channel count and duration, and configures and starts a decoder.
 */
package com.solvifen.aac;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.solvifen.swiss.core.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Aac encode interface
 *
 */
public class MediaCodecAac {

    public static final String TAG = "b";
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private long duration;
    private int channels;
    private int sampleRate;
    private int bitDepth;
    private MediaCodec codec;
    private int bitrate;
    /**
     * Microseconds, as dequeueInputBuffer expects, so queueInput waits up to 10 ms for a free
     * input buffer.
     */
    private final int timeoutUs = 10000;
    private Thread workerThread;
    /**
     * Written by stopEncoding on the caller's thread and read by the worker loop; volatile makes
     * the write visible to the worker.
     */
    private volatile boolean stopRequested = false;
    private MediaExtractor extractor;
    /**
     * Collects encodeSync output across drained buffers; more than 10240 bytes in one call makes
     * put throw BufferOverflowException.
     */
    ByteBuffer pendingOutput;

    public MediaCodecAac() {
        this.allocateOutputBuffer();
    }

    private void allocateOutputBuffer() {
        this.pendingOutput = ByteBuffer.allocate(10240);
    }

    public int getBitDepth() {
        return this.bitDepth;
    }

    public int getChannels() {
        return this.channels;
    }

    public long getDuration() {
        return this.duration;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public void releaseCodec() {
        // Unlike stopEncoding, this neither signals nor waits for the worker thread.
        if (this.codec != null) {
            this.codec.stop();
            this.codec.release();
        }
    }

    public void stopEncoding() {
        if (this.codec != null) {
            // The worker checks this flag only after a drain pass ends, so join waits out the pass
            // in progress before the codec is stopped under it.
            this.stopRequested = true;

            try {
                this.workerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.codec.stop();
            this.codec.release();
        }
    }

    public int getBitrate() {
        return this.bitrate;
    }

    public int openDecoder(String path) {
        MediaFormat format;
        try {
            // Any earlier codec is released before a new one is built.
            if (this.codec != null) {
                this.codec.release();
                this.codec = null;
            }
            this.extractor = new MediaExtractor();
            this.extractor.setDataSource(path);

            // Only the first track whose MIME type starts with audio/ is used; with none, codec
            // stays null and -1 is returned.
            for (int trackCount = 0; trackCount < this.extractor.getTrackCount(); ++trackCount) {
                format = this.extractor.getTrackFormat(trackCount);
                String mime = format.getString("mime");
                if (mime.startsWith("audio/")) {
                    this.extractor.selectTrack(trackCount);
                    this.sampleRate = format.getInteger("sample-rate");
                    this.channels = format.getInteger("channel-count");
                    // Stored in milliseconds, for example 183000000 µs becomes 183000.
                    this.duration = format.getLong("durationUs") / 1000L;
                    // Marks the decoder's input as ADTS-framed AAC.
                    format.setInteger("is-adts", 1);
                    this.codec = MediaCodec.createDecoderByType(mime);
                    this.codec.configure(format, null, null, 0);

                    break;
                }
            }

            // The extractor only supplies the format and is released once the loop ends; no
            // samples are read through it.
            this.extractor.release();
        } catch (IOException e) {
            // Both calls that can throw IOException run before codec is assigned, so a failure
            // leaves codec null and the method returns -1.
            e.printStackTrace();
            this.extractor.release();
        }

        if (this.codec == null) {
            Logger.error(TAG, "mAudioDecoder is null");
            return -1;
        } else {
            this.codec.start();
            return 1;
        }
    }

    public int startEncoder(int bitrate, int channels, int sampleRate, int bitDepth, final OutputStream outputStream) throws IOException {
        this.bitrate = bitrate;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitDepth = bitDepth;
        this.codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels);
        format.setInteger("bitrate", bitrate);
        // Profile 2 is AAC LC, which matches the profile bits writeAdtsHeader puts in every frame.
        format.setInteger("aac-profile", 2);
        format.setInteger("max-input-size", 10240);
        // Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE.
        this.codec.configure(format, null, null, 1);
        if (this.codec == null) {
            Logger.error("problem", "create mediaEncode failed");
            return -1;
        } else {
            this.codec.start();
            // Each pass drains every output buffer that becomes ready within 10 ms per wait, then
            // checks the stop flag and the end-of-stream flag; the outer while(true) never repeats
            // because it ends in return.
            this.workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                    while (true) {
                        while (!MediaCodecAac.this.stopRequested) {
                            // A negative index, meaning no buffer ready or a format or buffer
                            // change notice, ends the drain pass.
                            for (int outputBufferIndex = MediaCodecAac.this.codec.dequeueOutputBuffer(info, 10000L); outputBufferIndex >= 0; outputBufferIndex = MediaCodecAac.this.codec.dequeueOutputBuffer(info, 10000L)) {
                                // Codec-config buffers hold setup data, not audio, and are
                                // dropped; the ADTS header carries the stream settings instead.
                                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                    MediaCodecAac.this.codec.releaseOutputBuffer(outputBufferIndex, false);
                                    continue;
                                }
                                // Seven header bytes plus the frame: a 371-byte frame gives a
                                // 378-byte chunk, and 378 is the length written into the header.
                                byte[] chunk = new byte[info.size + 7];

                                ByteBuffer inputBuff = MediaCodecAac.this.codec.getOutputBuffer(outputBufferIndex);
                                // Limit and position bound exactly the frame inside the codec's
                                // buffer.
                                inputBuff.limit(info.offset + info.size);
                                inputBuff.position(info.offset);

                                MediaCodecAac.this.writeAdtsHeader(sampleRateIndex(MediaCodecAac.this.sampleRate), chunk, chunk.length);
                                inputBuff.get(chunk, 7, info.size);
                                inputBuff.clear();

                                if (chunk.length > 0) {
                                    try {
                                        outputStream.write(chunk);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Logger.error(TAG, "output write failed");
                                        // On a write failure the buffer still goes back to the
                                        // codec, but the thread ends and no further output is
                                        // drained.
                                        MediaCodecAac.this.codec.releaseOutputBuffer(outputBufferIndex, false);
                                        return;
                                    }
                                }

                                MediaCodecAac.this.codec.releaseOutputBuffer(outputBufferIndex, false);
                            }

                            // Flag 4 is MediaCodec.BUFFER_FLAG_END_OF_STREAM; when set, the worker
                            // ends without waiting for a stop request.
                            if ((info.flags & 4) != 0) {
                                break;
                            }
                        }

                        return;
                    }
                }
            });
            this.workerThread.start();
            return 1;
        }
    }

    /**
     * Queues one PCM block with timestamp 0, then collects every output buffer ready within 10 ms
     * per wait on the calling thread. Returns null with no codec, a non-positive length or no free
     * input buffer, and an empty array when no output is ready yet.
     */
    public byte[] encodeSync(byte[] inputArray, int length) throws Exception {
        if (this.codec != null && length > 0) {
            int inputBufferIndex = this.codec.dequeueInputBuffer(10000L);
            if (inputBufferIndex < 0) {
                return null;
            } else {
                ByteBuffer inputBuff = this.codec.getInputBuffer(inputBufferIndex);
                inputBuff.clear();
                // Throws BufferOverflowException if length exceeds the input buffer's capacity,
                // since the block is not split as queueInput does.
                inputBuff.put(inputArray, 0, length);
                this.codec.queueInputBuffer(inputBufferIndex, 0, length, 0L, 0);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int outPutIndex = this.codec.dequeueOutputBuffer(info, 10000L);
                int outTotalLength = 0;

                while (outPutIndex >= 0) {
                    ByteBuffer outputBuff = this.codec.getOutputBuffer(outPutIndex);
                    byte[] outData = new byte[info.size];
                    outputBuff.get(outData);
                    outputBuff.clear();
                    this.pendingOutput.put(outData);
                    outTotalLength += outData.length;
                    this.codec.releaseOutputBuffer(outPutIndex, false);
                    outPutIndex = this.codec.dequeueOutputBuffer(info, 10000L);
                }

                // Flip reads back what this call added; clear below empties the buffer so each
                // call starts from zero.
                this.pendingOutput.flip();
                byte[] data = new byte[outTotalLength];
                this.pendingOutput.get(data);
                this.pendingOutput.clear();
                return data;
            }
        } else {
            return null;
        }
    }

    public byte[] queueInput(byte[] pcm) throws Exception {
        if (this.codec == null) {
            return null;
        } else {
            // The PCM goes in pieces that fit the codec's input buffers. When no input buffer frees
            // up within 10 ms, the rest is not queued. The method returns null in every case.
            int offset = 0;
            while (offset < pcm.length) {
                int inputBufferIndex = this.codec.dequeueInputBuffer(this.timeoutUs);
                if (inputBufferIndex < 0) {
                    break;
                }
                ByteBuffer inputBuff = this.codec.getInputBuffer(inputBufferIndex);
                inputBuff.clear();
                // Each piece is the smaller of the buffer's capacity and what is left: 10000 bytes
                // into 4096-byte buffers go as 4096, 4096 and 1808.
                int chunk = Math.min(inputBuff.remaining(), pcm.length - offset);
                inputBuff.put(pcm, offset, chunk);
                this.codec.queueInputBuffer(inputBufferIndex, 0, chunk, 0L, 0);
                offset += chunk;
            }

            return null;
        }
    }

    public void closeCodec() {
        if (this.codec != null) {
            // Only the reference is dropped, without stop or release; afterwards encodeSync and
            // queueInput return null, and stopEncoding and releaseCodec do nothing.
            this.codec = null;
        }
    }

    private static int sampleRateIndex(int rate) {
        // Rates in ADTS sampling-frequency index order, so a rate's position is its index; 44100
        // gives 4.
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == rate) {
                return i;
            }
        }
        // Any rate not listed maps to index 3, the 48000 entry.
        return 3;
    }

    // Writes the 7-byte ADTS header in front of an AAC frame
    private void writeAdtsHeader(int packetLen, byte[] packet, int packetLen2) {
        // packetLen is the sampling-frequency index and packetLen2 the whole chunk length
        // including the header.
        packet[0] = -1;
        packet[1] = -7;
        // 64 sets the profile bits to AAC LC, and the channel count is split, with its top bit
        // here and its low two bits in byte 3. For a 378-byte stereo chunk at 44100 Hz: byte 2 =
        // 64 + (4 << 2) + 0 = 80, byte 3 = (2 << 6) + (378 >> 11) = 128, byte 4 = (378 & 2047) >>
        // 3 = 47, byte 5 = ((378 & 7) << 5) + 31 = 95.
        packet[2] = (byte) (64 + (packetLen << 2) + (this.channels >> 2));
        packet[3] = (byte) (((this.channels & 3) << 6) + (packetLen2 >> 11));
        packet[4] = (byte) ((packetLen2 & 2047) >> 3);
        packet[5] = (byte) (((packetLen2 & 7) << 5) + 31);
        packet[6] = -4;
    }
}
