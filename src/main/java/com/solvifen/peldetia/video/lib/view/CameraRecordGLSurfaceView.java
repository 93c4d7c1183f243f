/*
 * A camera preview view that adds video recording with an on-screen countdown, an optional thirds
 * grid and audio level meters. Starting a recording queues setup on the GL thread; that setup sets
 * the recording and countdown flags, routes RecordingController audio into writeAudio and starts
 * the controller. onDraw then runs the countdown, and its last frame starts the native frame
 * recorder, which writeAudio feeds in fixed chunks. Stopping or releasing clears the flags, stops
 * the controller and resets the countdown.
 */
package com.solvifen.peldetia.video.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torbelio.record.R;
import com.solvifen.peldetia.views.SoundDanceView;
import com.solvifen.media.util.VideoSaver;
import com.solvifen.util.BitmapUtils;
import com.solvifen.util.LogUtils;
import com.solvifen.recording.RecordingController;
import com.solvifen.swiss.listener.RecordParams;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.wysaid.nativePort.CGEFrameRecorder;

public class CameraRecordGLSurfaceView extends CameraViewGLSurfaceView {
    /**
     * Static, so every instance shares it; it is read by onDraw, writeAudio and
     * startNativeRecording.
     */
    public static boolean recording = false;
    /**
     * Makes sure startNativeRecording starts the native recorder at most once per recording;
     * resetBuffers and release clear it.
     */
    private boolean nativeStarted = false;
    /**
     * Static flag that makes onDraw run the countdown; it is cleared on the countdown's last
     * frame.
     */
    public static boolean showingCountdown = false;
    private boolean withAudio = true;
    private final Object lock = new Object();
    private Thread timerThread;
    private int countdownPhase;
    private Paint paint;
    private double timestamp;
    private int countdownStep;
    private int sampleRate = 48000; // 设备音频采样率
    private int channelCount = 2; // 设置音频通道数
    private int frameRate = 30;//视频帧率
    private int bitRate = 16000000; // 视频比特率
    private int chunkSize = 4096; // 使用CGE dll的写入缓冲区大小
    private byte[] chunk = new byte[chunkSize];
    private byte[] audioBuffer = new byte[chunkSize * 2];
    private boolean flushed = false;
    /**
     * Direct, so native code reads it through shortBuffer, a 16-bit view of the same memory. Its
     * 16384 bytes must hold any leftover bytes plus each incoming block, or put throws
     * BufferOverflowException.
     */
    private ByteBuffer byteBuffer = ByteBuffer.allocateDirect(chunkSize * 4); // 与原生代码共享内存
    private ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
    private String filePath = "";
    private RecordResultCallback resultCallback;

    private VideoSaver recordSource = null;

    /**
     * Countdown position: it is 3 before the countdown starts, drops by one on each countdown
     * frame and is reset to 3 by stopTimer.
     */
    private int index = 3;

    private boolean touchEnabled = true;

    public CameraRecordGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private boolean showGrid = false;

    public void setJiugongge(boolean isTure) {
        this.showGrid = isTure;
        postInvalidate();
    }

    private int[] countdownIcons = {
            R.drawable.icon_timer_index_1,
            R.drawable.icon_timer_index_2,
            R.drawable.icon_timer_index_3
    };

    /**
     * Draws one countdown frame per call and schedules a redraw 800 ms later. Starting from index
     * 3 it shows icons[2], then icons[1], then icons[0]. The fourth call draws no icon, drops
     * index to -1, clears the canvas, starts the native recorder and ends the countdown.
     */
    private void drawZoomButton(final Canvas canvas) {
        touchEnabled = false;
        if (index >= 3) {
            countdownStep = 0;
            countdownPhase = 0;
        }
        if (index > 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), countdownIcons[index - 1]);
            // The icon is scaled to a fifth of the view's shorter side and centred horizontally at
            // 40% of the view's height.
            Bitmap bg = BitmapUtils.scaleBitmap(bitmap, Math.min(getWidth(), getHeight()) / 5);
            canvas.drawBitmap(bg, getWidth() / 2 - bg.getWidth() / 2, getHeight() * 4 / 10 - bg.getHeight() / 2, paint);
        }

        index--;

        postDelayed(this::invalidate, 800);

        if (index < 0) {
            countdownStep = 0;
            countdownPhase = 0;
            Paint clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(clearPaint);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            startNativeRecording();
            showingCountdown = false;
            touchEnabled = true;
        }
    }

    /**
     * Draws translucent white lines at one third and two thirds of the width and height; on a
     * 1080-pixel-wide view, for example, the vertical lines fall at 360 and 720.
     */
    private void drawFocusAndExposure(Canvas canvas) {
        Paint mPaintFocusImage = new Paint();
        mPaintFocusImage.setStyle(Paint.Style.FILL);
        mPaintFocusImage.setAntiAlias(true);
        mPaintFocusImage.setStrokeWidth(4f);
        mPaintFocusImage.setColor(Color.parseColor("#66ffffff"));
        float wdith = CameraRecordGLSurfaceView.this.getWidth();
        float height = CameraRecordGLSurfaceView.this.getHeight();
        float wdith3 = wdith / 3;
        canvas.drawLine(wdith3, 0, wdith3, height, mPaintFocusImage);
        canvas.drawLine(wdith3 * 2, 0, wdith3 * 2, height, mPaintFocusImage);
        float heigh3 = height / 3;
        canvas.drawLine(0, heigh3, wdith, heigh3, mPaintFocusImage);
        canvas.drawLine(0, heigh3 * 2, wdith, heigh3 * 2, mPaintFocusImage);
    }

    private SoundDanceView volumeViewLeft;
    private SoundDanceView volumeViewRight;

    public interface RecordResultCallback {
        void onResult(boolean success);
    }

    public interface RecordEndCallback {
        void onRecordEnd();
    }

    public void setVolumeView(SoundDanceView left, SoundDanceView right) {
        this.volumeViewLeft = left;
        this.volumeViewRight = right;
    }

    /**
     * Clamps the level to 0..100, so 130 becomes 100 and -5 becomes 0. Channel 0 goes to the left
     * meter and any other channel to the right meter.
     */
    private void setVolumeLevel(int left, int channel) {
        if (left > 100) {
            left = 100;
        } else if (left < 0) {
            left = 0;
        }
        if (channel == 0) {
            volumeViewLeft.setLevelData(left);
        } else {
            volumeViewRight.setLevelData(left);
        }
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);/*设置填充样式*/
        paint.setAntiAlias(true);/*抗锯齿功能*/
    }

    public static synchronized boolean isRecording() {
        return CameraRecordGLSurfaceView.recording;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public int getIndex() {
        return index;
    }

    public double getTimestamp() {
        return timestamp > 0 ? timestamp : 0;
    }

    /**
     * 设置镜像
     */
    public void setMirror(boolean isMirror) {
        // mirrorScale is 1.0 when mirroring is on and -1.0 when it is off, and isMirrored reads it
        // back the same way.
        mirrorScale = isMirror ? 1.0f : -1.0f;
        if (!isCameraReady()) {
            releaseCamera(null);
        }
    }

    /**
     * 镜像是否开启
     */
    public boolean isMirrored() {
        return mirrorScale == 1.0f;
    }

    @Override
    public void stopCamera() {
        synchronized (lock) {
            if (recording) {
                LogUtils.error("Video_CGE", "The camera is recording! cannot stop!");
                return;
            }
        }
        super.stopCamera();
    }

    /**
     * 开始录制
     */
    public void startRecordingWithBitrate(int bitrate, VideoSaver videoSaver, RecordResultCallback callback, RecordParams params) {
        recordSource = videoSaver;
        bitRate = bitrate;
        startRecordingInternal(videoSaver, callback, params);
    }

    public synchronized void startRecordingInternal(final VideoSaver videoSaver, final RecordResultCallback callback, final RecordParams params) {
        resultCallback = callback;
        // Setup runs on the GL thread. If the native recorder has already been released, the
        // callback gets false and nothing else changes.
        queueEvent(() -> {
            if (frameRecorder == null) {
                LogUtils.error("Video_CGE", "Error: startRecording after release!!");
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }
            synchronized (lock) {
                recording = true;
                // Together with recording, this flag makes onDraw start the countdown, and the
                // postInvalidate below triggers its first frame.
                showingCountdown = true;
                setFilePath(videoSaver.getPath());
                // The controller's PCM goes to the native recorder and its levels to the meters.
                RecordingController.getInstance().setDataCallback(new RecordingController.DataCallback() {
                    @Override
                    public void onData(byte[] data, long len, byte[] data1, long len1, boolean flush) {
                        writeAudio(data);
                    }

                    @Override
                    public void onLevel(int mikLevel, int phoneLevel) {
                        if (volumeViewLeft != null && volumeViewRight != null) {
                            setVolumeLevel(mikLevel, 0);
                            setVolumeLevel(phoneLevel, 1);
                        }
                    }

                    @Override
                    public void onEnd() {
                    }
                });
                // Starts the controller's capture 50 ms later on the UI thread, after the data
                // callback above is in place.
                postDelayed(() -> RecordingController.getInstance().startRecording(videoSaver.getDisplayName(), true, params), 50);
                postInvalidate();
            }
        });
    }

    public void initPaints() {
        stopRecording(null);
    }

    /**
     * 开始录制
     */
    private void startNativeRecording() {
        // Runs on the UI thread and returns early if the recorder has been released, if recording
        // was stopped in the meantime, or if the native recorder has already started.
        post(() -> {
            CGEFrameRecorder recorder = frameRecorder;
            if (recorder == null) {
                return;
            }
            if (!recording || nativeStarted) {
                return;
            }
            // The result callback fires once with the outcome and is then cleared, so it cannot be
            // reported again.
            if (!recorder.startRecording(frameRate, bitRate, sampleRate, channelCount, filePath, recordConfig, withAudio)) {
                LogUtils.error("Video_CGE", "start recording failed!");
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                    resultCallback = null;
                }
            } else {
                LogUtils.error("Video_CGE", "start recording success!");
                nativeStarted = true;
                if (resultCallback != null) {
                    resultCallback.onResult(true);
                    resultCallback = null;
                }
            }
        });
    }

    /**
     * 停止录制
     */
    public synchronized void stopRecording(final RecordEndCallback endCallback) {
        LogUtils.info("Video_CGE", "notify quit...");
        // Cleared first so that writeAudio and startNativeRecording stop using the recorder before
        // it is ended.
        recording = false;
        resetBuffers();
        if (frameRecorder == null) {
            LogUtils.error("Video_CGE", "Error: endRecording after release!!");
            // With no native recorder, endCallback is never called.
            return;
        }
        stopTimer();
        queueEvent(() -> {
            CGEFrameRecorder recorder = frameRecorder;
            if (recorder != null) {
                recorder.endRecording(true);
            }
            if (endCallback != null) {
                endCallback.onRecordEnd();
            }
        });
    }

    /**
     * Stops the controller's audio capture and discards buffered PCM, including any partial chunk,
     * so the next recording starts empty.
     */
    private void resetBuffers() {
        nativeStarted = false;
        RecordingController.getInstance().stopRecording();
        if (byteBuffer != null) {
            byteBuffer.clear();
        }
        if (shortBuffer != null) {
            shortBuffer.clear();
        }
    }


    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    private void writeAudio(byte[] audioData) {
        if (audioData == null || chunk == null) {
            return;
        }
        // Appends the new bytes after any leftover partial chunk; flip then switches the buffer to
        // reading from its start.
        byteBuffer.put(audioData, 0, audioData.length);
        byteBuffer.flip();
        // Handles only whole 4096-byte chunks: with 1000 leftover bytes and 8192 new ones, two
        // chunks are processed and 1000 bytes remain.
        while ((byteBuffer.remaining()) / chunk.length > 0) {
            byteBuffer.get(chunk);
            CGEFrameRecorder recorder = frameRecorder;
            if (recording && recorder != null) {
                // A chunk is written only while video time is ahead of audio time; otherwise it is
                // dropped, which keeps audio from running ahead of video.
                if (recorder.getTimestamp() > recorder.getAudioStreamtime()) {
                    // Points the shared short view at the chunk just read: byte position 8192
                    // gives short index (8192 - 4096) / 2 = 2048. The 4096 bytes are 1024 frames
                    // of two 16-bit channels.
                    shortBuffer.position((byteBuffer.position() - chunk.length) / 2);
                    recorder.recordAudioFrame(shortBuffer, chunk.length / 4);
                    setTimestamp(recorder.getTimestamp());
                }
            }
        }
        // Moves the unread partial chunk to the front of the buffer and readies it for the next
        // put.
        byteBuffer.compact();
    }

    public void setIndex(int index) {
        this.index = index;
        touchEnabled = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recording && showingCountdown) {
            drawZoomButton(canvas);
        }
        if (showGrid) {
            drawFocusAndExposure(canvas);
        }
    }

    @Override
    public synchronized void release(CameraGLSurfaceView.CameraStateListener endCallback) {
        synchronized (lock) {
            recording = false;
            nativeStarted = false;
        }
        stopTimer();
        super.release(endCallback);
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public void stopTimer() {
        if (timerThread != null) {
            try {
                timerThread.interrupt();
                timerThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Resetting index to 3 prepares a full countdown for the next recording and re-enables
        // touch, and the timestamp returns to 0.
        setIndex(3);
        setTimestamp(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }
}
