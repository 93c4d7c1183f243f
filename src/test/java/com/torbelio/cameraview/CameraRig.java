/*
 * Builds the Robolectric fixture the camera tests share. The constructor registers the fake
 * cameras with the shadowed camera service, then creates an activity hosting a CameraView and
 * settles. Every camera gets the same sensor, streams and controls except facing, sensor
 * orientation, flash and focal length. settle drives the engine's orchestrator looper and the main
 * looper in turns, deliverResult posts a capture-completed callback onto the engine thread, and
 * openAndStartPreview chains open, settle and one empty result per session. Sessions are read by
 * reflection from Camera2Engine's private "cameras" field.
 */
package com.torbelio.cameraview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.torbelio.cameraview.engine.Camera2Engine;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Fake phone cameras for Robolectric's camera shadows, an activity hosting a CameraView, and
 * helpers to let the engine thread run and to feed capture results the shadows never send.
 */
public final class CameraRig {

    /**
     * Sensor active array of every fake camera; zoom crops and metering rectangles in the tests
     * are in these pixels, e.g. a 2.5x zoom keeps (750, 562, 3250, 2438).
     */
    static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4000, 3000);

    final Activity activity;
    final CameraView view;

    /**
     * Cameras are registered before the activity and view are built, and settle runs whatever the
     * view posted while it was created.
     */
    CameraRig(String... cameras) {
        addCameras(cameras);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CameraView(activity, null);
        activity.setContentView(view);
        settle();
    }

    /** Registers the cameras with the camera service: "back:<id>" or "front:<id>", optionally ":<focal length mm>" (4 by default). */
    public static void addCameras(String... cameras) {
        // The manager comes from the application context, so cameras added here are visible to the
        // activity's camera service too.
        CameraManager manager = (CameraManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        for (String camera : cameras) {
            // "back:2:2.0" gives id "2" and focal length 2.0; a spec with no id part fails with an
            // index error, and any facing word other than "front" yields a back camera.
            String[] parts = camera.split(":");
            CameraCharacteristics chars = characteristics(parts[0].equals("front"));
            shadowOf(chars).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS,
                    new float[]{parts.length > 2 ? Float.parseFloat(parts[2]) : 4f});
            // The physical size keeps the 4:3 shape of ACTIVE_ARRAY, so with equal sensors the
            // focal length alone decides each lens's field of view: 2 mm is wider than 4 mm, and 8
            // mm narrower.
            shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
            shadowOf(manager).addCamera(parts[1], chars);
        }
    }

    /**
     * Front and back differ here only in facing, sensor orientation (270 vs 90) and flash
     * availability.
     */
    static CameraCharacteristics characteristics(boolean front) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, front ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, front ? 270 : 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE_ARRAY);
        // The four YUV sizes equal CameraRulesTest's SIZES: three 16:9 and one 4:3, with a single
        // still size.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(3840, 2160))
                .addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(1280, 720))
                .addOutputSize(new Size(1440, 1080))
                .addOutputSize(0x21 /* HAL BLOB = JPEG */, new Size(1920, 1080))
                .build());
        // A 4x maximum; zoom 0.5 maps to 2.5x against it.
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, !front);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON,
                CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH, CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH});
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AWB_MODE_AUTO,
                CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT, CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_AUTO,
                CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        // No white-balance regions, while focus and exposure allow one each.
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        // With a 1/6 EV step, -12..12 spans ±2 EV, so 1 EV is index 6.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60)});
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{0, 1});
        shadow.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[]{0, 1});
        shadow.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 5);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{0,
                CameraCharacteristics.CONTROL_SCENE_MODE_FACE_PRIORITY});
        return chars;
    }

    /**
     * Cast fails if the view runs any other engine.
     */
    Camera2Engine engine() {
        return (Camera2Engine) view.getEngine();
    }

    /** Lets the engine thread and the main thread run until both are idle. */
    void settle() {
        // Each round lets work on one thread post to the other; a chain of hand-offs longer than
        // six rounds would still be queued when this returns.
        Looper engineLooper = view.getEngine().getOrchestrator().getHandler().getLooper();
        for (int i = 0; i < 6; i++) {
            shadowOf(engineLooper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The engine's open camera sessions (Camera2Engine.CameraSession). */
    List<Camera2Engine.CameraSession> sessions() {
        return sessions(view);
    }

    /** The open camera sessions of the view's engine. */
    @SuppressWarnings("unchecked")
    public static List<Camera2Engine.CameraSession> sessions(CameraView view) {
        try {
            // The live list is returned, not a copy, so later session changes show through;
            // renaming the field turns every caller into an AssertionError.
            Field field = Camera2Engine.class.getDeclaredField("cameras");
            field.setAccessible(true);
            return (List<Camera2Engine.CameraSession>) field.get(view.getEngine());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers a completed capture to a session, as a device would after each frame. */
    void deliverResult(final Camera2Engine.CameraSession session, final TotalCaptureResult result) {
        // The request is built on the test thread from the builder's current settings, before the
        // callback runs.
        final CaptureRequest request = session.getRequestBuilder().build();
        // Posting onto the orchestrator's handler runs the callback on the engine thread, where a
        // device's callbacks would arrive.
        view.getEngine().getOrchestrator().getHandler().post(new Runnable() {
            @Override
            public void run() {
                CameraCaptureSession.CaptureCallback callback = session.getCaptureCallback();
                callback.onCaptureCompleted(session.getCaptureSession(), request, result);
            }
        });
        settle();
    }

    /**
     * A null key leaves the result empty, which openAndStartPreview uses as a plain first frame.
     */
    static <T> TotalCaptureResult result(CaptureResult.Key<T> key, T value) {
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        if (key != null) ((ShadowCaptureResult) org.robolectric.shadow.api.Shadow.extract(result)).set(key, value);
        return result;
    }

    /** Opens the view and brings every session to a running preview (first frame delivered). */
    void openAndStartPreview(int firstIndex) {
        view.open(firstIndex);
        // Settling first is needed so sessions() already holds the sessions opened by open.
        settle();
        for (Camera2Engine.CameraSession session : sessions()) {
            deliverResult(session, result(null, null));
        }
    }
}
