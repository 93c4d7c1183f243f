/*
 * Builds the option sets of one camera in the constructor: it reads its CameraCharacteristics once
 * and fills the inherited fields. Raw Camera2 constants are turned back into library values
 * through FacingMapper, and any value the mapper returns null for is dropped. A key the camera
 * does not report leaves its field untouched, or adds only the entries that are always present.
 */
package com.torbelio.cameraview.engine.options;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.CameraInfo;
import com.torbelio.cameraview.controls.Flash;
import com.torbelio.cameraview.controls.Hdr;
import com.torbelio.cameraview.controls.WhiteBalance;
import com.torbelio.cameraview.engine.mappers.FacingMapper;
import com.torbelio.cameraview.size.CameraSize;

/**
 * The options of one Camera2 camera, read from its characteristics.
 */
public class PictureReader extends CameraInfo {

    public PictureReader(@NonNull CameraManager manager, @NonNull String cameraId,
                         boolean flipSensorView, int imageFormat) throws CameraAccessException {
        FacingMapper mapper = FacingMapper.get();
        CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);

        int[] awbModes = orEmpty(chars.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES));
        for (int mode : awbModes) {
            WhiteBalance wb = mapper.unmapWhiteBalance(mode);
            if (wb != null) whiteBalances.add(wb);
        }

        // OFF is offered for every camera, flash or not. With a flash, each available AE mode adds
        // whatever unmapFlash returns for it.
        flashModes.add(Flash.OFF);
        Boolean hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (hasFlash != null && hasFlash) {
            for (int aeMode : orEmpty(chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES))) {
                flashModes.addAll(mapper.unmapFlash(aeMode));
            }
        }

        // Hdr.OFF is always offered; ON is added only when the scene modes include HDR.
        hdrModes.add(Hdr.OFF);
        for (int sceneMode : orEmpty(chars.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES))) {
            Hdr hdr = mapper.unmapHdr(sceneMode);
            if (hdr != null) hdrModes.add(hdr);
        }

        Float maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // A maximum of exactly 1 means no digital zoom, so only values above 1 count.
        zoomSupported = maxZoom != null && maxZoom > 1;

        Integer maxAf = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // Ends up true if any of AF, AE or AWB accepts at least one metering region, because the
        // OR assignments below combine all three.
        autoFocusSupported = maxAf != null && maxAf > 0;
        Integer maxAe = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        autoFocusSupported |= maxAe != null && maxAe > 0;
        Integer maxAwb = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
        autoFocusSupported |= maxAwb != null && maxAwb > 0;

        Range<Integer> exposureRange = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational exposureStep = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // A zero step is skipped. For example, a range of [-12, 12] with a step of 1/6 gives -2.0
        // to 2.0 EV.
        if (exposureRange != null && exposureStep != null && exposureStep.floatValue() != 0) {
            // In EV: steps of the range times the EV of one step.
            exposureCorrectionMinValue = exposureRange.getLower() * exposureStep.floatValue();
            exposureCorrectionMaxValue = exposureRange.getUpper() * exposureStep.floatValue();
        }
        // Supported only when both bounds are non-zero.
        exposureCorrectionSupported = exposureCorrectionMinValue != 0 && exposureCorrectionMaxValue != 0;

        for (int mode : orEmpty(chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES))) {
            if (mode == CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                videoStabilizationSupported = true;
            }
        }

        Range<Integer>[] fpsRanges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (fpsRanges != null) {
            for (Range<Integer> range : fpsRanges) {
                // Keeps the highest upper bound among the AE target ranges; for example, [15, 30]
                // and [30, 60] give 60.
                maxFrameRate = Math.max(maxFrameRate, range.getUpper());
            }
        }

        StreamConfigurationMap streamMap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (streamMap != null) {
            Size[] sizes = streamMap.getOutputSizes(SurfaceTexture.class);
            if (sizes != null) {
                for (Size size : sizes) {
                    // With flipSensorView, width and height are swapped, so a 1920x1080 output is
                    // stored as 1080x1920. A size is skipped when contains already finds an equal
                    // CameraSize.
                    CameraSize add = flipSensorView ? new CameraSize(size.getHeight(), size.getWidth())
                            : new CameraSize(size.getWidth(), size.getHeight());
                    if (!videoSizes.contains(add)) videoSizes.add(add);
                }
            }
        }
    }

    /**
     * Lets the loops treat a key the camera does not report as an empty list of modes.
     */
    private static int[] orEmpty(int[] values) {
        return values == null ? new int[0] : values;
    }
}
