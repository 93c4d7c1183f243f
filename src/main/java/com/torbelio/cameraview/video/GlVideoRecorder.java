/*
 * Encodes a video snapshot with two MediaCodec encoders and writes both streams through one
 * MediaMuxer. onStart configures both codecs and starts only the audio one, then starts a drain
 * thread and registers for preview frames. The first frame on the GL thread creates the video
 * encoder's input surface and starts that codec. feedAudioData, onRendererFrame, the drain loop
 * and finish all touch the codecs, the muxer and the track fields under one lock. The muxer starts
 * only once the video track exists, so samples encoded before that are copied into pendingSamples
 * and written when it starts. onStop hands finish to the drain thread, which ends both streams,
 * drains them for up to two seconds, releases everything and reports the result.
 */
package com.torbelio.cameraview.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.CameraInfo;
import com.torbelio.cameraview.engine.CameraEngine;
import com.torbelio.cameraview.preview.SurfaceViewPreview;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records what the preview draws (filters included) with H.264, plus the PCM fed through
 * feedAudioData (48 kHz, 16 bit, stereo) with AAC, into an MP4. The preview's GL thread draws each
 * frame again into the encoder's input surface; a drain thread moves encoded samples to the muxer.
 */
public class GlVideoRecorder extends VideoRecorder implements SurfaceViewPreview.RendererFrameCallback {

    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int AUDIO_BIT_RATE = 128_000;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final long DRAIN_INTERVAL_MS = 10L;
    /** How long the muxer waits for the audio format before it starts without audio. */
    private static final long AUDIO_WAIT_MS = 1000L;
    /**
     * Upper bound on how long finish keeps draining after both ends of stream are signalled; a
     * codec that never reports end of stream is cut off at this point.
     */
    private static final long STOP_TIMEOUT_MS = 2000L;

    private final SurfaceViewPreview preview;
    private final CameraInfo cameraInfo;
    private final Object lock = new Object();
    private HandlerThread drainThread;
    private Handler drainHandler;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private MediaMuxer muxer;
    private Surface inputSurface;
    private EGLSurface eglSurface;
    private int width;
    private int height;
    /**
     * Stays -1 until the codec's format change adds the track to the muxer; drain and
     * maybeStartMuxer test for >= 0.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    private boolean videoStarted;
    private boolean videoEos;
    private boolean audioEos;
    private boolean audioEndQueued;
    private long videoFormatTime;
    /**
     * Timestamp of the first drawn frame. Later frames are stamped relative to it, so the video
     * starts at 0.
     */
    private long firstFrameNanos = -1;
    private long lastVideoPtsUs;
    private long audioSamples;
    private long startTime;
    /**
     * Volatile because onRendererFrame reads it on the GL thread without the lock. maybeStartMuxer
     * also reads it to stop waiting for audio.
     */
    private volatile boolean stopping;
    /**
     * Each entry is {isVideo, copied data, its BufferInfo} for a sample encoded before the muxer
     * started.
     */
    private final List<Object[]> pendingSamples = new ArrayList<>();

    public GlVideoRecorder(@NonNull CameraEngine engine, @NonNull SurfaceViewPreview preview, CameraInfo cameraInfo) {
        super(engine);
        this.preview = preview;
        this.cameraInfo = cameraInfo;
    }

    @Override
    protected void onStart() {
        if (stub.size == null || stub.file == null) {
            error = new IllegalArgumentException("A video snapshot needs a size and a file.");
            dispatchResult();
            return;
        }
        // Rounds each side down to an even number, so 1281x721 becomes 1280x720. The codec format,
        // the viewport and the bit rate estimate all use these values.
        width = stub.size.getWidth() / 2 * 2;
        height = stub.size.getHeight() / 2 * 2;
        if (stub.videoFrameRate <= 0) stub.videoFrameRate = 30;
        // Caps the frame rate at the camera's maximum when one is known; a requested 60 with a
        // maximum of 30 records at 30.
        if (cameraInfo != null && cameraInfo.getMaxFrameRate() > 0) {
            stub.videoFrameRate = Math.min(stub.videoFrameRate, cameraInfo.getMaxFrameRate());
        }
        if (stub.videoBitRate <= 0) stub.videoBitRate = estimateBitRate(width, height, stub.videoFrameRate);
        try {
            muxer = new MediaMuxer(stub.file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(stub.rotation);
            MediaFormat video = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
            // With COLOR_FormatSurface, frames arrive through an input surface instead of buffers.
            // That surface is made on the GL thread at the first frame, so the video codec is only
            // configured here.
            video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            video.setInteger(MediaFormat.KEY_BIT_RATE, stub.videoBitRate);
            video.setInteger(MediaFormat.KEY_FRAME_RATE, stub.videoFrameRate);
            video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME);
            videoEncoder.configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            MediaFormat audio = MediaFormat.createAudioFormat(AUDIO_MIME, stub.audioSampleRate, stub.audioChannels);
            audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audio.setInteger(MediaFormat.KEY_BIT_RATE, stub.audioBitRate > 0 ? stub.audioBitRate : AUDIO_BIT_RATE);
            audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
            audioEncoder.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Only the audio codec starts now, so feedAudioData can queue PCM before any frame
            // arrives. The video codec is started later, after createInputSurface, which
            // MediaCodec allows only between configure and start.
            audioEncoder.start();
        } catch (IOException | RuntimeException e) {
            error = e;
            releaseCodecs();
            dispatchResult();
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        drainThread = new HandlerThread("GlVideoRecorder");
        drainThread.start();
        drainHandler = new Handler(drainThread.getLooper());
        // The loop reposts itself every 10 ms until finish clears drainHandler.
        drainHandler.post(drainLoop);
        preview.addRendererFrameCallback(this);
        dispatchVideoRecordingStart();
        listener.onVideoBitrateChanged(stub.videoBitRate);
    }

    @Override
    public void onRendererFrame(long timestampNanos, @NonNull SurfaceViewPreview.FrameDrawer drawer) {
        // Read without the lock, so once stopping is set no further frame is drawn into the
        // encoder.
        if (stopping) return;
        // Saves the preview's current display, context and surfaces so they can be made current
        // again after drawing into the encoder.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        synchronized (lock) {
            if (videoEncoder == null) return;
            if (inputSurface == null) {
                inputSurface = videoEncoder.createInputSurface();
                videoEncoder.start();
                videoStarted = true;
                // Builds the window surface with the same EGLConfig as the preview's context,
                // looked up by its config id, so that context can be made current on it.
                int[] configId = new int[1];
                EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, configId, 0);
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE}, 0,
                        configs, 0, 1, count, 0);
                eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
            }
            // For example, a first frame at 5,000,000,000 ns and a next frame at 5,033,333,333 ns
            // get presentation times 0 and 33,333,333 ns.
            if (firstFrameNanos < 0) firstFrameNanos = timestampNanos;
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
            GLES20.glViewport(0, 0, width, height);
            drawer.draw(width, height);
            EGLExt.eglPresentationTimeANDROID(display, eglSurface, timestampNanos - firstFrameNanos);
            EGL14.eglSwapBuffers(display, eglSurface);
            // Restores the preview's own surfaces so its next draw goes to the screen again.
            EGL14.eglMakeCurrent(display, draw, read, context);
        }
    }

    /** Queues PCM for the audio track; end queues the end of the stream. */
    public void feedAudioData(@NonNull byte[] data, int length, boolean end) {
        synchronized (lock) {
            if (audioEncoder == null || audioEndQueued) return;
            int offset = 0;
            int bytesPerFrame = BYTES_PER_SAMPLE * stub.audioChannels;
            // With end set, the loop runs even for empty data, so finish's call with length 0
            // queues one empty buffer carrying the end-of-stream flag.
            while (offset < length || end) {
                int index = audioEncoder.dequeueInputBuffer(10_000L);
                if (index < 0) {
                    // With no free input buffer, draining output lets the codec free buffers. This
                    // runs on the caller's thread while it holds the lock.
                    drain(audioEncoder, false);
                    continue;
                }
                ByteBuffer buffer = audioEncoder.getInputBuffer(index);
                buffer.clear();
                int chunk = Math.min(buffer.remaining(), length - offset);
                buffer.put(data, offset, chunk);
                // Timestamps come from the count of frames queued so far, not from a clock. At
                // 48,000 Hz with 2 channels a frame is 4 bytes, so a 4,096-byte chunk is 1,024
                // frames and moves the next timestamp on by 21,333 us.
                long ptsUs = audioSamples * 1_000_000L / stub.audioSampleRate;
                audioSamples += chunk / bytesPerFrame;
                offset += chunk;
                boolean last = end && offset >= length;
                audioEncoder.queueInputBuffer(index, 0, chunk, ptsUs, last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                if (last) {
                    audioEndQueued = true;
                    return;
                }
            }
        }
    }

    private final Runnable drainLoop = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (videoEncoder != null && videoStarted && !videoEos) drain(videoEncoder, true);
                if (audioEncoder != null && !audioEos) drain(audioEncoder, false);
                maybeStartMuxer();
            }
            if (drainHandler != null) drainHandler.postDelayed(this, DRAIN_INTERVAL_MS);
        }
    };

    private void drain(MediaCodec codec, boolean video) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // A timeout of 0 returns at once when nothing is ready, and that ends this pass.
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A muxer accepts tracks only before it starts, so a format change after that is
                // ignored.
                if (muxerStarted) continue;
                if (video) {
                    videoTrack = muxer.addTrack(codec.getOutputFormat());
                    videoFormatTime = SystemClock.elapsedRealtime();
                } else {
                    audioTrack = muxer.addTrack(codec.getOutputFormat());
                }
                continue;
            }
            if (index < 0) return;
            ByteBuffer buffer = codec.getOutputBuffer(index);
            // Codec config buffers are not written as samples; the output format passed to
            // addTrack carries that data.
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (!config && info.size > 0 && buffer != null) {
                int track = video ? videoTrack : audioTrack;
                if (video) lastVideoPtsUs = info.presentationTimeUs;
                if (muxerStarted && track >= 0) {
                    buffer.position(info.offset).limit(info.offset + info.size);
                    muxer.writeSampleData(track, buffer, info);
                } else if (track >= 0 || video) {
                    ByteBuffer copy = ByteBuffer.allocate(info.size);
                    buffer.position(info.offset).limit(info.offset + info.size);
                    copy.put(buffer).flip();
                    MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
                    copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                    pendingSamples.add(new Object[]{video, copy, copyInfo});
                }
            }
            codec.releaseOutputBuffer(index, false);
            // The end-of-stream buffer marks the stream done and ends this drain, so the loops
            // stop draining that codec.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (video) videoEos = true;
                else audioEos = true;
                return;
            }
        }
    }

    /** Starts once the video format is known and the audio format too, or after waiting for it. */
    private void maybeStartMuxer() {
        if (muxerStarted || videoTrack < 0) return;
        boolean audioReady = audioTrack >= 0;
        // For example, with the video format at 100 ms and no audio, the muxer starts at 1,100 ms
        // without an audio track, or at once if stopping.
        if (!audioReady && SystemClock.elapsedRealtime() - videoFormatTime < AUDIO_WAIT_MS && !stopping) return;
        muxer.start();
        muxerStarted = true;
        // Pending samples go out in the order they were drained; audio samples without an audio
        // track are dropped.
        for (Object[] sample : pendingSamples) {
            int track = (Boolean) sample[0] ? videoTrack : audioTrack;
            if (track >= 0) muxer.writeSampleData(track, (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
        }
        pendingSamples.clear();
    }

    @Override
    protected void onStop(boolean isCameraShutdown) {
        stopping = true;
        preview.removeRendererFrameCallback(this);
        // finish is posted to the drain thread so it runs after any drain pass in progress; the
        // pending repost of drainLoop is removed first.
        final Handler handler = drainHandler;
        if (handler == null) {
            dispatchResult();
            return;
        }
        handler.removeCallbacks(drainLoop);
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private void finish() {
        synchronized (lock) {
            // Video end of stream is signalled only if a first frame started the codec.
            if (videoStarted) videoEncoder.signalEndOfInputStream();
        }
        feedAudioData(new byte[0], 0, true);
        long deadline = SystemClock.elapsedRealtime() + STOP_TIMEOUT_MS;
        while (SystemClock.elapsedRealtime() < deadline) {
            synchronized (lock) {
                if (videoStarted && !videoEos) drain(videoEncoder, true);
                if (!audioEos) drain(audioEncoder, false);
                maybeStartMuxer();
                // Done when audio has ended and video has either ended or never started.
                if ((!videoStarted || videoEos) && audioEos) break;
            }
            SystemClock.sleep(DRAIN_INTERVAL_MS);
        }
        synchronized (lock) {
            // If the muxer never started, no video format arrived, so the file holds no samples
            // and an error is reported.
            if (!muxerStarted) {
                error = new IllegalStateException("No video frame was recorded.");
            }
            releaseCodecs();
        }
        final EGLSurface surface = eglSurface;
        eglSurface = null;
        if (surface != null) {
            // The EGL surface is destroyed through the preview's queue, on the thread that drew
            // into it.
            preview.queueEvent(new Runnable() {
                @Override
                public void run() {
                    EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), surface);
                }
            });
        }
        drainHandler = null;
        drainThread.quitSafely();
        dispatchResult();
    }

    private void releaseCodecs() {
        if (videoEncoder != null) {
            // MediaCodec.stop is valid only on a started codec, and the video codec starts only
            // with the first frame.
            if (videoStarted) videoEncoder.stop();
            videoEncoder.release();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            // A failure in onStart before the audio codec started leaves it only configured, so
            // stop may throw here.
            try {
                audioEncoder.stop();
            } catch (IllegalStateException notStarted) {
                // Configured but never started.
            }
            audioEncoder.release();
            audioEncoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            // The muxer is stopped only if it started; release follows either way.
            if (muxerStarted) muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

    @Override
    public long getRecordedTimeMs() {
        if (!isRecording()) return 0L;
        // Video timestamps are relative to the first frame, so the last one is the recorded
        // length; 2,500,000 us gives 2,500 ms.
        if (lastVideoPtsUs > 0) return lastVideoPtsUs / 1000L;
        return SystemClock.elapsedRealtime() - startTime;
    }
}
