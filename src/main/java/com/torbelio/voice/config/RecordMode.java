/*
 * Lists the three recording modes; the shown code gives them no data or behaviour.
 */
package com.torbelio.voice.config;

public enum RecordMode {
    VLOG,
    INTERVIEW,
    RECORD
}
