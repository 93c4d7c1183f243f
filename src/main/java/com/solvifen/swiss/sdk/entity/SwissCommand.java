package com.solvifen.swiss.sdk.entity;

/**
 * Commands sent to one mic by index; STOP ends its recording.
 */
public enum SwissCommand {
    STOP
}
