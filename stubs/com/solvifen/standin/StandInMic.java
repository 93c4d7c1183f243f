// Stand-in for a wireless Bluetooth mic (a device that cannot be had): it sits at the far end of
// the Bluetooth socket that Robolectric's ShadowBluetoothSocket gives the app, and speaks the
// frame format the SDK reads (DefaultFrameFilter): it reports firmware version, serial number,
// name and battery, sends key presses, a headset in its jack, its mute switch and music playing,
// acknowledges commands and firmware chunks (from firmware 0.4.32 on it also gives its verdict on
// a whole update), and streams a 1 kHz tone as audio frames while the app has a stream started.
// register() makes it a bonded, connected device; outside Robolectric it does nothing (a real mic
// is used there).
package com.solvifen.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.solvifen.swiss.core.util.VersionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class StandInMic {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Event numbers of the frames the mic sends (byte 5 of an event frame).
     */
    public static final int EVENT_NAME = 1;
    public static final int EVENT_FIRMWARE = 2;
    public static final int EVENT_SERIAL = 3;
    public static final int EVENT_BATTERY = 4;
    public static final int EVENT_KEY = 5;
    public static final int EVENT_ACK = 6;
    public static final int EVENT_OTA = 7;
    public static final int EVENT_PARAM = 8;
    public static final int EVENT_OTA_RESULT = 9;
    public static final int KEY_RECORD = 1;
    /**
     * Keys of the states the mic reports: its active inputs (bit 0 the capsule, bit 1 a headset),
     * its capsule muted, music playing.
     */
    public static final int PARAM_ACTIVE_MODE = 99;
    public static final int PARAM_MUTE = 26;
    public static final int PARAM_MUSIC = 133;
    /**
     * The verdict on an update whose checksum does not match.
     */
    public static final int OTA_FAIL = -1;
    public static final int SAMPLE_RATE = 48000;
    public static final int TONE_HZ = 1000;

    private static StandInMic current;

    private final Context context;
    private final BluetoothDevice device;
    private final BluetoothSocket socket;
    private final String name;
    private final String firmware;
    private final String serial;
    private volatile int battery;
    private final ToPhone toPhone = new ToPhone();
    private final FromPhone fromPhone = new FromPhone();
    private final List<int[]> commands = new ArrayList<>();
    private volatile boolean streaming;
    private volatile boolean running = true;
    private long toneFrame;
    private int deviceTime;
    /**
     * The host clock's reading (ms) at which the mic's clock read 0: the mic's clock runs on
     * between streams as a real one does, at the host's pace (Robolectric moves that clock).
     */
    private long clockZero = SystemClock.elapsedRealtime();
    // firmware transfer
    private boolean otaActive;
    private long otaTotal;
    private long otaReceived;
    private int otaSum;
    private final List<byte[]> otaPending = new ArrayList<>();
    private volatile int otaChecksumResult = -1;
    private volatile boolean garbleFirmware;

    private StandInMic(Context context, BluetoothDevice device, BluetoothSocket socket, String name, String firmware,
                       String serial, int battery) {
        this.context = context.getApplicationContext();
        this.device = device;
        this.socket = socket;
        this.name = name;
        this.firmware = firmware;
        this.serial = serial;
        this.battery = battery;
    }

    public static StandInMic register(Context context) {
        return register(context, "SmartMike+", "0.4.30", "SMK0A1B2C3D4", 80);
    }

    /**
     * Makes a mic with these reports a bonded, connected device of the phone and starts it.
     * Returns null when not running under Robolectric.
     */
    public static synchronized StandInMic register(Context context, String name, String firmware, String serial,
                                                   int battery) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return null;
            }
            Object shadowApp = shadow(context.getApplicationContext());
            shadowApp.getClass().getMethod("grantPermissions", String[].class).invoke(shadowApp,
                    (Object) new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"});
            Object shadowAdapter = shadow(adapter);
            shadowAdapter.getClass().getMethod("setEnabled", boolean.class).invoke(shadowAdapter, true);
            BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
            Object shadowDevice = shadow(device);
            shadowDevice.getClass().getMethod("setName", String.class).invoke(shadowDevice, name);
            shadowDevice.getClass().getMethod("setBondState", int.class).invoke(shadowDevice, BluetoothDevice.BOND_BONDED);
            shadowDevice.getClass().getMethod("setUuids", ParcelUuid[].class).invoke(shadowDevice,
                    (Object) new ParcelUuid[]{new ParcelUuid(SPP_UUID)});
            shadowDevice.getClass().getMethod("setConnected", boolean.class).invoke(shadowDevice, true);
            Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
            bonded.add(device);
            shadowAdapter.getClass().getMethod("setBondedDevices", Set.class).invoke(shadowAdapter, bonded);

            // The one socket Robolectric hands out for RFCOMM: its streams become this mic's.
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            StandInMic mic = new StandInMic(context, device, socket, name, firmware, serial, battery);
            Object shadowSocket = shadow(socket);
            setField(shadowSocket, "inputStream", mic.toPhone);
            setField(shadowSocket, "outputStream", mic.fromPhone);
            if (current != null) {
                current.running = false;
            }
            current = mic;
            mic.start();
            Intent intent = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            context.sendBroadcast(intent);
            return mic;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in mic: " + e, e);
        }
    }

    public static synchronized StandInMic get() {
        return current;
    }

    static Object shadow(Object instance) throws Exception {
        Class<?> shadowClass = Class.forName("org.robolectric.shadow.api.Shadow");
        return shadowClass.getMethod("extract", Object.class).invoke(null, instance);
    }

    private static void setField(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    // ---- what a test or the app's start can make the mic do ----

    public void pressRecordKey() {
        sendEvent(EVENT_KEY, KEY_RECORD, "");
    }

    public void sendKey(int key) {
        sendEvent(EVENT_KEY, key, "");
    }

    public void setBattery(int percent) {
        battery = percent;
        sendEvent(EVENT_BATTERY, percent, "");
    }

    public void plugHeadset(boolean plugged) {
        sendEvent(EVENT_PARAM, (PARAM_ACTIVE_MODE << 16) | (plugged ? 3 : 1), "");
    }

    public void setMuted(boolean muted) {
        sendEvent(EVENT_PARAM, (PARAM_MUTE << 16) | (muted ? 1 : 0), "");
    }

    public void setMusicPlaying(boolean playing) {
        sendEvent(EVENT_PARAM, (PARAM_MUSIC << 16) | (playing ? 1 : 0), "");
    }

    /**
     * The radio garbles one byte of the next firmware chunk on its way to the mic.
     */
    public void garbleFirmware() {
        garbleFirmware = true;
    }

    /**
     * The mic goes away: its link drops and the phone is told so.
     */
    public void drop() {
        running = false;
        streaming = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        context.sendBroadcast(intent);
    }

    /**
     * Commands received so far, each as {key, value}.
     */
    public synchronized List<int[]> getCommands() {
        return new ArrayList<>(commands);
    }

    /**
     * Waits up to timeoutMs for a command with this key and returns its value, or null.
     */
    public Integer awaitCommand(int key, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            synchronized (this) {
                for (int[] command : commands) {
                    if (command[0] == key) {
                        return command[1];
                    }
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public synchronized long getFirmwareBytes() {
        return otaReceived;
    }

    /**
     * 1 when the final firmware checksum matched the bytes received, 0 when not, -1 before it.
     */
    public int getFirmwareChecksumResult() {
        return otaChecksumResult;
    }

    // ---- the mic ----

    private void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "stand-in-mic");
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        boolean announced = false;
        long nextAudio = System.nanoTime();
        while (running) {
            if (!socket.isConnected()) {
                sleep(10);
                continue;
            }
            if (!announced) {
                announced = true;
                sendEvent(EVENT_FIRMWARE, 0, firmware);
                sendEvent(EVENT_SERIAL, 0, serial);
                sendEvent(EVENT_NAME, 0, name);
                sendEvent(EVENT_BATTERY, battery, "");
            }
            byte[] message = fromPhone.poll(5);
            if (message != null) {
                onMessage(message);
            }
            if (!streaming) {
                nextAudio = System.nanoTime();
            } else if (System.nanoTime() >= nextAudio) {
                sendTone();
                // Paced as a real mic: 10 ms of sound every 10 ms, whatever the loop's own delays.
                nextAudio += 10_000_000L;
            }
        }
    }

    /**
     * One write of the phone: command frames, or raw firmware bytes during a transfer.
     */
    private synchronized void onMessage(byte[] message) {
        if (otaActive && otaReceived < otaTotal) {
            takeFirmware(message);
            return;
        }
        boolean framed = message.length >= 2 && (message[0] & 0xFF) == 0xFF && message[1] == 0x5A;
        if (!framed) {
            // Firmware bytes that overtook their length frame wait for it.
            otaPending.add(message);
            return;
        }
        int i = 0;
        while (i + 2 < message.length) {
            int kind = message[i + 2] & 0xFF;
            if (kind == 0xF0 && i + 8 <= message.length) {
                onOtaHeader((int) value(message, i + 4, 4));
                i += 8;
            } else if (kind == 0xF1) {
                i += 20;
            } else if (kind == 0xF2) {
                i += 9;
            } else if (i + 6 <= message.length) {
                // Command: the key and value fields are each a high and a low byte.
                int key = ((message[i + 2] & 0xFF) << 8) | (message[i + 3] & 0xFF);
                int val = ((message[i + 4] & 0xFF) << 8) | (message[i + 5] & 0xFF);
                i += 6;
                if (key == 22) {
                    // A time sync carries its timestamp frame next.
                    if (i + 6 <= message.length) {
                        deviceTime = (int) value(message, i + 2, 4);
                        clockZero = SystemClock.elapsedRealtime() - deviceTime;
                        i += 6;
                    }
                }
                onCommand(key, val);
            } else {
                break;
            }
        }
    }

    private void onCommand(int key, int value) {
        commands.add(new int[]{key, value});
        if (key == 3) {
            // A stream's first frame reads the clock; each next one is 10 ms later.
            deviceTime = (int) (SystemClock.elapsedRealtime() - clockZero) - 10;
            streaming = true;
        } else if (key == 4) {
            streaming = false;
        }
        sendEvent(EVENT_ACK, (key << 16) | (value & 0xFFFF), "");
    }

    private void onOtaHeader(int value) {
        if (!otaActive) {
            otaActive = true;
            otaTotal = value;
            otaReceived = 0;
            otaSum = 0;
            List<byte[]> pending = new ArrayList<>(otaPending);
            otaPending.clear();
            for (byte[] chunk : pending) {
                takeFirmware(chunk);
            }
        } else {
            // The closing frame carries the checksum of everything sent.
            otaChecksumResult = value == otaSum ? 1 : 0;
            otaActive = false;
            if (reportsUpdateResult()) {
                sendEvent(EVENT_OTA_RESULT, otaChecksumResult == 1 ? 0 : OTA_FAIL, "");
            }
        }
    }

    /**
     * Firmware 0.4.32 and later tells the phone whether it took an update.
     */
    private boolean reportsUpdateResult() {
        return VersionUtils.compare(firmware, "0.4.32") >= 0;
    }

    private void takeFirmware(byte[] chunk) {
        if (garbleFirmware) {
            garbleFirmware = false;
            chunk[0] ^= 1;
        }
        for (byte b : chunk) {
            otaSum += b & 0xFF;
        }
        otaReceived += chunk.length;
        sendEvent(EVENT_OTA, (int) otaReceived, "");
    }

    private void sendTone() {
        int frames = SAMPLE_RATE / 100;
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            short sample = (short) (12000 * Math.sin(2 * Math.PI * TONE_HZ * (toneFrame + i) / SAMPLE_RATE));
            for (int c = 0; c < 2; c++) {
                pcm[4 * i + 2 * c] = (byte) sample;
                pcm[4 * i + 2 * c + 1] = (byte) (sample >> 8);
            }
        }
        toneFrame += frames;
        deviceTime += 10;
        send(frame(1, 0, deviceTime, 3, pcm));
    }

    private void sendEvent(int event, int value, String text) {
        send(frame(2, event, value, 0, text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * FF 5A, length, type, event, value (4 bytes), bitrate, 53 53, payload.
     */
    static byte[] frame(int type, int event, int value, int bitrate, byte[] payload) {
        int length = 13 + payload.length;
        byte[] f = new byte[length];
        f[0] = (byte) 0xFF;
        f[1] = 0x5A;
        f[2] = (byte) (length >> 8);
        f[3] = (byte) length;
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

    private void send(byte[] data) {
        if (running) {
            toPhone.push(data);
        }
    }

    private static long value(byte[] data, int from, int count) {
        long v = 0;
        for (int i = 0; i < count; i++) {
            v = (v << 8) | (data[from + i] & 0xFF);
        }
        return v;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * What the phone reads from the socket.
     */
    private static final class ToPhone extends InputStream {
        private final LinkedList<byte[]> chunks = new LinkedList<>();
        private int offset;
        private int available;
        private boolean closed;

        synchronized void push(byte[] data) {
            chunks.add(data);
            available += data.length;
            notifyAll();
        }

        @Override
        public synchronized int available() {
            return available;
        }

        @Override
        public synchronized int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (available == 0) {
                if (closed) {
                    return -1;
                }
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            int n = 0;
            while (n < len && !chunks.isEmpty()) {
                byte[] head = chunks.getFirst();
                int take = Math.min(len - n, head.length - offset);
                System.arraycopy(head, offset, b, off + n, take);
                n += take;
                offset += take;
                if (offset == head.length) {
                    chunks.removeFirst();
                    offset = 0;
                }
            }
            available -= n;
            return n;
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    /**
     * What the phone writes to the socket, one message per write.
     */
    private static final class FromPhone extends OutputStream {
        private final LinkedBlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();

        @Override
        public void write(int b) {
            messages.offer(new byte[]{(byte) b});
        }

        @Override
        public void write(byte[] b, int off, int len) {
            messages.offer(Arrays.copyOfRange(b, off, off + len));
        }

        byte[] poll(long ms) {
            try {
                return messages.poll(ms, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }
}
