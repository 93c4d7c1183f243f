package com.solvifen.swiss.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.torbelio.voice.config.AppConfig;

import org.junit.Test;

public class DeviceValueTest {

    /** "key_ans" stores getValue(); it is read back as a value and as the seek bar position. */
    @Test
    public void noiseLevelSurvivesStoreAndReload() {
        for (NoiseLevel level : NoiseLevel.values()) {
            assertSame(level, NoiseLevel.fromValue(level.getValue()));
            assertSame(level, NoiseLevel.fromProgress(level.getValue()));
        }
        assertEquals(0, NoiseLevel.OFF.getValue());
        assertEquals(3, NoiseLevel.HIGHT.getValue());
    }

    /** Switch prefs store getValue(); the code compares it with AppConfig.STATE_OPEN. */
    @Test
    public void switchStateMatchesStoredInts() {
        assertEquals(AppConfig.STATE_OPEN, SwitchState.OPEN.getValue());
        assertEquals(AppConfig.STATE_CLOSE, SwitchState.CLOSE.getValue());
        assertSame(SwitchState.OPEN, SwitchState.fromValue(AppConfig.STATE_OPEN));
        assertSame(SwitchState.CLOSE, SwitchState.fromValue(AppConfig.STATE_CLOSE));
    }

    /** A negative transfer position is an error code that must map back to its own outcome. */
    @Test
    public void segmentFromCodeMapsEveryOutcome() {
        for (Segment segment : Segment.values()) {
            assertSame(segment, Segment.fromCode(segment.getCode()));
        }
        assertSame(Segment.FAIL, Segment.fromCode(-99));
    }
}
