/*
 * Holds what an opened camera can do: flash, white balance and HDR modes as enum sets, recordable
 * video sizes, feature flags and numeric ranges. The fields are protected and mutable, so code in
 * this package or a subclass can fill them. The public getters only read them. CameraView queries
 * this object for 4K, stabilization, high frame rate and exposure clamping.
 */
package com.torbelio.cameraview;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.controls.Flash;
import com.torbelio.cameraview.controls.Hdr;
import com.torbelio.cameraview.controls.WhiteBalance;
import com.torbelio.cameraview.size.CameraSize;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * What an opened camera supports.
 */
public class CameraInfo {

    /**
     * An EnumSet starts empty, so every supportsX method returns false until the filling code adds
     * modes.
     */
    protected final Set<Flash> flashModes = EnumSet.noneOf(Flash.class);
    protected final Set<WhiteBalance> whiteBalances = EnumSet.noneOf(WhiteBalance.class);
    protected final Set<Hdr> hdrModes = EnumSet.noneOf(Hdr.class);
    protected final List<CameraSize> videoSizes = new ArrayList<>();
    protected boolean zoomSupported;
    protected boolean exposureCorrectionSupported;
    protected boolean videoStabilizationSupported;
    protected boolean autoFocusSupported;
    /**
     * Both stay 0 until filled. CameraView clamps exposure to [min, max], so an unfilled range
     * pins any correction to 0.
     */
    protected float exposureCorrectionMinValue;
    protected float exposureCorrectionMaxValue;
    protected int maxFrameRate;

    public boolean supportsFlash(Flash flash) {
        return flashModes.contains(flash);
    }

    public boolean supportsWhiteBalance(WhiteBalance whiteBalance) {
        return whiteBalances.contains(whiteBalance);
    }

    public boolean supportsHdr(Hdr hdr) {
        return hdrModes.contains(hdr);
    }

    public boolean supportsZoom() {
        return zoomSupported;
    }

    public boolean supportsExposureCorrection() {
        return exposureCorrectionSupported;
    }

    public boolean supportsVideoStabilization() {
        return videoStabilizationSupported;
    }

    public boolean supportsAutoFocus() {
        return autoFocusSupported;
    }

    public float getExposureCorrectionMinValue() {
        return exposureCorrectionMinValue;
    }

    public float getExposureCorrectionMaxValue() {
        return exposureCorrectionMaxValue;
    }

    /** Highest frame rate of the advertised AE target ranges. */
    public int getMaxFrameRate() {
        return maxFrameRate;
    }

    /** Sizes the camera can record (surface outputs). */
    @NonNull
    public List<CameraSize> getVideoSizes() {
        // Returns the live list rather than a copy, so a caller that changes it changes this info
        // for every other reader.
        return videoSizes;
    }

    @NonNull
    @Override
    public String toString() {
        return "CameraInfo{flash=" + flashModes + ", wb=" + whiteBalances + ", hdr=" + hdrModes
                + ", zoom=" + zoomSupported + ", exposure=" + exposureCorrectionSupported
                + ", stabilization=" + videoStabilizationSupported + ", autoFocus=" + autoFocusSupported
                + ", maxFps=" + maxFrameRate + ", videoSizes=" + videoSizes.size() + "}";
    }
}
