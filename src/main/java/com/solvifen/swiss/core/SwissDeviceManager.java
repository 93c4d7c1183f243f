/*
 * A singleton that connects the app to up to two mics, in slots 0 and 1, through the SDK's
 * BluetoothDeviceManager. ensureStarted binds it to SDKHelper's controller the first time it is
 * needed; most public calls go through ensureStarted and do nothing before the SDK is initialised.
 * When a link comes up, a background reader pulls report packets from it and pauses while an audio
 * stream owns the link. Events from the controller reach onDeviceEvent on the main thread and go
 * out to the control, battery, jack, music and sync listeners. Settings go out as key/value params
 * through the relay or as DeviceImpl calls, and stream start and stop change per-slot flags under
 * fair locks.
 */
package com.solvifen.swiss.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.solvifen.AppConstants;
import com.solvifen.swiss.control.SwitchController;
import com.solvifen.swiss.core.command.DeviceCommand;
import com.solvifen.swiss.core.enums.VoiceEffect;
import com.solvifen.swiss.core.listener.BatteryCallback;
import com.solvifen.swiss.core.model.ActiveMode;
import com.solvifen.swiss.core.model.ButtonEvent;
import com.solvifen.swiss.core.model.LightEffect;
import com.solvifen.swiss.core.model.LightStyle;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.core.model.RecordState;
import com.solvifen.swiss.core.model.SampleRate;
import com.solvifen.swiss.core.model.SwitchState;
import com.solvifen.swiss.core.types.EffectType;
import com.solvifen.swiss.device.DeviceConnection;
import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.listener.ControlListener;
import com.solvifen.swiss.listener.FlagIntListener;
import com.solvifen.swiss.listener.FlagListener;
import com.solvifen.swiss.listener.ProgressListener;
import com.solvifen.swiss.listener.RecordParams;
import com.solvifen.swiss.listener.StatusListener;
import com.solvifen.swiss.listener.SwissErrorListener;
import com.solvifen.swiss.sdk.SDKHelper;
import com.solvifen.swiss.sdk.audio.AudioPipeline;
import com.solvifen.swiss.sdk.connection.BluetoothDeviceManager;
import com.solvifen.swiss.sdk.connection.ConnectCallback;
import com.solvifen.swiss.sdk.connection.command.DefaultCommandEncoder;
import com.solvifen.swiss.sdk.entity.SwissCommand;
import com.solvifen.swiss.sdk.packet.PacketFactory;
import com.solvifen.swiss.sdk.relay.BaseRelay;
import com.solvifen.swiss.sdk.relay.CallbackRelay;
import com.solvifen.swiss.sdk.relay.DeviceSupport;
import com.solvifen.swiss.sdk.task.TaskExecutor;
import com.solvifen.swiss.sdk.type.BitrateMode;
import com.solvifen.swiss.sound.DeviceImpl;
import com.solvifen.util.PrefsUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The app's way to its mics (two slots). It starts the SDK's Bluetooth device manager once the SDK
 * is initialised, reads each connected mic's reports while it is not streaming audio, turns the
 * reports into the app's callbacks on the main thread and the app's settings into commands.
 */
public class SwissDeviceManager implements SwitchController, ConnectCallback {
    /**
     * Param keys passed to param and paramAll; EVENT_PARAM reports carry the same kind of key.
     */
    public static final int KEY_GAIN = 5;
    public static final int KEY_MONITOR_VOLUME = 11;
    public static final int KEY_HEAR_AID_VOLUME = 17;
    public static final int KEY_AGC = 32;
    public static final int KEY_LIGHT_EFFECT = 60;
    public static final int KEY_LIGHT_STYLE = 61;
    public static final int KEY_BUTTON_EVENT = 62;
    public static final int KEY_RECORD_STATE = 63;
    public static final int KEY_MIX = 132;
    public static final int KEY_EFFECT = 101;
    public static final int KEY_EFFECT_SWITCH = 100;
    /**
     * Voice effects go out under key 101 as 110 + their position in VoiceEffect.
     */
    public static final int VOICE_EFFECT_BASE = 110;
    /**
     * Key values the mic reports with its key event.
     */
    public static final int KEY_PRESS_RECORD = 1;
    /**
     * onDeviceEvent routes 1 to onStatusChanged and 2 to onLevelChanged; every other value, 3
     * included, goes to onCodeChanged.
     */
    public static final int KEY_PRESS_LEVEL = 2;
    public static final int KEY_PRESS_SWITCH = 3;
    /**
     * The mic reports under this key whether it plays music (1) or not (0).
     */
    public static final int KEY_MUSIC_STATE = 133;

    private static final SwissDeviceManager INSTANCE = new SwissDeviceManager();

    /**
     * Runs on the main looper: what is the event, arg1 the slot, arg2 the value and obj the text;
     * returning true marks the message as handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            onDeviceEvent(msg.what, msg.arg1, msg.arg2, (String) msg.obj);
            return true;
        }
    });
    /**
     * Copy-on-write lists, so the main thread can iterate them while listeners are added from
     * other threads; each loop sees a snapshot.
     */
    private final List<ControlListener> controlListeners = new CopyOnWriteArrayList<>();
    private final List<BatteryCallback> batteryCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Fair, so a start or stop waits for the report reader's current read only: the reader takes
     * the lock again at once after each read and would otherwise keep it for seconds.
     */
    private final ReentrantLock[] readLocks = {new ReentrantLock(true), new ReentrantLock(true)};
    /**
     * Per slot, true while an audio stream owns the link's reads, so the report reader stays out
     * of it.
     */
    private final boolean[] streaming = new boolean[2];
    /**
     * Per slot, true after the stop command was sent but before the delayed hand-back gives the
     * link back to the report reader.
     */
    private final boolean[] stopping = new boolean[2];
    /**
     * Per slot, counts stream starts so that the hand-back from an older stop is ignored once a
     * newer start has happened.
     */
    private final int[] streamRuns = new int[2];
    /**
     * Per slot, true once the mic has reported its name on the current link; a drop without a name
     * is reported as a failed connect.
     */
    private final boolean[] named = new boolean[2];
    private BluetoothDeviceManager controller;
    private CallbackRelay relay;
    private DeviceImpl device;
    private RecordParams recordParams;
    private RecordParams syncListener;
    private SwissErrorListener errorListener;
    private FlagIntListener devocalListener;
    private FlagListener jackListener;
    private StatusListener musicStateListener;
    /**
     * Stored by syncStartTime and returned by getAudioStartTime.
     */
    private long audioStartTime;

    private SwissDeviceManager() {
    }

    public static SwissDeviceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the device manager the first time it is needed after the SDK was initialised.
     */
    private synchronized boolean ensureStarted() {
        // Synchronized, so two threads cannot bind at once. It returns false before the SDK is
        // initialised and returns true at once when already bound to the SDK's current controller.
        SDKHelper helper = SDKHelper.getInstance();
        if (helper == null) {
            return false;
        }
        if (controller == helper.getController()) {
            return true;
        }
        // Binding to a new controller clears all listeners and slot flags, so callers must add
        // their listeners again.
        if (controller != null) {
            // The SDK was started again: the listeners of the earlier one go with it.
            controlListeners.clear();
            batteryCallbacks.clear();
            streaming[0] = streaming[1] = false;
            named[0] = named[1] = false;
        }
        // The shared controller is set before the relay and the DeviceImpl are made.
        BaseRelay.setSharedController(this);
        controller = helper.getController();
        relay = new CallbackRelay();
        device = new DeviceImpl();
        // This manager is the controller's connect callback, and the same main-thread handler is
        // passed twice.
        controller.init(this, handler, handler);
        return true;
    }

    // ---- links ----

    @Override
    public void onConnectResult(final boolean connected, final int index) {
        // Only slots 0 and 1 exist; other indexes are ignored.
        if (index < 0 || index > 1) {
            return;
        }
        if (connected) {
            // A new link starts its report reader right away, on the callback's thread, not on the
            // handler.
            startReader(index);
            return;
        }
        // A drop is handled on the main thread, in order with onDeviceEvent. If the mic never gave
        // its name, the drop is reported to errorListener as a failed connect. Listeners then get
        // an empty name with the flag false.
        handler.post(new Runnable() {
            @Override
            public void run() {
                streaming[index] = false;
                boolean wasNamed = named[index];
                named[index] = false;
                DeviceSupport.getInstance().setDeviceName(null, index);
                if (!wasNamed && errorListener != null) {
                    errorListener.onError(100103, "connect failed: " + index);
                }
                for (ControlListener listener : controlListeners) {
                    listener.onNameFlagValue("", false, index);
                }
            }
        });
    }

    /**
     * Reads the mic's reports while the link is up and no audio stream is reading it.
     */
    private void startReader(final int index) {
        // Runs on the TaskExecutor until the link is no longer ready. Each pass takes the slot's
        // lock and reads one packet only when not streaming; otherwise it sleeps 20 ms and tries
        // again, and an interrupt during that sleep ends the reader. A start or stop waits at most
        // for one getPacket.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                while (controller.isLinkReady(index)) {
                    boolean read = false;
                    readLocks[index].lock();
                    try {
                        if (!streaming[index]) {
                            controller.getPacket(index);
                            read = true;
                        }
                    } finally {
                        readLocks[index].unlock();
                    }
                    if (!read) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Always on the main thread, through the handler.
     */
    private void onDeviceEvent(int event, int index, int value, String text) {
        switch (event) {
            case AudioPipeline.EVENT_NAME:
                // A name marks the slot as named, records the name in DeviceSupport and enables
                // the slot in the controller before listeners get both name callbacks.
                named[index] = true;
                DeviceSupport.getInstance().setDeviceName(text, index);
                controller.setEnabled(true, index);
                for (ControlListener listener : controlListeners) {
                    listener.onNameValue(text, index);
                    listener.onNameFlagValue(text, true, index);
                }
                break;
            case AudioPipeline.EVENT_SERIAL:
                onSerial(text, index);
                break;
            case AudioPipeline.EVENT_PARAM:
                // The key is in the high 16 bits and the value in the low 16: 0x00850001 gives key
                // 133 and value 1, which means music is playing.
                onParam(value >>> 16, value & 0xFFFF, index);
                break;
            case AudioPipeline.EVENT_BATTERY:
                for (BatteryCallback callback : batteryCallbacks) {
                    callback.onBatteryUpdate(value, index);
                }
                break;
            case AudioPipeline.EVENT_KEY:
                for (ControlListener listener : controlListeners) {
                    // Listeners get the key value itself, not a translated state.
                    if (value == KEY_PRESS_RECORD) {
                        listener.onStatusChanged(value);
                    } else if (value == KEY_PRESS_LEVEL) {
                        listener.onLevelChanged(value);
                    } else {
                        listener.onCodeChanged(value);
                    }
                }
                break;
            case AudioPipeline.EVENT_ACK:
                // A time sync the mic took finishes the sync for its channel.
                if ((value >>> 16) == DefaultCommandEncoder.KEY_TIME_SYNC) {
                    RecordParams params = syncListener != null ? syncListener : recordParams;
                    if (params != null) {
                        params.onSyncFinished(index);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the mic's serial for the app's reports and asks the app to check the serial's region.
     * Neither the mic's frames nor the SDK's device lists exempt a serial, so each asks for it.
     */
    private void onSerial(String serial, int index) {
        // Without a context, or with an empty serial, nothing is done. The preference holds one
        // serial, so the last mic to report wins. The broadcast carries the serial, its slot and
        // the auth flag.
        Context context = SDKHelper.getContext();
        if (context == null || TextUtils.isEmpty(serial)) {
            return;
        }
        PrefsUtil.putString(AppConstants.IntentKeys.KEY_SERIAL_NUMBER, serial);
        Intent intent = new Intent(AppConstants.ActionNames.ACTION_DEVICE_SN_GET);
        intent.putExtra(AppConstants.IntentKeys.KEY_DEVICE_SN, serial);
        intent.putExtra(AppConstants.IntentKeys.KEY_CONNECT_POS, index);
        intent.putExtra(AppConstants.IntentKeys.KEY_AUTH_ENABLE, true);
        context.sendBroadcast(intent);
    }

    /**
     * The mic's own reports: a headset in its jack (the headset bit of its active mode), its
     * capsule muted, music playing.
     */
    private void onParam(int key, int value, int index) {
        // Each report goes to at most one listener; without a listener for its key it is dropped.
        // Example: the jack is reported in use when the active-mode value has the headset bit set.
        if (key == BaseRelay.KEY_ACTIVE_MODE && jackListener != null) {
            jackListener.onEnabledChanged((value & ActiveMode.BITMAP_HEADSET_ACTIVE.getValue()) != 0, index);
        } else if (key == BaseRelay.KEY_MUTE && jackListener != null) {
            jackListener.onMuteChanged(value != 0, index);
        } else if (key == KEY_MUSIC_STATE && musicStateListener != null) {
            musicStateListener.onStatusChanged(value != 0);
        }
    }

    /**
     * Only makes sure the device manager is started; it does not link any mic itself.
     */
    public void connect() {
        ensureStarted();
    }

    @Override
    public void disconnect() {
        disconnect(0);
        disconnect(1);
    }

    public void disconnect(int index) {
        if (ensureStarted() && controller.isLinkReady(index)) {
            controller.disconnectLink(index);
        }
    }

    public void release() {
        if (controller == null) {
            return;
        }
        // Does nothing if the manager was never started. Transfers stop before both links are
        // dropped.
        relay.stopTransfer();
        disconnect();
        // Stops the scanner.
        controller.updateTime(0);
    }

    // ---- state ----

    public boolean isConnected() {
        // False before the SDK is initialised, since ensureStarted fails first.
        return ensureStarted() && controller.isAnyConnected();
    }

    public boolean isConnected(int index) {
        return ensureStarted() && controller.isLinkConnected(index);
    }

    /**
     * The next four methods are aliases of isConnected(index).
     */
    public boolean isChannelConnected(int index) {
        return isConnected(index);
    }

    public boolean isDeviceConnected(int index) {
        return isConnected(index);
    }

    public boolean isMicConnected(int index) {
        return isConnected(index);
    }

    public boolean isEnabled(int index) {
        return isConnected(index);
    }

    /**
     * The link is up, whether or not the mic has told its name yet.
     */
    public boolean isDeviceFound(int index) {
        return ensureStarted() && controller.isLinkReady(index);
    }

    /**
     * The info of the mic in the slot; an empty info when the slot holds none.
     */
    public DeviceInfo getDevice(int index) {
        // A slot whose link is not ready gives a new, empty DeviceInfo.
        if (ensureStarted() && controller.isLinkReady(index)) {
            return controller.getInfo(index);
        }
        return new DeviceInfo();
    }

    public DeviceInfo getDeviceInfo(int index) {
        return getDevice(index);
    }

    public DeviceInfo getCurrentDevice() {
        // Slot 0 is chosen unless only slot 1 is connected; with neither connected, slot 0 is
        // used.
        return getDevice(isConnected(0) || !isConnected(1) ? 0 : 1);
    }

    public DeviceInfo getDeviceInfo() {
        return getCurrentDevice();
    }

    public String getDeviceName(int index) {
        // Empty when the slot is not connected; getDeviceKey then returns just "key_firmware_".
        return isConnected(index) ? getDevice(index).getDeviceName() : "";
    }

    public String getFirmwareVersion(int index) {
        return isConnected(index) ? getDevice(index).getFirmwareVersion() : "";
    }

    public String getSn(int index) {
        // The serial comes from the slot's AudioPipeline; with no connection or no pipeline it is
        // empty.
        AudioPipeline pipeline = isConnected(index) ? controller.getDevice(index) : null;
        return pipeline == null ? "" : pipeline.getSerial();
    }

    /**
     * Preference key under which the app keeps the newest firmware known for this mic's model.
     */
    public String getDeviceKey(int index) {
        return "key_firmware_" + getDeviceName(index);
    }

    // ---- listeners ----

    public void addControlListener(ControlListener listener) {
        ensureStarted();
        // ensureStarted runs before the add, so a clear from a pending rebind cannot remove this
        // listener. Null and duplicate listeners are ignored.
        if (listener != null && !controlListeners.contains(listener)) {
            controlListeners.add(listener);
        }
    }

    public void addBatteryCallback(BatteryCallback callback) {
        ensureStarted();
        if (callback != null && !batteryCallbacks.contains(callback)) {
            batteryCallbacks.add(callback);
        }
    }

    public void setRecordParams(RecordParams params) {
        recordParams = params;
    }

    public void setSyncListener(RecordParams params) {
        syncListener = params;
    }

    public void setErrorListener(SwissErrorListener listener) {
        errorListener = listener;
    }

    public void setDevocalListener(FlagIntListener listener) {
        devocalListener = listener;
    }

    public void setJackListener(FlagListener listener) {
        jackListener = listener;
    }

    public void setMusicStateListener(StatusListener listener) {
        musicStateListener = listener;
    }

    // ---- audio streams ----

    public void setBufferListener(BufferListener listener, int index) {
        if (ensureStarted()) {
            relay.setBufferListener(listener, index);
        }
    }

    private static int bitrateValue(BitrateMode mode) {
        // A null mode uses the stream's default bitrate; any other mode sends its ordinal plus
        // one, so the second BitrateMode sends 2.
        return mode == null ? BaseRelay.STREAM_BITRATE : mode.ordinal() + 1;
    }

    public void startRecord(BitrateMode mode, int index) {
        // A second start would put a second reader on the link; the running stream goes on.
        if (!ensureStarted() || !controller.isLinkReady(index) || (streaming[index] && !stopping[index])) {
            return;
        }
        // The flags are set under the slot's lock, so the report reader sees streaming after its
        // current read and stops before the start command goes out. Increasing streamRuns voids
        // the hand-back of any earlier stop.
        readLocks[index].lock();
        streaming[index] = true;
        stopping[index] = false;
        streamRuns[index]++;
        readLocks[index].unlock();
        relay.sendCommand(BaseRelay.KEY_STREAM_START, Integer.valueOf(bitrateValue(mode)), index);
    }

    public void stopRecord(BitrateMode mode, final int index) {
        // A slot that is not streaming gets no stop command.
        if (!ensureStarted() || !streaming[index]) {
            return;
        }
        // The stop command goes out before the flags change; the run number is taken under the
        // lock.
        relay.sendCommand(BaseRelay.KEY_STREAM_STOP, Integer.valueOf(bitrateValue(mode)), index);
        readLocks[index].lock();
        stopping[index] = true;
        final int run = streamRuns[index];
        readLocks[index].unlock();
        // The stream's reader ends within one read; the report reader takes over after it.
        TaskExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                readLocks[index].lock();
                // Example: a stop during run 3 followed by a restart within 300 ms (run 4) leaves
                // streaming true when this task runs, because 4 is not 3.
                if (streamRuns[index] == run) {
                    streaming[index] = false;
                    stopping[index] = false;
                }
                readLocks[index].unlock();
            }
        }, 300);
    }

    public void stopAllRecord(BitrateMode mode) {
        stopRecord(mode, 0);
        stopRecord(mode, 1);
    }

    public void setBitrate(BitrateMode mode, int index) {
        startRecord(mode, index);
    }

    public void startBitrate(BitrateMode mode, int index) {
        startRecord(mode, index);
    }

    public void stopBitrate(BitrateMode mode, int index) {
        stopRecord(mode, index);
    }

    public boolean isStreaming(int index) {
        // Read without the lock, so the value may be one change behind.
        return streaming[index];
    }

    // ---- time ----

    public void syncTime(int index) {
        if (ensureStarted()) {
            // The mic answers with an EVENT_ACK for the time-sync key, and onDeviceEvent then ends
            // the sync for that slot.
            relay.sendCommand(DefaultCommandEncoder.KEY_TIME_SYNC, Integer.valueOf(0), index);
        }
    }

    public void syncNtp(int index) {
        if (ensureStarted()) {
            relay.sendCommand(DefaultCommandEncoder.KEY_SEQUENCE, Integer.valueOf(0), index);
        }
    }

    /**
     * Sets the mics' clocks to elapsed-realtime ms (PacketFactory.lastTimestamp stays put), so a
     * frame the mic sent before the sync keeps its own time instead of landing after this start.
     */
    public void syncStartTime(long startTime) {
        // Kept for getAudioStartTime. Only connected slots are synced, and the command value is 0,
        // not this time.
        audioStartTime = startTime;
        for (int i = 0; i < 2; i++) {
            if (isConnected(i)) {
                syncTime(i);
            }
        }
    }

    public void setAudioStartTime(long startTime) {
        syncStartTime(startTime);
    }

    public long getAudioStartTime() {
        return audioStartTime;
    }

    public void setStartTimes(long deviceTime, long hostTime) {
        if (ensureStarted()) {
            controller.setTimestamps(deviceTime, hostTime);
        }
    }

    public void syncTimestamp(long deviceTime, long hostTimeNanos) {
        setStartTimes(deviceTime, hostTimeNanos);
    }

    public void applyDeviceIndex(int index) {
        if (ensureStarted()) {
            // The relay's channel and the static PacketFactory.sourceId both take the slot index;
            // sourceId is shared by all packets.
            relay.selectChannel(index);
            PacketFactory.sourceId = index;
        }
    }

    // ---- firmware ----

    public void startUpgrade(String path, ProgressListener listener, int index) {
        if (ensureStarted()) {
            relay.setProperty(path, listener, index);
        }
    }

    public void stopUpgrade() {
        // Checks relay directly instead of calling ensureStarted, so stopping an upgrade never
        // starts the manager.
        if (relay != null) {
            relay.stopTransfer();
        }
    }

    // ---- settings ----

    private void param(int key, int value, int index) {
        // A param goes out only when the manager is started and the SDK is enabled; otherwise it
        // is dropped without notice.
        if (ensureStarted() && SDKHelper.isEnabled()) {
            relay.applyParam(key, value, index);
        }
    }

    private void paramAll(int key, int value) {
        // Disconnected slots are skipped.
        for (int i = 0; i < 2; i++) {
            if (isConnected(i)) {
                param(key, value, i);
            }
        }
    }

    public void setNoiseLevel(NoiseLevel level, int index) {
        if (ensureStarted()) {
            device.setPowerStateAt(level, index);
        }
    }

    public void setNoiseLevel(NoiseLevel level) {
        for (int i = 0; i < 2; i++) {
            if (isConnected(i)) {
                setNoiseLevel(level, i);
            }
        }
    }

    public void setMonitorVolume(int volume, int index) {
        param(KEY_MONITOR_VOLUME, volume, index);
    }

    public void setMonitorVolume(int volume) {
        paramAll(KEY_MONITOR_VOLUME, volume);
    }

    public void setMonitor(int volume) {
        setMonitorVolume(volume);
    }

    public void setHearAidVolume(int volume) {
        // Always goes to slot 0.
        param(KEY_HEAR_AID_VOLUME, volume, 0);
    }

    public void setHearAidState(SwitchState state, int index) {
        if (ensureStarted()) {
            device.setMonitorLevelAt(state, index);
        }
    }

    public void setGain(int gain, int index) {
        param(KEY_GAIN, gain, index);
    }

    public void setGain(int gain) {
        paramAll(KEY_GAIN, gain);
    }

    public void setInputGain(int gain) {
        setGain(gain);
    }

    /**
     * Gain in dB the phone adds to the mic's audio.
     */
    public void setExtraGain(double gain, int index) {
        if (ensureStarted()) {
            device.setGain(gain, index);
        }
    }

    public void setAgcState(SwitchState state, int index) {
        param(KEY_AGC, state.getValue(), index);
    }

    public void setMusicMix(SwitchState state, int index) {
        param(KEY_MIX, state.getValue(), index);
    }

    public void setMix(SwitchState state) {
        paramAll(KEY_MIX, state.getValue());
    }

    public void setMixSwitch(SwitchState state) {
        setMix(state);
    }

    public void setEffectSwitch(SwitchState state) {
        paramAll(KEY_EFFECT_SWITCH, state.getValue());
    }

    public void setVoiceEffect(VoiceEffect effect) {
        if (effect != null) {
            // A null effect sends nothing.
            paramAll(KEY_EFFECT, VOICE_EFFECT_BASE + effect.ordinal());
        }
    }

    public void setLightEffect(LightEffect effect, int index) {
        param(KEY_LIGHT_EFFECT, effect.ordinal(), index);
    }

    public void setLightStyle(LightStyle style, int index) {
        param(KEY_LIGHT_STYLE, style.ordinal(), index);
    }

    public void setActiveMode(ActiveMode mode, int index) {
        if (ensureStarted()) {
            device.setSwitchAt(mode, index);
        }
    }

    public void setSampleRate(SampleRate rate, int index) {
        if (ensureStarted()) {
            device.setSampleRateAt(rate, index);
        }
    }

    public void setButtonEvent(ButtonEvent event, int index) {
        param(KEY_BUTTON_EVENT, event.getValue(), index);
    }

    public void setKeyEvent(ButtonEvent event, int index) {
        setButtonEvent(event, index);
    }

    public void setRecordState(RecordState state, int index) {
        param(KEY_RECORD_STATE, state.ordinal(), index);
    }

    /**
     * Tells the mic whether the app went to the background.
     */
    public void setSuspended(boolean suspended, int index) {
        if (ensureStarted() && controller.isLinkReady(index)) {
            device.setBackground(suspended, index);
        }
    }

    public void sendCommand(DeviceCommand command) {
        // Only DEVOCAL_OPEN does anything. For each connected slot the param is sent and then
        // devocalListener is told for that slot.
        if (command == DeviceCommand.DEVOCAL_OPEN) {
            for (int i = 0; i < 2; i++) {
                if (isConnected(i)) {
                    param(KEY_EFFECT, EffectType.DEVOCAL_OPEN.getValue(), i);
                    if (devocalListener != null) {
                        devocalListener.onFlagChanged(true, i);
                    }
                }
            }
        }
    }

    public void sendCommand(SwissCommand command, int index) {
        // Only STOP is handled, as a stream stop with HIGH_BITRATE.
        if (command == SwissCommand.STOP) {
            stopRecord(BitrateMode.HIGH_BITRATE, index);
        }
    }

    // ---- SwitchController ----

    @Override
    public void updateProgress(double value, int index) {
    }

    /**
     * Codes from the relay go to the same listeners as key events; the empty progress, time and
     * range methods drop those reports.
     */
    @Override
    public void onCodeChanged(int code) {
        for (ControlListener listener : controlListeners) {
            listener.onCodeChanged(code);
        }
    }

    @Override
    public void onTimeChanged(long time) {
    }

    @Override
    public void onRangeChanged(long first, long second) {
    }

    @Override
    public <T> void dispatchValue(DeviceConnection conn, int param, T value) {
        // Values sent before the manager is bound are dropped.
        if (controller != null) {
            controller.dispatchValue(conn, param, value);
        }
    }
}
