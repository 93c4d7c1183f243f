/*
 * Declares the SDK's control surface for devices: settings, listener registration, stream tasks,
 * connection and raw byte access, with no state or logic of its own. Many settings come in a plain
 * form and a form taking a channel index, and several have a Raw form as well. SessionHandler
 * calls into it, driving setBackground from activity lifecycle events.
 */
package com.solvifen.swiss.sound;

import android.app.Activity;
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
import com.solvifen.swiss.listener.SessionListener;
import com.solvifen.swiss.listener.StateListener;
import com.solvifen.swiss.listener.StatusListener;
import com.solvifen.swiss.listener.SwissErrorListener;
import com.solvifen.swiss.listener.UpdateListener;
import com.solvifen.swiss.listener.ValueListener;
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

/**
 * The device commands and settings the SDK offers, one method per setting.
 */
public interface DeviceControl {
    void setGain(double gain, int channel);

    void setState(int state);

    void setParam(int key, int value);

    void setRange(long min, long max);

    /**
     * Takes the same activity and SessionListener that SessionHandler's constructor pairs with a
     * device id and a DeviceControl.
     */
    void start(Activity activity, SessionListener listener);

    /**
     * From here on, many settings come in pairs: an applyConfig overload without a channel, then a
     * setter taking the same argument plus a channel index.
     */
    void applyConfig(NoiseLevel level);

    void setPowerStateAt(NoiseLevel level, int channel);

    void applyConfig(StreamOption option);

    void setOptionAt(StreamOption option, int channel);

    void setBandGain(EqBand band, int gain, int channel);

    void setFilter(AudioBuffer buffer, int channel);

    void setSource(ChannelFeature source, int channel);

    void applyConfig(DeviceFeature param);

    void setLevelAt(DeviceFeature param, int channel);

    void applyConfig(ActiveMode mode);

    void setSwitchAt(ActiveMode mode, int channel);

    void applyConfig(AudioFrame frame);

    void setEffectAt(AudioFrame frame, int channel);

    /**
     * Stage has only this channel-less form, while AgcMode, NoiseReduction and TrebleLevel have
     * only a per-channel setter each.
     */
    void applyConfig(Stage stage);

    void setAgc(AgcMode agc, int channel);

    void setNoise(NoiseReduction level, int channel);

    void applyConfig(OutputMode mode);

    void setOutputAt(OutputMode mode, int channel);

    void applyConfig(SampleRate mode);

    void setSampleRateAt(SampleRate mode, int channel);

    void applyConfig(MuteMode mode);

    void setMuteAt(MuteMode mode, int channel);

    /**
     * Unlike setMuteAt, this takes a separate int value alongside the mode and the channel.
     */
    void setMuteChannel(MuteMode mode, int value, int channel);

    void applyConfig(RecordChunk chunk);

    void setBassAt(RecordChunk chunk, int channel);

    void applyConfig(SwitchState mode);

    void setMonitorAt(SwitchState mode, int channel);

    void setTreble(TrebleLevel level, int channel);

    /**
     * The listener overloads of applyConfig differ only by parameter type. A plain null argument
     * is therefore ambiguous and must be cast to pick one.
     */
    void applyConfig(DeviceListener listener);

    void applyConfig(SwissErrorListener listener);

    void applyConfig(InfoListener listener);

    void applyConfig(PairListener listener);

    void applyConfig(RecordParams params);

    void applyConfig(FlagIntListener listener);

    void applyConfig(StateListener listener);

    void applyConfig(StatusListener listener);

    void applyConfig(ResultListener listener);

    void applyConfig(DataListener listener);

    void applyConfig(FlagListener listener);

    void applyConfig(ValueListener listener);

    void applyConfig(ModeListener listener);

    void applyConfig(ConfigListener listener);

    void applyConfig(ReportListener listener);

    void applyConfig(NotifyListener listener);

    /**
     * setSetting and startTask both take a BufferListener and a channel, the same pair
     * SyncStreamTask hands to the relay's setBufferListener.
     */
    void setSetting(BufferListener listener, int channel);

    /**
     * Its option and channel match StreamTask.start, and stopTask below takes the same parameters
     * as StreamTask.stop.
     */
    void startTask(BufferListener listener, boolean enable, boolean enable2, StreamOption option, int channel);

    void applyConfig(UpdateListener listener);

    void applyConfig(ControlListener listener);

    /**
     * Pairs a string with a ProgressListener; the At form adds a channel index.
     */
    void setProperty(String property, ProgressListener listener);

    void setPropertyAt(String property, ProgressListener listener, int channel);

    void setStreaming(boolean streaming);

    /**
     * SessionHandler passes false when its activity starts or when its start runs, and true when
     * the activity stops. In each case its device id goes in as the channel.
     */
    void setBackground(boolean background, int channel);

    void selectChannel(int channel);

    void setRegister(int value, int channel);

    void setTimeout(long timeout);

    void addListener(StreamOption option);

    void addListenerAt(StreamOption option, int channel);

    /**
     * The Raw methods repeat a setting's parameters under a second name, alongside plain forms
     * such as setBandGain and setFilter.
     */
    void setBandGainRaw(EqBand band, int gain, int channel);

    void setFilterRaw(AudioBuffer buffer, int channel);

    void setMonitorRaw(SwitchState mode);

    void setMonitorRawAt(SwitchState mode, int channel);

    void setVolume(int value, int channel);

    void stopTask(StreamOption option, int channel);

    void setMonitorLevel(SwitchState mode);

    void setMonitorLevelAt(SwitchState mode, int channel);

    boolean checkState(int channel);

    /**
     * connect, disconnect and isConnected take no channel index, unlike the per-channel getters
     * around them.
     */
    void connect();

    void setVolumeRaw(int channel);

    void setVolumeAt(int value, int channel);

    void removeListener(StreamOption option, int channel);

    void setPowerRaw(SwitchState mode);

    void setPowerRawAt(SwitchState mode, int channel);

    void disconnect();

    String getDeviceName(int channel);

    void setSetup(int value, int channel);

    void setOptionRaw(StreamOption option, int channel);

    void setPlayback(SwitchState mode);

    void setPlaybackAt(SwitchState mode, int channel);

    String getDeviceString(int channel);

    void setSink(SwitchState sink, int channel);

    long getDeviceLong(int channel);

    void setSinkAt(SwitchState sink, int channel);

    /**
     * getChannelInfo takes a channel index; getDeviceInfo below takes none but returns the same
     * DeviceInfo type.
     */
    DeviceInfo getChannelInfo(int channel);

    DeviceInfo getDeviceInfo();

    void setLinkMode(int mode);

    boolean isConnected();

    void setMute(int mute);

    long getTimestamp();

    void release();

    void flush();

    void clear();

    /**
     * setBufferSize, getData and getBuffer deal in raw bytes: getData takes a length, while
     * getBuffer takes no argument.
     */
    void setBufferSize(int size);

    byte[] getData(int length);

    boolean isRunning();

    byte[] getBuffer();
}
