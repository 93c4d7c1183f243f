/*
 * Exposes a device-control facade that forwards each call to one CallbackRelay created in the
 * constructor, which requires the SDK helper to be initialized first. Nearly every method first
 * checks readiness (relay passes the precondition check and the SDK is enabled) and otherwise does
 * nothing or returns a default such as false, an empty string or null. Many settings become
 * sendCommand calls made of a numeric command id, a value taken from an enum or argument, and for
 * the per-channel variants a channel index. Stream tasks are kept one per channel in a two-slot
 * array, created by startTask and cleared by stopTask. start builds a session handler around the
 * relay's device id and this facade.
 */
package com.solvifen.swiss.sound;

import android.app.Activity;

import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.error.SwissException;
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
import com.solvifen.swiss.listener.SessionListener;
import com.solvifen.swiss.listener.StateListener;
import com.solvifen.swiss.listener.StatusListener;
import com.solvifen.swiss.listener.SwissErrorListener;
import com.solvifen.swiss.listener.UpdateListener;
import com.solvifen.swiss.listener.ValueListener;
import com.solvifen.swiss.sdk.SDKHelper;
import com.solvifen.swiss.sdk.relay.CallbackRelay;
import com.solvifen.swiss.sdk.relay.BaseRelay;
import com.solvifen.swiss.sdk.status.RunStatus;
import com.solvifen.swiss.sdk.task.AsyncStreamTask;
import com.solvifen.swiss.sdk.task.StreamTask;
import com.solvifen.swiss.sdk.task.SyncStreamTask;
import com.solvifen.swiss.sdk.util.PreconditionChecker;
import com.solvifen.swiss.core.model.ActiveMode;
import com.solvifen.swiss.setting.AgcMode;
import com.solvifen.swiss.setting.AudioBuffer;
import com.solvifen.swiss.setting.AudioFrame;
import com.solvifen.swiss.setting.ChannelFeature;
import com.solvifen.swiss.setting.DeviceFeature;
import com.solvifen.swiss.setting.EqBand;
import com.solvifen.swiss.setting.MuteMode;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.setting.NoiseReduction;
import com.solvifen.swiss.setting.OutputMode;
import com.solvifen.swiss.setting.RecordChunk;
import com.solvifen.swiss.core.model.SampleRate;
import com.solvifen.swiss.setting.Stage;
import com.solvifen.swiss.setting.StreamOption;
import com.solvifen.swiss.core.model.SwitchState;
import com.solvifen.swiss.setting.TrebleLevel;

public class DeviceImpl implements DeviceControl {
    /**
     * Replaced on each start call that passes the readiness check, so it holds the handler for the
     * latest session only.
     */
    private SessionHandler session;
    /**
     * Created once in the constructor and used by every forwarding method.
     */
    private BaseRelay sdk;
    /**
     * One slot per channel index, so startTask and stopTask need channel 0 or 1 or an
     * ArrayIndexOutOfBoundsException is thrown. A slot is null until startTask fills it and again
     * after stopTask.
     */
    private StreamTask[] channelTasks = new StreamTask[2];

    /**
     * Fails fast with SwissException code 10000 when the SDK helper has no instance, so the helper
     * has to be initialized before any DeviceImpl is constructed.
     */
    public DeviceImpl() {
        if (SDKHelper.getInstance() == null) {
            throw new SwissException(10000, "error code:10000 not initialize");
        }
        sdk = new CallbackRelay();
    }

    // The controller must be available and the SDK enabled.
    private boolean isReady(){
        // Short-circuit order means SDKHelper.isEnabled is only asked once the relay passes the
        // check. Callers that get false skip their work without any error.
        return PreconditionChecker.check(sdk) && SDKHelper.isEnabled();
    }

    @Override
    public void setGain(double gain, int channel) {
        if (isReady()) {
            sdk.setGain(gain, channel);
        }
    }

    @Override
    public void setState(int state) {
        if (isReady()) {
            sdk.setState(state);
        }
    }

    @Override
    public void setParam(int key, int value) {
        // Generic setter: command id 6 carries both key and value, with no channel argument.
        if (isReady()) {
            sdk.sendCommand(6, key, value);
        }
    }

    @Override
    public void setRange(long min, long max) {
        if (isReady()) {
            sdk.setRange(min, max);
        }
    }

    @Override
    public void start(Activity activity, SessionListener listener) {
        if (isReady()) {
            // A new handler replaces any earlier one; it is given the relay's device id and this
            // facade, and init runs on it before start.
            session = new SessionHandler(activity, sdk.getDeviceInfo().getId(), this, listener);
            session.init();
            session.start();
        }
    }

    @Override
    public void applyConfig(NoiseLevel level) {
        if (isReady()) {
            // OFF only closes the switch under command 15. Any other level opens that switch first
            // and then sends the level as command 34, so this method never sends a level while
            // leaving the switch closed.
            if (level == NoiseLevel.OFF) {
                sdk.sendCommand(15, SwitchState.CLOSE.getValue());
            } else {
                sdk.sendCommand(15, SwitchState.OPEN.getValue());
                sdk.sendCommand(34, level.getValue());
            }
        }
    }

    /**
     * Per-channel twin of applyConfig(NoiseLevel): same two-step order, with each command tagged
     * with the channel.
     */
    @Override
    public void setPowerStateAt(NoiseLevel level, int channel) {
        if (isReady()) {
            if (level == NoiseLevel.OFF) {
                sdk.sendCommand(15, SwitchState.CLOSE.getValue(), channel);
            } else {
                sdk.sendCommand(15, SwitchState.OPEN.getValue(), channel);
                sdk.sendCommand(34, level.getValue(), channel);
            }
        }
    }

    @Override
    public void applyConfig(StreamOption option) {
        if (isReady()) {
            sdk.setOption(option);
        }
    }

    @Override
    public void setOptionAt(StreamOption option, int channel) {
        if (isReady()) {
            sdk.setOption(option, channel);
        }
    }

    @Override
    public void setBandGain(EqBand band, int gain, int channel) {
        if (isReady()) {
            // Bands map to command ids 2000 to 2005 in order, master first; e.g. BAND3_G with gain
            // 6 on channel 1 sends (2003, 6, 1). A band without a case sends nothing, and a null
            // band throws NullPointerException from the enum switch.
            switch (band) {
                case BAND_MASTER_G:
                    sdk.sendCommand(2000, gain, channel);
                    break;
                case BAND1_G:
                    sdk.sendCommand(2001, gain, channel);
                    break;
                case BAND2_G:
                    sdk.sendCommand(2002, gain, channel);
                    break;
                case BAND3_G:
                    sdk.sendCommand(2003, gain, channel);
                    break;
                case BAND4_G:
                    sdk.sendCommand(2004, gain, channel);
                    break;
                case BAND5_G:
                    sdk.sendCommand(2005, gain, channel);
                    break;
            }
        }
    }

    @Override
    public void setFilter(AudioBuffer buffer, int channel) {
        if (isReady()) {
            sdk.sendCommand(41, buffer.getValue(), channel);
        }
    }

    @Override
    public void setSource(ChannelFeature source, int channel) {
        if (isReady()) {
            // The feature's own value is used as the command id and the value sent is always OPEN,
            // so this method can switch a source on but not off.
            sdk.sendCommand(source.getValue(), SwitchState.OPEN.getValue(), channel);
        }
    }

    @Override
    public void applyConfig(DeviceFeature param) {
        if (isReady()) {
            // Same pattern as setSource: the feature value is the command id and OPEN is the only
            // value sent; setLevelAt below does the same for one channel.
            sdk.sendCommand(param.getValue(), SwitchState.OPEN.getValue());
        }
    }

    @Override
    public void setLevelAt(DeviceFeature param, int channel) {
        if (isReady()) {
            sdk.sendCommand(param.getValue(), SwitchState.OPEN.getValue(), channel);
        }
    }

    @Override
    public void applyConfig(ActiveMode mode) {
        if (isReady()) {
            sdk.setActiveMode(mode);
        }
    }

    @Override
    public void setSwitchAt(ActiveMode mode, int channel) {
        if (isReady()) {
            sdk.setActiveMode(mode, channel);
        }
    }

    @Override
    public void applyConfig(AudioFrame frame) {
        if (isReady()) {
            sdk.sendCommand(50, frame.getValue());
        }
    }

    @Override
    public void setEffectAt(AudioFrame frame, int channel) {
        if (isReady()) {
            sdk.sendCommand(50, frame.getValue(), channel);
        }
    }

    @Override
    public void applyConfig(Stage stage) {
        if (isReady()) {
            sdk.setStage(stage.getValue());
        }
    }

    @Override
    public void setAgc(AgcMode agc, int channel) {
        if (isReady()) {
            sdk.sendCommand(32, agc.getValue(), channel);
        }
    }

    @Override
    public void setNoise(NoiseReduction level, int channel) {
        if (isReady()) {
            sdk.sendCommand(31, level.getValue(), channel);
        }
    }

    @Override
    public void applyConfig(OutputMode mode) {
        if (isReady()) {
            sdk.sendCommand(101, mode.getValue());
        }
    }

    @Override
    public void setOutputAt(OutputMode mode, int channel) {
        if (isReady()) {
            sdk.sendCommand(101, mode.getValue(), channel);
        }
    }

    @Override
    public void applyConfig(SampleRate mode) {
        if (isReady()) {
            // Only SAMPLE_RATE_48K maps to 48000; every other SampleRate value, and null, falls
            // back to 44100.
            sdk.setSampleRate(mode == SampleRate.SAMPLE_RATE_48K ? 48000 : 44100);
        }
    }

    @Override
    public void setSampleRateAt(SampleRate mode, int channel) {
        if (isReady()) {
            sdk.setSampleRate(mode == SampleRate.SAMPLE_RATE_48K ? 48000 : 44100, channel);
        }
    }

    @Override
    public void applyConfig(MuteMode mode) {
        if (isReady()) {
            sdk.sendCommand(26, mode.getValue());
        }
    }

    @Override
    public void setMuteAt(MuteMode mode, int channel) {
        if (isReady()) {
            sdk.sendCommand(26, mode.getValue(), channel);
        }
    }

    @Override
    public void setMuteChannel(MuteMode mode, int value, int channel) {
        if (isReady()) {
            // Packs the extra value above the mode in one int: value shifted left 8 bits, mode
            // OR-ed into the low byte. E.g. value 3 and mode value 1 give (3 << 8) | 1 = 769, sent
            // under command 26. A mode value wider than 8 bits overlaps the shifted value, and a
            // value above 0x7FFFFF reaches the sign bit.
            value = (value << 8) | mode.getValue();
            sdk.sendCommand(26, value, channel);
        }
    }

    @Override
    public void applyConfig(RecordChunk chunk) {
        if (isReady()) {
            sdk.sendCommand(51, chunk.getValue());
        }
    }

    @Override
    public void setBassAt(RecordChunk chunk, int channel) {
        if (isReady()) {
            sdk.sendCommand(51, chunk.getValue(), channel);
        }
    }

    @Override
    public void applyConfig(SwitchState mode) {
        if (isReady()) {
            // The whole-device switch goes through setSwitch, while the per-channel setMonitorAt
            // sends command 14 directly.
            sdk.setSwitch(mode);
        }
    }

    @Override
    public void setMonitorAt(SwitchState mode, int channel) {
        if (isReady()) {
            sdk.sendCommand(14, mode.getValue(), channel);
        }
    }

    @Override
    public void setTreble(TrebleLevel level, int channel) {
        if (isReady()) {
            sdk.sendCommand(28, level.getValue(), channel);
        }
    }

    /**
     * Each listener overload hands the listener to the relay's matching setListener. When not
     * ready the call is dropped rather than queued, so a listener passed before the SDK is enabled
     * is never registered.
     */
    @Override
    public void applyConfig(DeviceListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(SwissErrorListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(InfoListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(PairListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(RecordParams params) {
        if (isReady()) {
            sdk.setListener(params);
        }
    }

    @Override
    public void applyConfig(FlagIntListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(StateListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(StatusListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(ResultListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(DataListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(FlagListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(ValueListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(ModeListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(ConfigListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(ReportListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(NotifyListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    /**
     * Buffer listeners are bound per channel through a separate relay method rather than
     * setListener.
     */
    @Override
    public void setSetting(BufferListener listener, int channel) {
        if (isReady()) {
            sdk.setBufferListener(listener, channel);
        }
    }

    /**
     * When enable2 is set, the monitor is closed through command 100 and output mode THIRD_MODE is
     * applied through command 101 before the sync mode changes. enable both sets the relay's sync
     * mode and picks SyncStreamTask (true) or AsyncStreamTask (false) for the channel slot, which
     * is then started with option and channel. The slot is overwritten here; stop is not called on
     * a task already in it.
     */
    @Override
    public void startTask(BufferListener listener, boolean enable, boolean enable2, StreamOption option, int channel) {
        if (isReady()) {
            if (enable2) {
                setMonitorRaw(SwitchState.CLOSE);
                applyConfig(OutputMode.THIRD_MODE);
            }
            sdk.setSyncMode(enable);
            if (enable) {
                channelTasks[channel] = new SyncStreamTask(sdk, listener);
            } else {
                channelTasks[channel] = new AsyncStreamTask(sdk, listener);
            }
            if (channelTasks[channel] != null) channelTasks[channel].start(option, channel);
        }
    }

    @Override
    public void applyConfig(UpdateListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void applyConfig(ControlListener listener) {
        if (isReady()) {
            sdk.setListener(listener);
        }
    }

    @Override
    public void setProperty(String property, ProgressListener listener) {
        if (isReady()) {
            sdk.setProperty(property, listener);
        }
    }

    @Override
    public void setPropertyAt(String property, ProgressListener listener, int channel) {
        if (isReady()) {
            sdk.setProperty(property, listener, channel);
        }
    }

    @Override
    public void setStreaming(boolean streaming) {
        if (isReady()) {
            sdk.setStreaming(streaming);
        }
    }

    @Override
    public void setBackground(boolean background, int channel) {
        if (isReady()) {
            // Maps true to the BACKGROUND run-mode value and false to FOREGROUND, sent as command
            // 29 for the channel.
            sdk.sendCommand(29, background ? RunStatus.Mode.BACKGROUND.getValue() : RunStatus.Mode.FOREGROUND.getValue(), channel);
        }
    }

    /**
     * Checks only the relay, not SDKHelper.isEnabled, so channel selection still reaches the relay
     * while the SDK is disabled.
     */
    @Override
    public void selectChannel(int channel) {
        if (PreconditionChecker.check(sdk)) sdk.selectChannel(channel);
    }

    @Override
    public void setRegister(int value, int channel) {
        if (isReady()) {
            sdk.sendCommand(5, value, channel);
        }
    }

    @Override
    public void setTimeout(long timeout) {
        if (isReady()) {
            sdk.setTimeout(timeout);
        }
    }

    @Override
    public void addListener(StreamOption option) {
        if (isReady()) {
            sdk.addOption(option);
        }
    }

    @Override
    public void addListenerAt(StreamOption option, int channel) {
        if (isReady()) {
            sdk.addOption(option, channel);
        }
    }

    @Override
    public void setBandGainRaw(EqBand band, int gain, int channel) {
        if (isReady()) {
            switch (band) {
                // Same band order as setBandGain but with command ids 1000 to 1005; e.g.
                // BAND_MASTER_G sends 1000 here and 2000 there. Unmatched bands send nothing.
                case BAND_MASTER_G:
                    sdk.sendCommand(1000, gain, channel);
                    break;
                case BAND1_G:
                    sdk.sendCommand(1001, gain, channel);
                    break;
                case BAND2_G:
                    sdk.sendCommand(1002, gain, channel);
                    break;
                case BAND3_G:
                    sdk.sendCommand(1003, gain, channel);
                    break;
                case BAND4_G:
                    sdk.sendCommand(1004, gain, channel);
                    break;
                case BAND5_G:
                    sdk.sendCommand(1005, gain, channel);
                    break;
            }
        }
    }

    @Override
    public void setFilterRaw(AudioBuffer buffer, int channel) {
        if (isReady()) {
            sdk.sendCommand(40, buffer.getValue(), channel);
        }
    }

    @Override
    public void setMonitorRaw(SwitchState mode) {
        if (isReady()) {
            // Whole-device form uses command 100 with the switch value; startTask calls it with
            // CLOSE when enable2 is set.
            sdk.sendCommand(100, mode.getValue());
        }
    }

    @Override
    public void setMonitorRawAt(SwitchState mode, int channel) {
        if (isReady()) {
            // Not mode.getValue(): CLOSE is sent as 0 and any other state as 100 under command 17.
            sdk.sendCommand(17, mode == SwitchState.CLOSE ? 0 : 100, channel);
        }
    }

    @Override
    public void setVolume(int value, int channel) {
        if (isReady()) {
            sdk.sendCommand(11, value, channel);
        }
    }

    /**
     * No readiness check, so a task started earlier can be stopped and its slot freed even after
     * the SDK is disabled. A null slot makes the call a no-op; stop runs before the slot is
     * cleared.
     */
    @Override
    public void stopTask(StreamOption option, int channel) {
        if (channelTasks[channel] != null) {
            channelTasks[channel].stop(option, channel);
            channelTasks[channel] = null;
        }
    }

    @Override
    public void setMonitorLevel(SwitchState mode) {
        if (isReady()) {
            // Same CLOSE-to-0, otherwise-100 mapping as setMonitorRawAt, without a channel.
            sdk.sendCommand(17, mode == SwitchState.CLOSE ? 0 : 100);
        }
    }

    @Override
    public void setMonitorLevelAt(SwitchState mode, int channel) {
        if (isReady()) {
            sdk.sendCommand(33, mode.getValue(), channel);
        }
    }

    /**
     * Returns false without asking the relay when not ready, so false can mean either the channel
     * state or that the SDK is not ready.
     */
    @Override
    public boolean checkState(int channel) {
        if (isReady()) {
            return sdk.checkState(channel);
        }
        return false;
    }

    @Override
    public void connect() {
        if (isReady()) {
            sdk.connect();
        }
    }

    @Override
    public void setVolumeRaw(int channel) {
        if (isReady()) {
            // Sends command 16 with the channel as its only value, unlike setVolumeAt, which sends
            // value and channel under the same id.
            sdk.sendCommand(16, channel);
        }
    }

    @Override
    public void setVolumeAt(int value, int channel) {
        if (isReady()) {
            sdk.sendCommand(16, value, channel);
        }
    }

    @Override
    public void removeListener(StreamOption option, int channel) {
        if (isReady()) {
            sdk.removeOption(option, channel);
        }
    }

    @Override
    public void setPowerRaw(SwitchState mode) {
        if (isReady()) {
            sdk.sendCommand(33, mode.getValue());
        }
    }

    @Override
    public void setPowerRawAt(SwitchState mode, int channel) {
        if (isReady()) {
            sdk.sendCommand(131, mode.getValue(), channel);
        }
    }

    @Override
    public void disconnect() {
        // Like selectChannel, skips the SDK-enabled check, so disconnect reaches the relay
        // whenever the relay check passes.
        if (PreconditionChecker.check(sdk)) sdk.disconnect();
    }

    @Override
    public String getDeviceName(int channel) {
        // An empty string is returned when not ready, which callers cannot tell apart from an
        // empty name reported by the relay.
        if (isReady()) {
            return sdk.getDeviceName(channel);
        }
        return "";
    }

    @Override
    public void setSetup(int value, int channel) {
        if (isReady()) {
            sdk.sendCommand(7, value, channel);
        }
    }

    @Override
    public void setOptionRaw(StreamOption option, int channel) {
        if (isReady()) {
            sdk.updateOption(option, channel);
        }
    }

    @Override
    public void setPlayback(SwitchState mode) {
        if (isReady()) {
            sdk.sendCommand(14, mode.getValue());
        }
    }

    @Override
    public void setPlaybackAt(SwitchState mode, int channel) {
        if (isReady()) {
            sdk.sendCommand(132, mode.getValue(), channel);
        }
    }

    @Override
    public String getDeviceString(int channel) {
        if (isReady()) {
            return sdk.getDeviceString(channel);
        }
        return "";
    }

    @Override
    public void setSink(SwitchState sink, int channel) {
        if (isReady()) sdk.setSwitch(sink, channel);
    }

    @Override
    public long getDeviceLong(int channel) {
        // No readiness check: the relay is called directly, unlike the other getters, so this runs
        // even when the SDK is disabled.
        return sdk.getDeviceLong(channel);
    }

    @Override
    public void setSinkAt(SwitchState sink, int channel) {
        if (isReady()) {
            sdk.sendCommand(100, sink.getValue(), channel);
        }
    }

    @Override
    public DeviceInfo getChannelInfo(int channel) {
        // Null when not ready, so callers need a null check before reading the info.
        if (isReady()) {
            return sdk.getChannelInfo(channel);
        }
        return null;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        if (isReady()) {
            return sdk.getDeviceInfo();
        }
        return null;
    }

    @Override
    public void setLinkMode(int mode) {
        if (isReady()) {
            // Shares command id 11 with setVolume, which adds a channel argument; here the mode is
            // the only value.
            sdk.sendCommand(11, mode);
        }
    }

    @Override
    public boolean isConnected() {
        if (isReady()) {
            return sdk.isConnected();
        }
        return false;
    }

    @Override
    public void setMute(int mute) {
        if (isReady()) {
            // The second relay argument is always false from this facade; only the mute value
            // varies.
            sdk.setMute(mute, false);
        }
    }

    @Override
    public long getTimestamp() {
        // Like getDeviceLong, reads straight from the relay without the readiness check.
        return sdk.getTimestamp();
    }


    @Override
    public void release() {
        if (isReady()) {
            // Forwarded only when ready; the channel task slots and session handler are left as
            // they are.
            sdk.release();
        }
    }

    @Override
    public void flush() {
        if (isReady()) {
            sdk.flush();
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public void setBufferSize(int size) {
        if (isReady()) {
            // Sends command 5 without a channel; setRegister uses the same id with a channel.
            sdk.sendCommand(5, size);
        }
    }

    @Override
    public byte[] getData(int length) {
        if (isReady()) {
            // Null when not ready, otherwise whatever the relay returns for the requested length.
            return sdk.getData(length);
        }
        return null;
    }

    @Override
    public boolean isRunning() {
        // False when not ready, so it cannot distinguish a stopped relay from a disabled SDK.
        if (isReady()) {
            return sdk.isRunning();
        }
        return false;
    }

    @Override
    public byte[] getBuffer() {
        if (isReady()) {
            // Null when not ready; otherwise the relay's current buffer is returned as given.
            return sdk.getBuffer();
        }
        return null;
    }
}
