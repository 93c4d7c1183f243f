/*
 * Decodes the first audio track of a file on a background thread and reduces each decoded output
 * buffer to one peak value per channel, giving two float arrays. startDecoding resets the shared
 * peak buffers and starts a DecodeThread. That thread sets up a MediaExtractor and MediaCodec,
 * pumps samples through the codec and passes each PCM chunk to accumulatePeaks. When the loop
 * ends, notifyComplete releases the codec and extractor, marks the run complete and hands the
 * peaks to the registered callback; a callback registered later through setCallback gets them at
 * once. The volatile decoding flag is the stop signal shared between the caller and the decode
 * thread.
 */
package app.aac.decode;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.solvifen.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class AacDecoder {
    private static final String TAG                        = "AacDecoder";
    /**
     * Single shared decoder, so a new decode reuses these buffers and fields and replaces the
     * previous run's results.
     */
    private static       AacDecoder                 instance;
    private              String                     sourcePath          = "";
    private              MediaExtractor             extractor           = null;
    private              MediaCodec                 codec               = null;
    private              FloatBuffer                leftPeaks, rightPeaks;
    private              DecodeThread               decodeThread;
    private              int                        sampleRate          = 48000;
    private              int                        channelConfig       = AudioFormat.CHANNEL_IN_STEREO;
    private              int                        audioFormat         = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The decode loop reads this on every pass; clearing it from another thread ends the loop
     * after the current iteration and leads to notifyComplete.
     */
    private volatile     boolean                    decoding            = false;
    /**
     * The peak buffers start with bufferSize * 2 values and grow when full.
     */
    private              int                        bufferSize          = 19200;
    /**
     * Set by notifyComplete and cleared by startDecoding; lets setCallback deliver results that
     * finished before a callback was registered.
     */
    private              boolean                    completed           = false;
    private PeaksCallback callback;
    long                                            startTime           = 0;
    /**
     * Number of peak entries written to each buffer: one per decoded output chunk, not per audio
     * frame. It also sizes the arrays the getters return.
     */
    int                                             frameCount          = 0;

    private AacDecoder() {
        // Buffers are allocated once here; later runs reuse them after clear() or replace them
        // through grow.
        allocateBuffers();
    }

    public static AacDecoder getInstance() {
        if (instance == null) {
            synchronized (AacDecoder.class) {
                instance = new AacDecoder();
            }
        }
        return instance;
    }

    private synchronized AacDecoder allocateBuffers() {
        leftPeaks = FloatBuffer.allocate(bufferSize * 2);
        rightPeaks = FloatBuffer.allocate(bufferSize * 2);
        return this;
    }

    /**
     * Runs on the decode thread after the loop ends, including after a failed setup. It stops and
     * releases the codec before the extractor, then delivers the peaks once and drops the callback
     * so it is not called again.
     */
    private synchronized void notifyComplete() {

        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        if (callback != null) {
            callback.onPeaks(getLeftPeaks(), getRightPeaks());
            callback = null;
        }
        completed = true;
        LogUtils.error(TAG, "decodeComplete dt = " + (System.currentTimeMillis() - startTime));
    }

    public String getSourcePath() {
        if (sourcePath == null) {
            return "";
        }
        return sourcePath;
    }

    public float[] getRightPeaks() {
        // flip sets the limit to the write position and resets the position to 0, so get copies
        // the frameCount entries from the start; the buffer stays in this read state until
        // startDecoding clears it.
        rightPeaks.flip();
        float[] result = new float[frameCount];
        rightPeaks.get(result);
        return result;
    }

    public void stop() {
        LogUtils.error(TAG, "stop");
        // Only clears the flag; the decode thread notices on its next loop check, then releases
        // the codec and delivers whatever peaks were gathered so far.
        decoding = false;
    }

    public synchronized void setCallback(PeaksCallback callbacks) {
        this.callback = callbacks;
        // If decoding has already finished, the result is delivered immediately on the caller's
        // thread and the callback cleared; otherwise notifyComplete delivers it later on the
        // decode thread.
        if (completed && this.callback != null) {
            this.callback.onPeaks(getLeftPeaks(), getRightPeaks());
            this.callback = null;
        }
    }

    public float[] getLeftPeaks() {
        leftPeaks.flip();
        float[] result = new float[frameCount];
        leftPeaks.get(result);
        return result;
    }

    public void startDecoding(String sourcePath) {
        // Asking for the path already stored does nothing, whether that decode is still running or
        // done, so its peaks are kept.
        if (this.sourcePath != null && this.sourcePath.equals(sourcePath)) {
            return;
        }

        // A previous run is stopped by clearing the flag and waiting for its thread; the join is
        // skipped when called from the decode thread itself, since a thread joining itself would
        // never return.
        if (decodeThread != null && decodeThread != Thread.currentThread()) {
            decoding = false;
            try {
                decodeThread.join();
            } catch (InterruptedException e) {
                // On interrupt the interrupt status is restored and no new decode starts, leaving
                // the old path and buffers as they were.
                Thread.currentThread().interrupt();
                return;
            }
        }

        // clear() resets position to 0 and limit to capacity, undoing the flip done by the
        // getters, so new peaks are written from the start.
        leftPeaks.clear();
        rightPeaks.clear();
        frameCount = 0;

        LogUtils.error(TAG, "start");
        this.sourcePath = sourcePath;
        completed = false;
        decoding = true;
        decodeThread = new DecodeThread();
        decodeThread.start();
        // Only the elapsed-time log in notifyComplete reads this.
        startTime = System.currentTimeMillis();
    }

    private class DecodeThread extends Thread {
        @Override
        public void run() {
            super.run();
            // On failure the flag is cleared so the loop below is skipped, yet notifyComplete
            // still runs and the callback receives two empty arrays.
            boolean prepared = prepareExtractor();
            if (!prepared) {
                decoding = false;
                Log.d(TAG, "音频解码器初始化失败");
            }


            // decodeLoop clears the flag before returning on both of its paths, so this body
            // normally runs once per decode.
            while (decoding) {
                decodeLoop();
            }

            notifyComplete();
        }

        /**
         * Polls the codec with zero timeouts, so it spins without blocking: each pass feeds at
         * most one input sample, then drains at most one output buffer. It exits once the output
         * end-of-stream flag is seen or the flag is cleared from outside.
         */
        public void decodeLoop() {
            boolean isEOS = false;
            boolean outputDone = false;

            int outIndex;
            ByteBuffer inputBuffer;
            ByteBuffer buf;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Only API levels above 21 decode. Below that the method only ends decoding.
            if (Build.VERSION.SDK_INT > 21) {
                int sampleSize;
                byte[] chunk;
                try {
                    // Output counts as done only on end of stream
                    while (decoding && (!outputDone || !isEOS)) {
                        if (!isEOS) {
                            int inputBufferId = codec.dequeueInputBuffer(0);
                            if (inputBufferId >= 0) {
                                inputBuffer = codec.getInputBuffer(inputBufferId);
                                // readSampleData returns a negative count when the track has no
                                // more samples; that, or a missing input buffer, is treated as the
                                // end of input.
                                sampleSize = inputBuffer != null ? extractor.readSampleData(inputBuffer, 0) : 0;
                                if (sampleSize > 0) {
                                    long presentationTimeUs = extractor.getSampleTime();
                                    codec.queueInputBuffer(inputBufferId, 0, sampleSize, presentationTimeUs, 0);
                                    extractor.advance();
                                } else {
                                    isEOS = true;
                                    LogUtils.error(TAG, "saw input EOS.");
                                    // An empty buffer carrying the end-of-stream flag tells the
                                    // codec to flush; its last output carries the same flag, which
                                    // ends the loop.
                                    codec.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                }
                            }
                        }

                        outIndex = codec.dequeueOutputBuffer(info, 0);
                        if (outIndex >= 0) {
                            // Codec configuration data holds no PCM, so it is handed back without
                            // being measured; continue rechecks the loop condition.
                            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                Log.i("TAG", "audio encoder: codec config buffer");
                                codec.releaseOutputBuffer(outIndex, false);
                                continue;
                            }
                            if (info.size != 0) {
                                buf = codec.getOutputBuffer(outIndex);

                                // Limiting position and limit to offset..offset+size copies only
                                // the valid PCM bytes; for example offset 0 and size 4096 give a
                                // 4096-byte chunk, which is 1024 stereo 16-bit frames.
                                buf.position(info.offset);
                                buf.limit(info.offset + info.size);
                                chunk = new byte[info.size];
                                buf.get(chunk);

                                accumulatePeaks(chunk);
                            }

                            // Every dequeued output buffer has to be returned, or the codec runs
                            // out of buffers to fill.
                            codec.releaseOutputBuffer(outIndex, false);

                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                outputDone = true;
                            }
                        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // The returned format is not inspected; peak extraction keeps reading
                            // 4-byte stereo frames.
                            codec.getOutputFormat();
                        } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // No output is ready yet. The loop polls again until the output
                            // end-of-stream flag arrives.
                        }
                    }

                    // Cleared on normal exit as well, so run leaves its loop and reaches
                    // notifyComplete.
                    decoding = false;
                } finally {
                    if (extractor != null) {
                        extractor.release();
                    }
                }
            } else {
                decoding = false;
            }
        }

        /**
         * Opens sourcePath, selects the first track whose MIME type starts with "audio/", and
         * creates and starts a decoder for that type. Returns false when there is no audio track
         * or when opening the source or codec throws IOException. The extractor field is set even
         * then, so notifyComplete can release it.
         */
        public boolean prepareExtractor() {
            boolean result = false;
            MediaFormat format;
            int numTracks;
            String mime;

            try {
                String selectedFile = sourcePath;
                extractor = new MediaExtractor();
                extractor.setDataSource(selectedFile);

                format = null;
                numTracks = extractor.getTrackCount();

                for (int i = 0; i < numTracks; i++) {
                    MediaFormat trackFormat = extractor.getTrackFormat(i);
                    mime = trackFormat.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("audio/")) {
                        extractor.selectTrack(i);
                        format = trackFormat;
                        break;
                    }
                }

                if (format == null) {
                    return false;
                }
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                // A null surface and null crypto with flags 0 configure a plain decoder whose
                // output lands in byte buffers.
                codec.configure(format, null, null, 0);

            } catch (IOException e) {
                e.printStackTrace();
                return result;
            }

            if (codec == null) {
                return false;
            }
            codec.start();
            return true;
        }
    }

    /**
     * Receives the left and right peak arrays, of equal length, once per completed decode.
     */
    public interface PeaksCallback {
        void onPeaks(float[] left, float[] right);
    }

    /**
     * Reads the chunk as little-endian 16-bit interleaved stereo, 4 bytes per frame, and keeps the
     * largest left and right sample, starting from 0 so negative samples never raise it. Each
     * chunk adds one entry per channel, scaled by 32768 into [0, 1). For example, a largest left
     * sample of 16384 (bytes 0x00, 0x40) stores 0.5. Integer division drops a trailing partial
     * frame.
     */
    private synchronized void accumulatePeaks(byte[] chunk) {
        if (chunk == null) {
            return;
        }
        int len = chunk.length / 4;
        short startPeaks = 0;
        short endPeaks = 0;
        for (int i = 0; i < len; i++) {
            int bufferIndex = i * 4;

            // The low byte is masked so it is not sign-extended; the cast to short restores the
            // sign of the combined 16-bit value.
            short buffer1 = (short) ((chunk[bufferIndex] & 0xff) | (chunk[bufferIndex + 1] & 0xff) << 8);
            short buffer2 = (short) ((chunk[bufferIndex + 2] & 0xff) | (chunk[bufferIndex + 3] & 0xff) << 8);
            if (buffer1 > startPeaks) {
                startPeaks = buffer1;
            }
            if (buffer2 > endPeaks) {
                endPeaks = buffer2;
            }
        }

        // Both buffers grow together, so they keep the same capacity and position.
        if (!leftPeaks.hasRemaining() || !rightPeaks.hasRemaining()) {
            leftPeaks = grow(leftPeaks);
            rightPeaks = grow(rightPeaks);
        }
        leftPeaks.put(Math.abs(startPeaks) / ((float) Short.MAX_VALUE + 1));
        rightPeaks.put(Math.abs(endPeaks) / ((float) Short.MAX_VALUE + 1));
        frameCount++;
    }

    /**
     * Doubles capacity and copies the written entries; flip limits the copy to what was put, and
     * the new buffer's position ends after the copy so writing continues there. For example, a
     * full 38400-entry buffer becomes 76800 entries with position 38400.
     */
    private static FloatBuffer grow(FloatBuffer old) {
        FloatBuffer bigger = FloatBuffer.allocate(old.capacity() * 2);
        old.flip();
        bigger.put(old);
        return bigger;
    }
}
