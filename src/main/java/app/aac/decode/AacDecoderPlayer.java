/*
 * Plays an audio file by decoding it with MediaCodec on a background thread and streaming the PCM
 * output into an AudioTrack. start() sets the shared volatile playing flag and launches
 * DecodeThread. That thread builds the track, extractor and decoder, then pumps compressed samples
 * in and PCM out until end of stream or until stop() or release() clears the flag. Each decoded
 * chunk advances position, feeds the optional wave view and reports progress to the listener.
 * release() clears the flag at once and frees the codec, track and extractor on the app handler
 * 500 ms later.
 */
package app.aac.decode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.torbelio.library.utils.MediaThumbnailLoader;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.solvifen.peldetia.views.AudioWave;
import com.solvifen.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AacDecoderPlayer {
    private static final String TAG = "AacDecoderPlayer";

    private String path;
    //波形和时间
    private AudioWave waveView;
    private PlaybackListener listener;
    //线程
    private DecodeThread decodeThread;

    private MediaCodec codec;
    private MediaExtractor extractor;

    //音频
    private int sampleRate = AacConstants.SAMPLE_RATE;
    /**
     * The stereo mask together with 16-bit PCM gives 4 bytes per frame, which the position formula
     * in decodeFrames relies on.
     */
    private int channelConfig = AacConstants.CHANNEL_MASK;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private AudioTrack audioTrack;

    /**
     * Written by the caller's thread in start, stop and release, and read by the decode thread on
     * each loop pass; volatile makes those writes visible across threads.
     */
    private volatile boolean playing = false;
    private long duration = 0;
    /**
     * Playback position in milliseconds, recomputed from the count of decoded PCM bytes on each
     * output chunk.
     */
    private long position = 0;

    public AacDecoderPlayer(String path, AudioWave waveView) {
        this.path = path;
        this.waveView = waveView;
        duration = MediaThumbnailLoader.getMediaDuration(path);
    }

    /**
     * Stops the codec and track but does not release them, and stops the wave view; it runs at the
     * end of the decode thread, and freeing is left to release().
     */
    private void stopAll() {
        if (codec != null) {
            codec.stop();
        }
        if (audioTrack != null) {
            audioTrack.stop();
        }
        if (waveView != null)
            waveView.stop();
    }


    public int getProgress() {
        // Guards against division by zero when the duration is unknown or empty; otherwise, for
        // example, position 30000 with duration 120000 gives 25.
        if (duration <= 0) return 0;
        return (int) (position * 100 / duration);
    }

    public void release() {
        LogUtils.error(TAG, "release");
        // Cleared immediately so the decode loop exits on its next check; the resources that loop
        // uses are freed only after the 500 ms delay below.
        playing = false;
        ApiUtils.getAppHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (decodeThread != null) {
                    // The decode loop checks playing rather than the interrupt flag, so it stops
                    // because of the cleared flag.
                    decodeThread.interrupt();
                    decodeThread = null;
                }
                if (codec != null) {
                    codec.stop();
                    codec.release();
                    codec = null;
                }
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                }
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
            }
        }, 500);
    }

    public void start() {
        LogUtils.error(TAG, "start");
        // Set before the thread starts so its first loop check sees true; each call creates a new
        // DecodeThread, and initDecoder releases any codec and track left from a previous run.
        playing = true;
        decodeThread = new DecodeThread();
        decodeThread.start();
    }

    public void stop() {
        LogUtils.error(TAG, "stop");
        // Only clears the flag; the decode thread then leaves its loop, stops the codec and track
        // through stopAll and reports completion, but nothing is released.
        playing = false;
    }

    public long getDuration() {
        return duration;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void seekTo(int progress) {
        //设置播放进度
        long seekMilSec = progress * duration / 100;
        position = seekMilSec;
    }


    private class DecodeThread extends Thread {

        @Override
        public void run() {
            super.run();
            // If initialisation fails, playing is cleared so the decode loop below is skipped.
            if (!initDecoder()) {
                playing = false;
                Log.d(TAG, "音频解码器初始化失败");
            }
            audioTrack.play();
            /**
             * 通过循环遍历，来将PCM数据写入到AudioTrack中
             */
            while (playing) {
                // decodeFrames runs until end of stream or stop and clears playing itself, so this
                // loop normally makes one pass.
                decodeFrames();
            }
            if (playing) {
                position = 0;
            }
            // Reached after both a normal end and a stop; halts the codec and track without
            // releasing them.
            stopAll();
        }

        /**
         * Returns false when the file has no audio track or the extractor or decoder cannot be
         * created; on true the codec is configured and started and the extractor is positioned on
         * the chosen track.
         */
        public boolean initDecoder() {
            if (waveView != null) {
                waveView.setShowTimeProgress(false);
                waveView.setAudioFormat(2, sampleRate);
            }
            // Smallest buffer the platform accepts for the default 48000 Hz stereo 16-bit output;
            // it is used as the buffer size of the stream-mode track.
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                    audioFormat);

            // Drops any codec and track from an earlier start() so repeated runs do not hold two
            // decoders.
            if (codec != null) {
                codec.release();
                codec = null;
            }
            if (audioTrack != null) {
                audioTrack.release();
            }
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);
            audioTrack.play();
            try {
                MediaFormat format = null;
                String path = AacDecoderPlayer.this.path;
                extractor = new MediaExtractor();
                extractor.setDataSource(path);

                // Selects the first track whose MIME starts with audio/ and ignores any later
                // audio tracks; selectTrack makes readSampleData return samples from that track
                // only.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat mediaFormat = extractor.getTrackFormat(i);
                    if (mediaFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                        format = mediaFormat;
                        extractor.selectTrack(i);
                        break;
                    }
                }
                if (format == null) {
                    return false;
                }
                String mime = format.getString(MediaFormat.KEY_MIME);
                codec = MediaCodec.createDecoderByType(mime);
                // No surface or crypto is passed, so the decoder writes PCM into byte buffers that
                // decodeFrames reads.
                codec.configure(format, null, null, 0);
            } catch(IOException e) {
                e.printStackTrace();
                return false;
            }
            if (codec == null) {
                return false;
            }
            codec.start();
            return true;
        }

        public void decodeFrames() {
            // One BufferInfo is reused for every dequeueOutputBuffer call; it carries the offset,
            // size and flags of the dequeued buffer.
            MediaCodec.BufferInfo buffInfo = new MediaCodec.BufferInfo();
            // Only API levels above LOLLIPOP take the per-index getInputBuffer/getOutputBuffer
            // path; LOLLIPOP and older use the buffer arrays in the else branch.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                boolean sawInputEOS = false;
                boolean sawOutputEOS = false;
                long total = 0;
                try {
                    // Continues until the decoder has both accepted the end-of-stream input and
                    // emitted the end-of-stream output, or until playing is cleared.
                    while (playing && (!sawOutputEOS || !sawInputEOS)) {
                        if (!sawInputEOS) {
                            // A timeout of 0 makes this non-blocking; a negative index means no
                            // input buffer is free yet, and the loop moves on to drain output.
                            int inputBufIndex = codec.dequeueInputBuffer(0);
                            if (inputBufIndex >= 0) {
                                ByteBuffer dstBuf = codec.getInputBuffer(inputBufIndex);
                                int sampleSize = 0;
                                if (dstBuf != null) {
                                    sampleSize = extractor.readSampleData(dstBuf, 0);
                                }
                                // readSampleData returns a negative value when no samples remain,
                                // so an empty buffer flagged END_OF_STREAM tells the decoder to
                                // flush.
                                if (sampleSize <= 0) {
                                    LogUtils.error(TAG, "saw input EOS.");
                                    sawInputEOS = true;
                                    codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                } else {
                                    long presentationTimeUs = extractor.getSampleTime();
                                    codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
                                    // Advancing only after queueing keeps getSampleTime aligned
                                    // with the data just read.
                                    extractor.advance();
                                }
                            }
                        }
                        int outputBufIndex = codec.dequeueOutputBuffer(buffInfo, 0);
                        if (outputBufIndex >= 0) {
                            // Codec-specific config buffers carry no audio, so they are released
                            // without being played.
                            if ((buffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {//代码配置
                                Log.i("TAG", "audio encoder: codec config buffer");
                                codec.releaseOutputBuffer(outputBufIndex, false);
                                continue;
                            }
                            if (buffInfo.size != 0) {
                                ByteBuffer outBuf = codec.getOutputBuffer(outputBufIndex);
                                // Position and limit restrict the buffer to the valid bytes so
                                // that get copies exactly size bytes.
                                outBuf.position(buffInfo.offset);
                                outBuf.limit(buffInfo.offset + buffInfo.size);
                                byte chunk[] = new byte[buffInfo.size];
                                outBuf.get(chunk);
                                total += buffInfo.size;
                                // Elapsed milliseconds from bytes at 4 bytes per stereo 16-bit
                                // frame; e.g. 192000 bytes at 48000 Hz give 192000*1000/4/48000 =
                                // 1000 ms.
                                position = total * 1000L / 4 / sampleRate;
                                if (waveView != null)
                                    waveView.updateWave(chunk);
                                if (listener != null)
                                    listener.onProgress(total * 1000L / 4 / sampleRate);
                                // In stream mode write blocks until the track accepts the data,
                                // which paces decoding to playback speed.
                                audioTrack.write(chunk, 0, buffInfo.size);
                            }
                            // Each dequeued output buffer is returned even when empty; otherwise
                            // the decoder runs out of output buffers.
                            codec.releaseOutputBuffer(outputBufIndex, false);
                            if ((buffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                LogUtils.error(TAG, "end_of_stream");
                                sawOutputEOS = true;
                            }
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // Nothing to refresh on this path because buffers are fetched per
                            // index.
                            Log.i("TAG", "output buffers have changed.");
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat outFormat = codec.getOutputFormat();
                            Log.i("TAG", "output format has changed to " + outFormat);
                        } else {
                            if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                LogUtils.error(TAG, "again_later");
                            }
                        }
                    }
                    // Cleared on both exits so the caller's loop in run ends; this is also the
                    // value read when completion is reported.
                    playing = false;
                } finally {
                    // Runs even if a codec call throws, so the extractor is freed on every exit
                    // from the loop.
                    if (extractor != null) {
                        extractor.release();
                    }
                }
            } else {

                // Buffer arrays for older APIs; the indexes returned by the dequeue calls address
                // these arrays.
                ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
                ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

                boolean sawInputEOS = false;
                boolean sawOutputEOS = false;
                long total = 0;
                try {
                    while (playing && (!sawOutputEOS || !sawInputEOS)) {
                        if (!sawInputEOS) {
                            int inputBufIndex = codec.dequeueInputBuffer(0);
                            if (inputBufIndex >= 0) {
                                ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                                int sampleSize = 0;
                                if (dstBuf != null) {
                                    try {
                                        // A failed read leaves sampleSize at 0, which is then
                                        // treated as end of input.
                                        sampleSize = extractor.readSampleData(dstBuf, 0);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                                if (sampleSize <= 0) {
                                    codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    sawInputEOS = true;
                                } else {
                                    long presentationTimeUs = extractor.getSampleTime();
                                    codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
                                    extractor.advance();
                                }
                            }
                        }
                        int outputBufIndex = codec.dequeueOutputBuffer(buffInfo, 0);
                        if (outputBufIndex >= 0) {
                            if ((buffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {//代码配置
                                Log.i("TAG", "audio encoder: codec config buffer");
                                codec.releaseOutputBuffer(outputBufIndex, false);
                                continue;
                            }
                            if (buffInfo.size != 0) {
                                ByteBuffer outBuf = codecOutputBuffers[outputBufIndex];
                                outBuf.position(buffInfo.offset);
                                outBuf.limit(buffInfo.offset + buffInfo.size);
                                byte chunk[] = new byte[buffInfo.size];
                                outBuf.get(chunk);
                                total += buffInfo.size;
                                position = total * 1000L / 4 / sampleRate;
                                audioTrack.write(chunk, 0, buffInfo.size);

                                if (waveView != null)
                                    waveView.updateWave(chunk);
                                if (listener != null)
                                    listener.onProgress(total * 1000L / 4 / sampleRate);
                            }
                            codec.releaseOutputBuffer(outputBufIndex, false);
                            if ((buffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                Log.i(TAG, "END_OF_STREAM");
                                sawOutputEOS = true;
                            }
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // After this signal, output indexes refer to the new array, so it must
                            // be refetched before the next lookup.
                            codecOutputBuffers = codec.getOutputBuffers();
                            Log.i("TAG", "output buffers have changed.");
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat outFormat = codec.getOutputFormat();
                            Log.i("TAG", "output format has changed to " + outFormat);
                        } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            LogUtils.error(TAG, "again_later");
                        }
                    }

                    playing = false;
                } finally {
                    if (extractor != null) {
                        extractor.release();
                    }
                }
            }
            // On the normal path playing was just cleared, so the listener receives true; if a
            // codec call threw, this line is not reached.
            if (listener != null) {
                listener.onCompletion(!playing);
            }
        }
    }
}
