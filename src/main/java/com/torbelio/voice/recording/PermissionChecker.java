/*
 * Probes whether the device can record. The camera is tested by opening and releasing it, and the
 * microphone by briefly starting an AudioRecord. isRecordingSupported runs these checks in order
 * and answers false at the first failure or on any exception. The instance is a lazily created
 * singleton whose stored application context is passed on to the microphone check.
 */
package com.torbelio.voice.recording;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.lang.reflect.Field;

public class PermissionChecker {
    private Context appContext;

    public static PermissionChecker getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final PermissionChecker INSTANCE = new PermissionChecker();
    }

    private PermissionChecker() {
    }

    /**
     * Keeps the application context rather than the given one, and returns the singleton so calls
     * can be chained.
     */
    public PermissionChecker setContext(Context context) {
        this.appContext = context.getApplicationContext();
        return getInstance();
    }

    /**
     * A camera that fails to open, or fails to take its own parameters back, yields false; the
     * camera is released whenever it was opened.
     */
    public static boolean isCameraAvailable() {
        Camera mCamera = null;
        boolean canUse = true;
        try {
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            canUse = false;
        }
        if (mCamera != null) {
            mCamera.release();
        }
        return canUse;
    }

    /**
     * Reads the private mHasPermission field of the opened Camera by reflection; if the camera
     * cannot be opened or the field is absent, the result stays true.
     */
    public static boolean isCameraPermissionGranted() {
        Camera mCamera = null;
        boolean grantedStatus = true;
        try {
            mCamera = Camera.open();
            Class<?> localClass = mCamera.getClass();
            Field field = localClass.getDeclaredField("mHasPermission");
            field.setAccessible(true);
            grantedStatus = (boolean) field.get(mCamera);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCamera != null) {
                mCamera.release();
            }
        }
        return grantedStatus;
    }

    public static boolean isMicrophoneAvailable(Context context) {
        final int sampleRate = 48000;
        final int channels = 12;
        final int encode = 2;

        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channels, encode);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channels, encode, minBufferSize);
        boolean available = true;
        try {

            recorder.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // The recording state, not the caught exception, decides the result, and the recorder is
        // released on both paths.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            available = false;
            recorder.release();
        } else {
            recorder.stop();
            recorder.release();
        }
        return available;
    }

    public boolean isRecordingSupported() {
        boolean isSupported = false;
        try {
            if (!isCameraAvailable()) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= 23) {
                if (!isCameraPermissionGranted()) {
                    return false;
                }
            }

            if (!isMicrophoneAvailable(appContext)) {
                return false;
            }
            isSupported = true;
        } catch (Exception e) {
        }


        return isSupported;
    }
}
