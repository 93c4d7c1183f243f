package com.solvifen.swiss.setting;

/**
 * Stream options handed through DeviceImpl to the relay and its stream tasks.
 */
public class StreamOption {
}
