package com.solvifen.swiss.core.model;

/**
 * Record mode sent with the effect parameter; NORMAL_OPEN restores the last voice effect (for
 * example after de-vocal playback).
 */
public enum RecordState {
    NORMAL_OPEN
}
