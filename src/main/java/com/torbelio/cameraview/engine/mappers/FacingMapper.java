/*
 * Translates between the library's control enums and Camera2 integer constants in both directions.
 * White balance and HDR use fixed static tables: the map methods read them forward and the unmap
 * methods scan them backward. Flash and facing are worked out with a switch or a comparison
 * instead. Flash needs a list in each direction, because one flash value may be served by several
 * AE modes and one AE mode may serve several flash values.
 */
package com.torbelio.cameraview.engine.mappers;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.Flash;
import com.torbelio.cameraview.controls.Hdr;
import com.torbelio.cameraview.controls.WhiteBalance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the library's controls to Camera2 constants and back.
 */
public class FacingMapper {

    private static FacingMapper instance;

    /**
     * Created on the first get() call and then reused; the instance holds no state of its own,
     * since both tables are static.
     */
    public static FacingMapper get() {
        if (instance == null) {
            instance = new FacingMapper();
        }
        return instance;
    }

    private static final Map<WhiteBalance, Integer> WB = new HashMap<>();
    private static final Map<Hdr, Integer> HDR = new HashMap<>();

    static {
        // Only these five white balances are mapped, so unmapWhiteBalance returns null for any
        // other AWB mode, and PictureReader skips those.
        WB.put(WhiteBalance.AUTO, CameraCharacteristics.CONTROL_AWB_MODE_AUTO);
        WB.put(WhiteBalance.INCANDESCENT, CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT);
        WB.put(WhiteBalance.FLUORESCENT, CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT);
        WB.put(WhiteBalance.DAYLIGHT, CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT);
        WB.put(WhiteBalance.CLOUDY, CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
        HDR.put(Hdr.OFF, CameraCharacteristics.CONTROL_SCENE_MODE_DISABLED);
        HDR.put(Hdr.ON, CameraCharacteristics.CONTROL_SCENE_MODE_HDR);
    }

    /** FRONT is LENS_FACING_FRONT; every back lens is LENS_FACING_BACK. */
    public int mapFacing(CameraFacing facing) {
        return facing == CameraFacing.FRONT ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK;
    }

    /**
     * (CONTROL_AE_MODE, FLASH_MODE) pairs to try in order; the first whose AE mode the camera has
     * is used.
     */
    @NonNull
    public List<Pair<Integer, Integer>> mapFlash(@NonNull Flash flash) {
        List<Pair<Integer, Integer>> result = new ArrayList<>();
        // Under ON and AUTO, auto exposure fires the flash, so FLASH_MODE stays OFF. Only TORCH
        // sets FLASH_MODE_TORCH, and it tries AE on before AE off.
        switch (flash) {
            case ON:
                result.add(new Pair<>(CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH, CameraCharacteristics.FLASH_MODE_OFF));
                break;
            case AUTO:
                result.add(new Pair<>(CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH, CameraCharacteristics.FLASH_MODE_OFF));
                result.add(new Pair<>(CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE, CameraCharacteristics.FLASH_MODE_OFF));
                break;
            case OFF:
                result.add(new Pair<>(CameraCharacteristics.CONTROL_AE_MODE_ON, CameraCharacteristics.FLASH_MODE_OFF));
                result.add(new Pair<>(CameraCharacteristics.CONTROL_AE_MODE_OFF, CameraCharacteristics.FLASH_MODE_OFF));
                break;
            case TORCH:
                result.add(new Pair<>(CameraCharacteristics.CONTROL_AE_MODE_ON, CameraCharacteristics.FLASH_MODE_TORCH));
                result.add(new Pair<>(CameraCharacteristics.CONTROL_AE_MODE_OFF, CameraCharacteristics.FLASH_MODE_TORCH));
                break;
        }
        return result;
    }

    public int mapWhiteBalance(@NonNull WhiteBalance whiteBalance) {
        // WB.get returns null for a value missing from the table, and unboxing that null to int
        // throws NullPointerException; mapHdr behaves the same way.
        return WB.get(whiteBalance);
    }

    public int mapHdr(@NonNull Hdr hdr) {
        return HDR.get(hdr);
    }

    @Nullable
    public WhiteBalance unmapWhiteBalance(int value) {
        for (Map.Entry<WhiteBalance, Integer> entry : WB.entrySet()) {
            // The Integer is unboxed, so values are compared by number; the constants in the table
            // are distinct, so the first match is the only one.
            if (entry.getValue() == value) return entry.getKey();
        }
        return null;
    }

    @Nullable
    public Hdr unmapHdr(int value) {
        for (Map.Entry<Hdr, Integer> entry : HDR.entrySet()) {
            if (entry.getValue() == value) return entry.getKey();
        }
        return null;
    }

    /** Flash values reachable from the given AE mode. */
    @NonNull
    public List<Flash> unmapFlash(int aeMode) {
        List<Flash> result = new ArrayList<>();
        // AE_MODE_ON alone allows flash off or torch. For example, the AE modes {ON,
        // ON_AUTO_FLASH} yield OFF, TORCH and AUTO. Any other mode, AE_MODE_OFF included, gives an
        // empty list.
        switch (aeMode) {
            case CameraMetadata.CONTROL_AE_MODE_ON:
                result.add(Flash.OFF);
                result.add(Flash.TORCH);
                break;
            case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                result.add(Flash.ON);
                break;
            case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
            case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
                result.add(Flash.AUTO);
                break;
            default:
                break;
        }
        return result;
    }
}
