/*
 * Exercises CameraView end to end on the CameraRig fakes. Each test registers cameras, opens the
 * view, drives it through CameraView or engine calls and settles the loopers. It then checks the
 * open session ids, the values in the session's request builder, or listener callbacks collected
 * into lists. Frame-driven events such as focus end and face rectangles fire only after the rig
 * delivers a capture result carrying the right key.
 */
package com.torbelio.cameraview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.SystemClock;
import android.util.Range;
import android.view.MotionEvent;

import com.torbelio.cameraview.base.Filter;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.Flash;
import com.torbelio.cameraview.controls.WhiteBalance;
import com.torbelio.cameraview.engine.Camera2Engine;
import com.torbelio.cameraview.engine.CameraController;
import com.torbelio.cameraview.engine.orchestrator.EngineState;
import com.torbelio.cameraview.filter.BeautyFilter;
import com.torbelio.cameraview.filter.ContrastFilter;
import com.torbelio.cameraview.filter.FilterGroup;
import com.torbelio.cameraview.gl.OutputFilter;
import com.torbelio.cameraview.size.CameraSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCaptureResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the camera view, run through CameraView and Camera2Engine on Robolectric's camera
 * shadows. Capture results, which the shadows never send, are fed by the rig.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    /**
     * Ids come in the engine's list order, which the dual-camera test relies on to tell the main
     * camera from the second; it also fails if any session has no capture session.
     */
    private static List<String> openIds(CameraRig rig) {
        List<String> ids = new ArrayList<>();
        for (Camera2Engine.CameraSession session : rig.sessions()) {
            assertNotNull(session.getCaptureSession());
            ids.add(session.getCameraId());
        }
        return ids;
    }

    @Test
    public void backCameraOpensAndPreviewSessionStarts() {
        CameraRig rig = new CameraRig("back:0", "front:1");
        final List<CameraInfo> opened = new ArrayList<>();
        rig.view.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraInfo info) {
                opened.add(info);
            }
        });
        // With a back and a front camera registered, index 0 should open only the back camera "0".
        rig.openAndStartPreview(0);

        assertEquals(1, opened.size());
        assertEquals(java.util.Collections.singletonList("0"), openIds(rig));
        assertEquals(EngineState.PREVIEW, rig.engine().getState());
        CaptureRequest.Builder builder = rig.sessions().get(0).getRequestBuilder();
        // The test expects the builder's tag to hold the template it was created from.
        assertEquals(CameraDevice.TEMPLATE_PREVIEW, (int) (Integer) builder.build().getTag());
        // True because the rig marks flash available on back cameras only.
        assertTrue(opened.get(0).supportsFlash(Flash.ON));
    }

    @Test
    public void switchingToFrontAndToDualOpensTheRightCameras() {
        CameraRig rig = new CameraRig("back:0", "front:1");
        rig.openAndStartPreview(0);

        rig.view.setFacing(new CameraFacing[]{CameraFacing.FRONT}, 0, true);
        rig.settle();
        assertEquals(java.util.Collections.singletonList("1"), openIds(rig));
        assertTrue(!rig.view.isBackCamera());

        // Two facings yield two sessions, front "1" first, then back "0".
        rig.view.setFacing(new CameraFacing[]{CameraFacing.FRONT, CameraFacing.BACK_NORMAL}, 0, false);
        rig.settle();
        assertEquals(java.util.Arrays.asList("1", "0"), openIds(rig));
        assertTrue(rig.view.isDualCameraActive());

        // The second camera becomes the main one.
        rig.view.switchDualCamera();
        rig.settle();
        assertEquals(java.util.Arrays.asList("0", "1"), openIds(rig));
    }

    /**
     * Each setter should end up as a value in the one repeating request builder after a settle.
     */
    @Test
    public void parametersReachTheRepeatingRequest() {
        CameraRig rig = new CameraRig("back:0");
        rig.openAndStartPreview(0);
        Camera2Engine engine = rig.engine();

        engine.setFlashMode(Flash.TORCH);
        engine.setWhiteBalance(WhiteBalance.DAYLIGHT);
        engine.setZoom(0.5f, null, false);
        rig.view.setExposureCorrection(1f);
        rig.view.setPreviewFrameRate(60);
        rig.settle();

        CaptureRequest.Builder builder = rig.sessions().get(0).getRequestBuilder();
        // Torch maps to the request's flash mode rather than an exposure mode.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) builder.get(CaptureRequest.FLASH_MODE));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, (int) builder.get(CaptureRequest.CONTROL_AWB_MODE));
        // Zoom 0.5 of a 4x maximum is 2.5x: the 4000x3000 array cropped to its centre.
        assertEquals(new Rect(750, 562, 3250, 2438), builder.get(CaptureRequest.SCALER_CROP_REGION));
        // 1 EV with steps of 1/6 EV.
        assertEquals(6, (int) builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // 60 fps must match the (60, 60) range among the advertised ranges.
        assertEquals(new Range<>(60, 60), builder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
    }

    /** Taps the view a quarter in from its top left; the list gets each focus end's success. */
    private static List<Boolean> tapAtAQuarter(CameraRig rig) {
        // The listener is added before the touch so the focus end it triggers is recorded.
        final List<Boolean> ends = new ArrayList<>();
        rig.view.addCameraListener(new CameraListener() {
            @Override
            public void onAutoFocusEnd(boolean successful, PointF point) {
                ends.add(successful);
            }
        });

        // Down and up at the same time and point make a tap.
        long now = SystemClock.uptimeMillis();
        float x = rig.view.getWidth() / 4f;
        float y = rig.view.getHeight() / 4f;
        rig.view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rig.view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        rig.settle();
        return ends;
    }

    @Test
    public void tapFocusesOnTheMappedMeteringRectangle() {
        CameraRig rig = new CameraRig("back:0");
        rig.openAndStartPreview(0);
        List<Boolean> ends = tapAtAQuarter(rig);

        // (0.25, 0.25) of a portrait view is (0.25, 0.75) on the back sensor; the region is
        // 400 array pixels on each side of it.
        CaptureRequest.Builder builder = rig.sessions().get(0).getRequestBuilder();
        MeteringRectangle[] regions = builder.get(CaptureRequest.CONTROL_AF_REGIONS);
        assertEquals(1, regions.length);
        Rect rect = regions[0].getRect();
        // The centre is about (1000, 2250) of the array, i.e. 0.25 × 4000 and 0.75 × 3000, so the
        // box is about 800 pixels wide and tall; the tolerance of 1 absorbs rounding in the
        // mapping.
        assertEquals(599, rect.left, 1);
        assertEquals(1399, rect.right, 1);
        assertEquals(1849, rect.top, 1);
        assertEquals(2649, rect.bottom, 1);
        // The tap moves the back camera from its continuous mode to single autofocus.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) builder.get(CaptureRequest.CONTROL_AF_MODE));

        // The focus end is reported only once a frame shows FOCUSED_LOCKED; without this result
        // the list stays empty.
        rig.deliverResult(rig.sessions().get(0),
                CameraRig.result(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED));
        assertEquals(java.util.Collections.singletonList(true), ends);
    }

    @Test
    public void tapOnAFixedFocusCameraEndsWithTheNextFrame() throws Exception {
        CameraRig rig = new CameraRig("back:0");
        // Characteristics are changed after registration but before open, so the engine opens a
        // camera with focus OFF and no focus regions.
        CameraCharacteristics chars = ((CameraManager) rig.activity.getSystemService(Context.CAMERA_SERVICE))
                .getCameraCharacteristics("0");
        shadowOf(chars).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_OFF});
        shadowOf(chars).set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
        rig.openAndStartPreview(0);
        List<Boolean> ends = tapAtAQuarter(rig);

        // Such a camera reports its autofocus OFF and INACTIVE on every frame.
        TotalCaptureResult frame = CameraRig.result(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_INACTIVE);
        ((ShadowCaptureResult) Shadow.extract(frame)).set(CaptureResult.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE_OFF);
        rig.deliverResult(rig.sessions().get(0), frame);
        // The end is reported as successful although the lens never focused.
        assertEquals(java.util.Collections.singletonList(true), ends);
    }

    @Test
    public void detectedFaceReachesTheListenerInViewPixels() {
        CameraRig rig = new CameraRig("back:0");
        rig.openAndStartPreview(0);
        final List<Rect[]> rects = new ArrayList<>();
        final List<CameraController.SupportLevel> levels = new ArrayList<>();
        // The listener should get one support level as soon as face detection is switched on,
        // before any face is seen.
        rig.view.setFaceDetection(true, new CameraView.FaceDetectListener() {
            @Override
            public void onFaceRect(Rect face, Rect view) {
                rects.add(new Rect[]{face, view});
            }

            @Override
            public void onFaceDetectModeStatus(CameraController.SupportLevel level) {
                levels.add(level);
            }
        });
        rig.settle();
        assertEquals(java.util.Collections.singletonList(CameraController.SupportLevel.support), levels);

        // Bounds are in active-array pixels: x 1000 to 2000 of 4000, y 1000 to 2000 of 3000.
        Face face = new Face.Builder().setBounds(new Rect(1000, 1000, 2000, 2000)).setScore(90).build();
        rig.deliverResult(rig.sessions().get(0), CameraRig.result(CaptureResult.STATISTICS_FACES, new Face[]{face}));

        int width = rig.view.getWidth();
        int height = rig.view.getHeight();
        assertEquals(1, rects.size());
        // The second rectangle is the whole view, the frame the face is mapped into.
        assertEquals(new Rect(0, 0, width, height), rects.get(0)[1]);
        // The face spans the middle of the sensor's short side, which runs across the portrait
        // view, and a quarter to a half of its long side, which runs down it: (0.2775, 0.25) to
        // (0.7225, 0.5) of the view.
        assertEquals(new Rect(Math.round(0.2775f * width), Math.round(0.25f * height),
                Math.round(0.7225f * width), Math.round(0.5f * height)), rects.get(0)[0]);
    }

    @Test
    public void videoRecordingStartsWithTheBitRateAndEnds() throws Exception {
        CameraRig rig = new CameraRig("back:0");
        rig.openAndStartPreview(0);
        final List<String> events = new ArrayList<>();
        rig.view.addCameraListener(new CameraListener() {
            @Override
            public void onVideoRecordingStart(long realtimeNs) {
                events.add("start");
            }

            @Override
            public void onVideoBitrateChanged(int bitRate) {
                events.add("bitrate " + bitRate);
            }

            @Override
            public void onVideoRecordingEnd() {
                events.add("end");
            }
        });
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.mp4");

        // The bit rate is set before start; the listener should report it right after the start
        // event.
        rig.view.setVideoBitRate(4_000_000);
        rig.view.startVideoRecording(file, new CameraSize(720, 1280));
        rig.settle();
        assertTrue(rig.engine().isTakingVideo());
        // 4096 zero bytes of audio, with the last argument false.
        rig.view.feedAudioData(new byte[4096], 4096, false);
        rig.view.stopVideoRecording(false);
        // Settling alone is not relied on: the loop waits real time, up to 100 × 50 ms = 5 s, and
        // stops once "end" is recorded.
        for (int i = 0; i < 100 && !events.contains("end"); i++) {
            Thread.sleep(50);
            rig.settle();
        }

        assertEquals(java.util.Arrays.asList("start", "bitrate 4000000", "end"), events);
    }

    @Test
    public void filterAndBeautyAreInstalledInThePreview() {
        CameraRig rig = new CameraRig("back:0");
        FilterGroup group = new FilterGroup();
        ContrastFilter contrast = new ContrastFilter();
        OutputFilter output = new OutputFilter();
        group.addFilter(contrast);
        group.addFilter(output);

        // No camera is opened; filter and beauty are applied to the drawn list alone.
        rig.view.setFilter(group);
        rig.view.setBeauty(0.81f, 0.4f);
        // Beauty is placed in front of the group's filters, giving 3 entries.
        List<Filter> drawn = rig.view.getDrawnFilters();
        assertEquals(3, drawn.size());
        assertTrue(drawn.get(0) instanceof BeautyFilter);
        assertEquals(0.81f, ((BeautyFilter) drawn.get(0)).getParams().getSmoothness(), 0f);
        assertArrayEquals(new Filter[]{contrast, output}, drawn.subList(1, 3).toArray());

        // Zero strengths take the beauty filter out and leave the group's filters in order.
        rig.view.setBeauty(0f, 0f);
        assertArrayEquals(new Filter[]{contrast, output}, rig.view.getDrawnFilters().toArray());
    }

    @Test
    public void wideAndTeleLensesArePickedByFieldOfViewAndFocalLength() {
        // Back lenses at 4, 2 and 8 mm plus one front.
        CameraRig rig = new CameraRig("back:0:4.0", "front:1", "back:2:2.0", "back:3:8.0");
        rig.view.setFacing(new CameraFacing[]{CameraFacing.BACK_WIDE}, 0, true);
        rig.openAndStartPreview(0);
        // Wide picks "2", whose 2 mm focal length gives the widest field of view on the shared
        // sensor.
        assertEquals(java.util.Collections.singletonList("2"), openIds(rig));
        assertTrue(rig.view.hasMultiCamera());

        rig.view.setFacing(new CameraFacing[]{CameraFacing.BACK_TELE}, 0, true);
        rig.settle();
        // Tele picks "3", the 8 mm lens.
        assertEquals(java.util.Collections.singletonList("3"), openIds(rig));
    }

    @Test
    public void wideLensRequestWithoutOneOpensTheMainBackCamera() {
        // Four cameras select the multi-lens layout, but no second back camera exists.
        CameraRig rig = new CameraRig("back:0", "front:1", "front:2", "front:3");
        rig.view.setFacing(new CameraFacing[]{CameraFacing.BACK_WIDE}, 0, true);
        rig.openAndStartPreview(0);
        // The wide request falls back to the main back camera "0".
        assertEquals(java.util.Collections.singletonList("0"), openIds(rig));
    }
}
