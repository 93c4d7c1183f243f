/*
 * Checks the tone curves the engine writes to the request. Each test opens one back camera; apply
 * sets a profile on the first session and returns that session's live builder. assertPaddedCurve
 * and assertHasPoint inspect only the red channel, and the manufacturer set through ShadowBuild
 * decides whether curves get 64 or 32 points.
 */
package com.torbelio.cameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.TonemapCurve;

import com.torbelio.cameraview.engine.Camera2Engine;
import com.torbelio.cameraview.engine.TonemapProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * Tone curves the engine writes: presets where the platform has them, padded contrast curves
 * otherwise, and the template's mode back when the profile is switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class TonemapTest {

    private static CaptureRequest.Builder apply(CameraRig rig, TonemapProfile profile) {
        Camera2Engine.CameraSession session = rig.sessions().get(0);
        session.setTonemapProfile(profile);
        return session.getRequestBuilder();
    }

    private static void assertPaddedCurve(TonemapCurve curve, int points) {
        assertEquals(points, curve.getPointCount(TonemapCurve.CHANNEL_RED));
        PointF previous = curve.getPoint(TonemapCurve.CHANNEL_RED, 0);
        assertEquals(new PointF(0f, 0f), previous);
        for (int i = 1; i < points; i++) {
            PointF point = curve.getPoint(TonemapCurve.CHANNEL_RED, i);
            // Inputs must rise strictly and outputs never fall: a monotone curve with no duplicate
            // x.
            assertTrue("inputs rise at " + i, point.x > previous.x);
            assertTrue("outputs never fall at " + i, point.y >= previous.y);
            previous = point;
        }
        assertEquals(new PointF(1f, 1f), previous);
    }

    @Test
    public void jtCurvesArePaddedTo64PointsAnd32OnSamsung() {
        CameraRig rig = new CameraRig("back:0");
        rig.openAndStartPreview(0);
        CaptureRequest.Builder builder = apply(rig, TonemapProfile.TONEMAPPROFILE_JTVIDEO);
        assertEquals(CaptureRequest.TONEMAP_MODE_CONTRAST_CURVE, (int) builder.get(CaptureRequest.TONEMAP_MODE));
        TonemapCurve curve = builder.get(CaptureRequest.TONEMAP_CURVE);
        assertPaddedCurve(curve, 64);
        // The given points stay; the widest gap, (0.77, 0.91)-(0.88, 0.96), got its midpoint.
        assertHasPoint(curve, 0.51f, 0.76f);
        assertHasPoint(curve, 0.825f, 0.935f);
    }

    @Test
    public void samsungGetsHalfThePoints() {
        // Set before the rig is built, so the engine already sees the manufacturer when it opens.
        ShadowBuild.setManufacturer("samsung");
        CameraRig rig = new CameraRig("back:0");
        rig.openAndStartPreview(0);
        assertPaddedCurve(apply(rig, TonemapProfile.TONEMAPPROFILE_JTLOG2).get(CaptureRequest.TONEMAP_CURVE), 32);
    }

    @Test
    public void presetsAndOffRestoreTheTemplateMode() {
        CameraRig rig = new CameraRig("back:0");
        rig.openAndStartPreview(0);
        // FAST is written by hand as the template's mode, so the test can see that switching the
        // profile OFF brings it back.
        rig.sessions().get(0).getRequestBuilder().set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_FAST);
        CaptureRequest.Builder builder = apply(rig, TonemapProfile.TONEMAPPROFILE_SRGB);
        assertEquals(CaptureRequest.TONEMAP_MODE_PRESET_CURVE, (int) builder.get(CaptureRequest.TONEMAP_MODE));
        assertEquals(CaptureRequest.TONEMAP_PRESET_CURVE_SRGB, (int) builder.get(CaptureRequest.TONEMAP_PRESET_CURVE));
        builder = apply(rig, TonemapProfile.TONEMAPPROFILE_OFF);
        assertEquals(CaptureRequest.TONEMAP_MODE_FAST, (int) builder.get(CaptureRequest.TONEMAP_MODE));
    }

    private static void assertHasPoint(TonemapCurve curve, float x, float y) {
        for (int i = 0; i < curve.getPointCount(TonemapCurve.CHANNEL_RED); i++) {
            PointF point = curve.getPoint(TonemapCurve.CHANNEL_RED, i);
            // A tolerance of 1e-5 absorbs float rounding in the curve's points.
            if (Math.abs(point.x - x) < 1e-5 && Math.abs(point.y - y) < 1e-5) return;
        }
        throw new AssertionError("no point (" + x + ", " + y + ")");
    }
}
