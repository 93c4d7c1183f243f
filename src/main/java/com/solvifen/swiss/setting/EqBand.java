package com.solvifen.swiss.setting;

/**
 * Equalizer band: the master gain and bands 1 to 5. DeviceImpl maps each to its command id
 * (2000..2005, raw 1000..1005).
 */
public enum EqBand {
    BAND_MASTER_G,
    BAND1_G,
    BAND2_G,
    BAND3_G,
    BAND4_G,
    BAND5_G
}
