package com.solvifen.swiss.core.command;

/**
 * One-off commands the players send to the mic; DEVOCAL_OPEN removes the vocals while a recording
 * plays back.
 */
public enum DeviceCommand {
    DEVOCAL_OPEN
}
