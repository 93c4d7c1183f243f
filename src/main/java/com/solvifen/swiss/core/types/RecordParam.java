package com.solvifen.swiss.core.types;

/**
 * Parameters of a stream start, passed from the relay to its stream tasks.
 */
public class RecordParam {
}
