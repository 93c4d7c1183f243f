/*
 * Base of the relays that an application calls. It holds the selected channel, a stream-option
 * list for each of channels 0 and 1, the listener set, and at most one running firmware transfer.
 * Calls without an index use the selected channel. Int commands end in the subclass's applyParam.
 * Typed values, gain, sample rate, latency and audio reads go to the device manager taken from
 * SDKHelper at construction. If the SDK was not initialised at that time, those calls do nothing
 * or return null, empty or zero.
 */
package com.solvifen.swiss.sdk.relay;

import com.solvifen.swiss.control.SwitchController;
import com.solvifen.swiss.core.model.ActiveMode;
import com.solvifen.swiss.core.model.Segment;
import com.solvifen.swiss.core.model.SwitchState;
import com.solvifen.swiss.core.types.RecordParam;
import com.solvifen.swiss.device.DeviceConnection;
import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.listener.ConfigListener;
import com.solvifen.swiss.listener.ControlListener;
import com.solvifen.swiss.listener.DataListener;
import com.solvifen.swiss.listener.DeviceListener;
import com.solvifen.swiss.listener.FlagIntListener;
import com.solvifen.swiss.listener.FlagListener;
import com.solvifen.swiss.listener.InfoListener;
import com.solvifen.swiss.listener.ModeListener;
import com.solvifen.swiss.listener.NotifyListener;
import com.solvifen.swiss.listener.PairListener;
import com.solvifen.swiss.listener.ProgressListener;
import com.solvifen.swiss.listener.RecordParams;
import com.solvifen.swiss.listener.ReportListener;
import com.solvifen.swiss.listener.ResultListener;
import com.solvifen.swiss.listener.StateListener;
import com.solvifen.swiss.listener.StatusListener;
import com.solvifen.swiss.listener.SwissErrorListener;
import com.solvifen.swiss.listener.UpdateListener;
import com.solvifen.swiss.listener.ValueListener;
import com.solvifen.swiss.sdk.SDKHelper;
import com.solvifen.swiss.sdk.connection.DeviceController;
import com.solvifen.swiss.sdk.statistics.DeviceStatistics;
import com.solvifen.swiss.setting.StreamOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the SDK's typed calls into device commands. An int command goes through applyParam (support
 * check, value mapping) and then, as an object, to the device manager for the channel; objects are
 * sent as they are. A relay reports to the controller that was shared when it was built.
 */
public abstract class BaseRelay {
    /**
     * Keys sent by the setters below: KEY_STATE by setState, KEY_STAGE by setStage, KEY_SWITCH by
     * setSwitch, KEY_MUTE by setMute, and KEY_ACTIVE_MODE by setActiveMode.
     */
    public static final int KEY_STATE = 1;
    public static final int KEY_STREAM_START = 3;
    public static final int KEY_STREAM_STOP = 4;
    public static final int KEY_STAGE = 9;
    public static final int KEY_SWITCH = 14;
    public static final int KEY_MUTE = 26;
    public static final int KEY_ACTIVE_MODE = 99;
    /**
     * The bitrate a stream task asks for (the high one).
     */
    public static final int STREAM_BITRATE = 3;

    /**
     * Static and public, so every relay shares it: entry i is true while channel i is marked
     * started. It has exactly two entries, read by isRunning and onStreamStarted.
     */
    public static boolean[] streamStarted = new boolean[2];
    /**
     * Volatile, so a controller set on one thread is seen by relays built on another; only relays
     * built after setSharedController pick it up.
     */
    private static volatile SwitchController sharedController;

    /**
     * Copied from the shared controller at construction and never refreshed; connect and
     * disconnect do nothing while it is null.
     */
    protected SwitchController controller;
    /**
     * Device manager of the SDKHelper that was current at construction. A later init creates a new
     * manager, which this relay does not follow.
     */
    protected DeviceController deviceController;
    protected int lastEffect = 0;
    /**
     * Keep this at 0 or 1: options holds two lists, so any other value makes the option methods
     * throw IndexOutOfBoundsException.
     */
    private int channel = 0;
    private boolean syncMode;
    private boolean streaming;
    private long timeout;
    private long rangeStart;
    private long rangeEnd;
    /**
     * One list per channel, filled in the constructor; each list holds a given option once,
     * compared by equals.
     */
    private final List<List<StreamOption>> options = new ArrayList<>();
    /**
     * The only running transfer; setProperty stops it before starting another.
     */
    private FirmwareTransfer transfer;

    /**
     * Stored for subclasses to call; in this class only recordParams is called, by
     * onStreamStarted.
     */
    protected DeviceListener deviceListener;
    protected SwissErrorListener errorListener;
    protected InfoListener infoListener;
    protected PairListener pairListener;
    protected RecordParams recordParams;
    protected FlagIntListener flagIntListener;
    protected StateListener stateListener;
    protected StatusListener statusListener;
    protected ResultListener resultListener;
    protected DataListener dataListener;
    protected FlagListener flagListener;
    protected ValueListener valueListener;
    protected ModeListener modeListener;
    protected ConfigListener configListener;
    protected ReportListener reportListener;
    protected NotifyListener notifyListener;
    protected UpdateListener updateListener;
    protected ControlListener controlListener;

    /**
     * Reads the shared controller and the SDK state once, so build a relay after
     * SwissRecorder.init and setSharedController, or it keeps nulls.
     */
    protected BaseRelay() {
        controller = sharedController;
        SDKHelper helper = SDKHelper.getInstance();
        deviceController = helper == null ? null : helper.getController();
        // Two empty lists, so options.get(0) and options.get(1) are valid from the start.
        options.add(new ArrayList<StreamOption>());
        options.add(new ArrayList<StreamOption>());
    }

    /**
     * The controller every relay built afterwards reports to.
     */
    public static void setSharedController(SwitchController controller) {
        sharedController = controller;
    }

    public abstract void updateProgress(double value, int index);

    public abstract void onCodeChanged(int code);

    /**
     * Subclasses turn an int command into a send for the given index; every int sendCommand and
     * every int setter here ends in this method.
     */
    public abstract void applyParam(int param, int value, int index);

    public abstract void onTimeChanged(long time);

    public abstract void onRangeChanged(long first, long second);

    public abstract void startAllStreams(RecordParam status);

    public abstract void startStream(RecordParam status, int index);

    public void sendStreamStart(RecordParam status, int index) {
        startStream(status, index);
    }

    /**
     * Called once a stream is marked started: tells the record listener which devices now stream.
     */
    protected void onStreamStarted() {
        // Reports every channel marked started, not just the new one: with both flags true, each
        // call fires onDeviceStart(0) and onDeviceStart(1) again.
        for (int i = 0; i < streamStarted.length; i++) {
            if (streamStarted[i] && recordParams != null) {
                recordParams.onDeviceStart(i);
            }
        }
    }

    /**
     * Overloads are chosen by static type: an int argument lands here and goes through applyParam,
     * while an Integer object takes the generic path to the manager.
     */
    public void sendCommand(int key, int value) {
        applyParam(key, value, channel);
    }

    public void sendCommand(int key, int value, int index) {
        applyParam(key, value, index);
    }

    public <T> void sendCommand(int key, T value) {
        // Since value has type T, this call resolves to the generic three-argument overload, not
        // the int one, and so does not reach applyParam.
        sendCommand(key, value, channel);
    }

    public <T> void sendCommand(int key, T value, int index) {
        if (deviceController != null) {
            // The value goes to the device manager unchanged; without a manager nothing is sent.
            deviceController.sendValue(key, value, index);
        }
    }

    /**
     * Sends straight to one connection (the firmware transfer's stages).
     */
    public <T> void sendCommand(DeviceConnection connection, int stage, T value) {
        if (connection != null) {
            connection.sendCommand(stage, value);
        }
    }

    public void setGain(double gain, int index) {
        if (deviceController != null) {
            // Gain is passed in dB for the device of the given index; without a manager nothing
            // happens.
            deviceController.setVolumeDb(gain, index);
        }
    }

    public void setState(int state) {
        // Sent on the selected channel through applyParam.
        sendCommand(KEY_STATE, state);
    }

    public void setRange(long start, long end) {
        rangeStart = start;
        rangeEnd = end;
        onRangeChanged(start, end);
    }

    public DeviceInfo getDeviceInfo() {
        return getChannelInfo(channel);
    }

    public DeviceInfo getChannelInfo(int index) {
        return deviceController == null ? null : deviceController.getInfo(index);
    }

    public void setOption(StreamOption option) {
        setOption(option, channel);
    }

    public void setOption(StreamOption option, int index) {
        // Replaces every option of the channel with this one; a null option leaves the list empty.
        options.get(index).clear();
        addOption(option, index);
    }

    public void addOption(StreamOption option) {
        addOption(option, channel);
    }

    public void addOption(StreamOption option, int index) {
        // Null and duplicates by equals are ignored, so adding the same option twice keeps one
        // entry.
        if (option != null && !options.get(index).contains(option)) {
            options.get(index).add(option);
        }
    }

    public void removeOption(StreamOption option, int index) {
        options.get(index).remove(option);
    }

    public void updateOption(StreamOption option, int index) {
        // Removing and then adding moves the option to the end of the list and replaces an equal
        // entry with this instance.
        removeOption(option, index);
        addOption(option, index);
    }

    /**
     * Returns the live list, so the caller's changes show in the relay.
     */
    public List<StreamOption> getOptions(int index) {
        return options.get(index);
    }

    public void setActiveMode(ActiveMode mode) {
        setActiveMode(mode, channel);
    }

    public void setActiveMode(ActiveMode mode, int index) {
        // Sent with key 99 for the given index; mode must not be null.
        sendCommand(KEY_ACTIVE_MODE, mode.getValue(), index);
    }

    public void setStage(int stage) {
        sendCommand(KEY_STAGE, stage);
    }

    /**
     * The rate the device audio is delivered at (the phone side resamples to it).
     */
    public void setSampleRate(int rate) {
        setSampleRate(rate, channel);
    }

    public void setSampleRate(int rate, int index) {
        if (deviceController != null) {
            // The rate is handed to the manager's setGainLevel for that index; without a manager
            // nothing happens.
            deviceController.setGainLevel(rate, index);
        }
    }

    public void setSwitch(SwitchState state) {
        setSwitch(state, channel);
    }

    public void setSwitch(SwitchState state, int index) {
        // Sent with key 14 for the given index; state must not be null.
        sendCommand(KEY_SWITCH, state.getValue(), index);
    }

    /**
     * Each overload replaces the single stored listener of its type, and null clears it.
     */
    public void setListener(DeviceListener listener) {
        deviceListener = listener;
    }

    public void setListener(SwissErrorListener listener) {
        errorListener = listener;
    }

    public void setListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setListener(PairListener listener) {
        pairListener = listener;
    }

    public void setListener(RecordParams listener) {
        recordParams = listener;
    }

    public void setListener(FlagIntListener listener) {
        flagIntListener = listener;
    }

    public void setListener(StateListener listener) {
        stateListener = listener;
    }

    public void setListener(StatusListener listener) {
        statusListener = listener;
    }

    public void setListener(ResultListener listener) {
        resultListener = listener;
    }

    public void setListener(DataListener listener) {
        dataListener = listener;
    }

    public void setListener(FlagListener listener) {
        flagListener = listener;
    }

    public void setListener(ValueListener listener) {
        valueListener = listener;
    }

    public void setListener(ModeListener listener) {
        modeListener = listener;
    }

    public void setListener(ConfigListener listener) {
        configListener = listener;
    }

    public void setListener(ReportListener listener) {
        reportListener = listener;
    }

    public void setListener(NotifyListener listener) {
        notifyListener = listener;
    }

    public void setListener(UpdateListener listener) {
        updateListener = listener;
    }

    public void setListener(ControlListener listener) {
        controlListener = listener;
    }

    public void setBufferListener(BufferListener listener, int index) {
        // The buffer listener is not kept here; it goes to the manager as a command object for
        // that index.
        if (deviceController != null) {
            deviceController.sendCommand(listener, index);
        }
    }

    public void setSyncMode(boolean syncMode) {
        this.syncMode = syncMode;
    }

    public boolean isSyncMode() {
        return syncMode;
    }

    public void setProperty(String path, ProgressListener listener) {
        setProperty(path, listener, channel);
    }

    /**
     * Sends a firmware file to the device of the channel.
     */
    public void setProperty(String path, ProgressListener listener, int index) {
        // Returns silently when there is no listener or no manager, so the caller gets no callback
        // in either case.
        if (listener == null || deviceController == null) {
            return;
        }
        // A channel without firmware-update support gets Segment.NO_SUPPORT and no transfer
        // starts.
        if (DeviceSupport.getInstance().isDfuUnsupported(index)) {
            listener.onSegment(Segment.NO_SUPPORT);
            return;
        }
        // Stops any running transfer first, so at most one transfer exists per relay.
        stopTransfer();
        transfer = new FirmwareTransfer();
        // The cast means only a CallbackRelay can start a transfer; any other subclass throws
        // ClassCastException here.
        transfer.setup((CallbackRelay) this, deviceController.getDevice(index), path, listener, deviceController.getLink(index));
        transfer.start();
    }

    public void stopTransfer() {
        // Stops and drops the transfer; calling this with none running does nothing.
        if (transfer != null) {
            transfer.stop();
            transfer = null;
        }
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void selectChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }

    public void setTimeout(long timeout) {
        // Kept here and also pushed to the manager as its latency.
        this.timeout = timeout;
        if (deviceController != null) {
            deviceController.setLatency(timeout);
        }
    }

    public boolean checkState(int index) {
        // False without a manager; otherwise it asks whether the link of that index is connected.
        return deviceController != null && deviceController.isLinkConnected(index);
    }

    public void connect() {
        if (controller != null) {
            controller.connect();
        }
    }

    public void disconnect() {
        if (controller != null) {
            controller.disconnect();
        }
    }

    public String getDeviceName(int index) {
        // Reads info only for a connected channel; a disconnected channel or missing info gives an
        // empty name.
        DeviceInfo info = checkState(index) ? deviceController.getInfo(index) : null;
        return info == null ? "" : info.getDeviceName();
    }

    public String getDeviceString(int index) {
        return deviceController == null ? "" : deviceController.getAddress2(index);
    }

    public long getDeviceLong(int index) {
        // Zero when there is no manager, or when the manager has no statistics for the index.
        DeviceStatistics statistics = deviceController == null ? null : deviceController.getStatus(index);
        return statistics == null ? 0 : statistics.getTimestamp();
    }

    public boolean isConnected() {
        return deviceController != null && deviceController.isAnyConnected();
    }

    public void setMute(int mute, boolean immediate) {
        // The mute value goes with key 26 to the selected channel through applyParam.
        sendCommand(KEY_MUTE, mute);
    }

    public long getTimestamp() {
        return getDeviceLong(channel);
    }

    public void release() {
        // Stops any transfer, then drops the links of both channels 0 and 1, whichever channel is
        // selected.
        stopTransfer();
        if (deviceController != null) {
            deviceController.disconnectLink(0);
            deviceController.disconnectLink(1);
        }
    }

    public void flush() {
        // Resets the selected channel's statistics, when it has any.
        DeviceStatistics statistics = deviceController == null ? null : deviceController.getStatus(channel);
        if (statistics != null) {
            statistics.reset();
        }
    }

    /**
     * The next audio of the channel, at most length bytes.
     */
    public byte[] getData(int length) {
        byte[] data = deviceController == null ? null : deviceController.getPacket(channel);
        // Data no longer than length is returned as it is. Longer data is cut to its first length
        // bytes: 1024 bytes with length 960 return the first 960, and the tail is not returned.
        // length must not be negative.
        if (data == null || data.length <= length) {
            return data;
        }
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, length);
        return out;
    }

    public boolean isRunning() {
        // Reads the static flags, so it is true when any relay marked either channel started.
        return streamStarted[0] || streamStarted[1];
    }

    public byte[] getBuffer() {
        // Null without a manager; otherwise the pairing packet the manager builds.
        return deviceController == null ? null : deviceController.buildPairingPacket();
    }
}
