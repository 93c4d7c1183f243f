/*
 * Holds the scene types and the string keys used to store the scene list, the per-microphone scene
 * selections and the device source, which is either Bluetooth or local.
 */
package com.solvifen.peldetia.audio.util;

/**
 * Scene Constants
 */
public class SceneConstants {
    public enum SceneType {
        CHAT, INSTRUMENT, SING, OUTDOOR, INTERVIEW, ASMR, STUDIO
    }

    /**
     * 存储场景列表
     */
    public static final String SCENE_LIST_KEY = "PELDETIA_SCENE_LIST";

    /**
     * Separate storage keys for the scene chosen for each microphone kind.
     */
    public static final String SCENE_SMIC_KEY = "peldetia_set_scene_selection_smic";
    public static final String SCENE_PRO_KEY = "peldetia_set_scene_selection_pro";
    public static final String SCENE_SILVER_KEY = "peldetia_set_scene_selection_silver";

    /**
     * M-MIC key
     */
    public static final String SCENE_M_MIKE_KEY = "peldetia_set_scene_selection_m_mike";


    /**
     * 蓝牙设备
     */
    public static final String DEVICE_BLUETOOTH = "BLUETOTH_DEVICE";
    /**
     * 本地设备
     */
    public static final String DEVICE_LOCAL = "LOCAL_DEVICE";
}
