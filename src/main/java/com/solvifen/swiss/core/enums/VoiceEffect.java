package com.solvifen.swiss.core.enums;

/**
 * Voice effect of a scene, each family in an open and a closed variant.
 */
public enum VoiceEffect {
    NORMAL_OPEN,
    NORMAL_CLOSE,
    DRY_OPEN,
    DRY_CLOSE,
    SING_ALONG_OPEN,
    SING_ALONG_CLOSE,
    CANTATA_OPEN,
    CANTATA_CLOSE
}
