/*
 * Feeds hand-built frames through DefaultFrameFilter into an AudioPipeline and checks what comes
 * out. Audio frames come back as bytes. Event frames return null and instead fill the DeviceInfo
 * or post messages. The instance initializer's main-looper handler records those messages as
 * "what/arg1/arg2/obj" strings. Firmware acknowledgements go to the task set on the pipeline, and
 * posted messages show up only after the test idles the main looper.
 */
package com.solvifen.swiss.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.sdk.audio.AudioPipeline;
import com.solvifen.swiss.sdk.connection.filter.DefaultFrameFilter;
import com.solvifen.swiss.sdk.statistics.DeviceStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameFilterTest {
    private final DeviceInfo info = new DeviceInfo();
    private final List<String> events = new ArrayList<>();
    private final AudioPipeline pipeline = new AudioPipeline();
    private final DefaultFrameFilter filter = new DefaultFrameFilter();

    {
        Handler handler = new Handler(Looper.getMainLooper(), (Message msg) -> {
            events.add(msg.what + "/" + msg.arg1 + "/" + msg.arg2 + "/" + msg.obj);
            return true;
        });
        // The same handler fills both handler slots, so every message the pipeline posts lands in
        // events.
        pipeline.init(info, new DeviceStatistics(), handler, handler, 1);
    }

    /**
     * Frame layout: two lead bytes, the total length big-endian in bytes 2-3, then type, event, a
     * big-endian 32-bit value in bytes 6-9, the bitrate, two fixed 0x53 bytes, and the payload
     * from byte 13.
     */
    private static byte[] frame(int type, int event, int value, int bitrate, byte[] payload) {
        byte[] f = new byte[13 + payload.length];
        f[0] = (byte) 0xFF;
        f[1] = 0x5A;
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[4] = (byte) type;
        f[5] = (byte) event;
        f[6] = (byte) (value >> 24);
        f[7] = (byte) (value >> 16);
        f[8] = (byte) (value >> 8);
        f[9] = (byte) value;
        f[10] = (byte) bitrate;
        f[11] = 0x53;
        f[12] = 0x53;
        System.arraycopy(payload, 0, f, 13, payload.length);
        return f;
    }

    @Test
    public void audioFrameGivesItsSamplesBehindAnEightByteHead() {
        byte[] out = filter.filter(frame(1, 0, 0x01020304, 200, new byte[]{10, 20, 30, 40}), pipeline);
        // The output is the four value bytes, three zeros, the bitrate byte and then the payload,
        // so the 13-byte frame head becomes an 8-byte one.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 0, 0, 0, (byte) 200, 10, 20, 30, 40}, out);
        // The bitrate byte is masked because 200 reads back as -56 in a signed byte.
        assertEquals(200, out[7] & 0xFF);
    }

    @Test
    public void eventFramesFillTheDeviceInfoAndReachTheHandler() {
        assertNull(filter.filter(frame(2, AudioPipeline.EVENT_FIRMWARE, 0, 0, "0.4.30".getBytes(StandardCharsets.UTF_8)), pipeline));
        assertNull(filter.filter(frame(2, AudioPipeline.EVENT_NAME, 0, 0, "SmartMike+".getBytes(StandardCharsets.UTF_8)), pipeline));
        // The battery value travels in the value field, with an empty payload.
        assertNull(filter.filter(frame(2, AudioPipeline.EVENT_BATTERY, 15, 0, new byte[0]), pipeline));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SmartMike+", info.getName());
        assertEquals("0.4.30", info.getVersion());
        // Messages keep frame order: the battery value 15 lands in arg2, while the version and
        // name land in obj.
        assertEquals("[2/1/0/0.4.30, 1/1/0/SmartMike+, 4/1/15/]", events.toString());
    }

    @Test
    public void firmwareAcksGoToTheRunningTransferOnly() {
        List<Long> progress = new ArrayList<>();
        pipeline.setTask(progress::add);
        filter.filter(frame(2, AudioPipeline.EVENT_OTA, 128, 0, new byte[0]), pipeline);
        // A negative acknowledgement is passed to the task unchanged.
        filter.filter(frame(2, AudioPipeline.EVENT_OTA, -2, 0, new byte[0]), pipeline);
        pipeline.setTask(null);
        // With no task set, the 256 acknowledgement is dropped and is not posted to the handler
        // either.
        filter.filter(frame(2, AudioPipeline.EVENT_OTA, 256, 0, new byte[0]), pipeline);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[128, -2]", progress.toString());
        assertEquals(0, events.size());
    }

    @Test
    public void shortOrUnknownFramesAreDropped() {
        // Twelve bytes is one short of the 13-byte head, type 9 is not handled, and a null input
        // gives null rather than an exception.
        assertNull(filter.filter(new byte[12], pipeline));
        assertNull(filter.filter(frame(9, 0, 0, 0, new byte[4]), pipeline));
        assertNull(filter.filter(null, pipeline));
    }
}
