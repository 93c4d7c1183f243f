/*
 * Tests the engine's static size, crop and rotation rules directly, with no camera opened.
 * chooseSize and choosePreviewSize pick from the same four stream sizes the rig advertises.
 * ViewportCalculator.computeCrop centres a crop of a given ratio, and Angles turns sensor, device
 * and display rotations into offsets between references.
 */
package com.torbelio.cameraview.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.engine.offset.Angles;
import com.torbelio.cameraview.engine.offset.Axis;
import com.torbelio.cameraview.engine.offset.Reference;
import com.torbelio.cameraview.internal.ViewportCalculator;
import com.torbelio.cameraview.size.AspectRatio;
import com.torbelio.cameraview.size.CameraSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The size, crop and rotation rules the engine's preview and recordings rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    private static final List<CameraSize> SIZES = Arrays.asList(new CameraSize(3840, 2160),
            new CameraSize(1920, 1080), new CameraSize(1280, 720), new CameraSize(1440, 1080));

    @Test
    public void captureSizeMatchesTheRequestInEitherOrientationElseCoversItWithItsRatio() {
        // A portrait request finds the landscape sensor size.
        assertEquals(new CameraSize(1920, 1080), CameraEngine.chooseSize(SIZES, new CameraSize(1080, 1920)));
        // No exact size: the smallest of the same ratio that covers it.
        assertEquals(new CameraSize(1920, 1080), CameraEngine.chooseSize(SIZES, new CameraSize(900, 1600)));
        // Larger than all of its ratio: the closest of that ratio.
        assertEquals(new CameraSize(1440, 1080), CameraEngine.chooseSize(SIZES, new CameraSize(2160, 2880)));
        // No size of that ratio, or no request: the largest.
        assertEquals(new CameraSize(3840, 2160), CameraEngine.chooseSize(SIZES, new CameraSize(1080, 1080)));
        assertEquals(new CameraSize(3840, 2160), CameraEngine.chooseSize(SIZES, null));
    }

    @Test
    public void previewStreamIsTheSmallestOfTheCaptureRatioCoveringTheView() {
        CameraSize capture = new CameraSize(3840, 2160);
        // Rotated to 1200x720, the view is covered by 1280x720, the smallest 16:9 stream.
        assertEquals(new CameraSize(1280, 720), CameraEngine.choosePreviewSize(SIZES, capture, new CameraSize(720, 1200)));
        // Rotated to 1900x1080, 1280x720 is too small, so 1920x1080 is chosen.
        assertEquals(new CameraSize(1920, 1080), CameraEngine.choosePreviewSize(SIZES, capture, new CameraSize(1080, 1900)));
        // A view larger than every stream gets the largest of the ratio.
        assertEquals(new CameraSize(3840, 2160), CameraEngine.choosePreviewSize(SIZES, capture, new CameraSize(1080, 2000)));
        // A 4:3 capture limits the preview to 1440x1080, the one 4:3 stream.
        assertEquals(new CameraSize(1440, 1080),
                CameraEngine.choosePreviewSize(SIZES, new CameraSize(1440, 1080), new CameraSize(480, 640)));
    }

    @Test
    public void cropKeepsTheLargestCentredRectangleOfTheRatio() {
        // Side 1080; x offset (1920 − 1080) / 2 = 420.
        assertEquals(new Rect(420, 0, 1500, 1080), ViewportCalculator.computeCrop(new CameraSize(1920, 1080), AspectRatio.of(1, 1)));
        // Height 1080 × 10 / 9 = 1200; y offset (1440 − 1200) / 2 = 120.
        assertEquals(new Rect(0, 120, 1080, 1320), ViewportCalculator.computeCrop(new CameraSize(1080, 1440), AspectRatio.of(9, 10)));
        assertEquals(new Rect(0, 0, 1080, 1920), ViewportCalculator.computeCrop(new CameraSize(1080, 1920), AspectRatio.of(9, 16)));
    }

    @Test
    public void outputRotationFollowsSensorFacingAndDevice() {
        Angles back = new Angles();
        back.setSensorOffset(CameraFacing.BACK_NORMAL, 90);
        assertEquals(90, back.offset(Reference.SENSOR, Reference.OUTPUT, Axis.RELATIVE_TO_SENSOR));
        // A 90° offset swaps the axes between sensor and view.
        assertTrue(back.flip(Reference.SENSOR, Reference.VIEW));
        back.setDeviceOrientation(90);
        // For the back camera the device rotation adds: 90 + 90 = 180; at 180 the axes no longer
        // swap.
        assertEquals(180, back.offset(Reference.SENSOR, Reference.OUTPUT, Axis.RELATIVE_TO_SENSOR));
        assertFalse(back.flip(Reference.SENSOR, Reference.OUTPUT));

        Angles front = new Angles();
        front.setSensorOffset(CameraFacing.FRONT, 270);
        assertEquals(270, front.offset(Reference.SENSOR, Reference.OUTPUT, Axis.RELATIVE_TO_SENSOR));
        front.setDeviceOrientation(90);
        // For the front camera it subtracts: 270 − 90 = 180.
        assertEquals(180, front.offset(Reference.SENSOR, Reference.OUTPUT, Axis.RELATIVE_TO_SENSOR));

        // The preview is turned against the display rotation; the first camera set wins.
        back.setDisplayOffset(90);
        // 360 − 90 = 270.
        assertEquals(270, back.offset(Reference.BASE, Reference.VIEW, Axis.ABSOLUTE));
        back.setSensorOffset(CameraFacing.FRONT, 270);
        // The front 270 is ignored; the result is still the back camera's 90 + 90 = 180.
        assertEquals(180, back.offset(Reference.SENSOR, Reference.OUTPUT, Axis.RELATIVE_TO_SENSOR));
    }
}
