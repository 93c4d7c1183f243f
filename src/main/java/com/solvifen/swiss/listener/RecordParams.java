package com.solvifen.swiss.listener;

/**
 * Record and device-sync callbacks, each with the channel or result they concern. All methods
 * default to doing nothing, so implementers override only the ones they need.
 */
public interface RecordParams {
    default void onRecordStart(int result) {
    }

    default void onRecordEnd(int result) {
    }

    default void onSyncFinished(int channel) {
    }

    default void onSyncFailed(int channel) {
    }

    default void onDeviceStart(int channel) {
    }

    default void onDeviceStop(int channel) {
    }
}
