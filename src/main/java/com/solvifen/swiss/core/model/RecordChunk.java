package com.solvifen.swiss.core.model;

/**
 * Record chunk handed to ResultListener.onRecordReady.
 */
public class RecordChunk {
}
