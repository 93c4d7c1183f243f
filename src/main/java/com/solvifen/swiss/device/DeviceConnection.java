/*
 * Defines one audio-device connection: connecting to and disconnecting from a Bluetooth device,
 * sending keyed commands, reading audio frames on demand or streaming them to a sink, playing or
 * writing raw bytes, and exposing the device's info, statistics and audio pipeline. Every
 * implementation is Serializable because the interface extends it. Each connection carries an
 * index set through setIndex and read back through getPos.
 */
package com.solvifen.swiss.device;

import android.bluetooth.BluetoothDevice;

import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.sdk.connection.ConnectCallback;
import com.solvifen.swiss.sdk.audio.AudioPipeline;
import com.solvifen.swiss.sdk.statistics.DeviceStatistics;

import java.io.Serializable;

/**
 * 音频设备连接客户端接口
 */
public interface DeviceConnection extends Serializable {
    boolean isStreaming();

    BluetoothDevice getDevice();

    byte[] readAudioFrame();

    String getLabel();

    void setGain(double gainLevel);

    void clearMode(int mode);

    /**
     * 设置命令
     * @param command 具体命令
     * @param value   对应值
     * @param <T>     类型
     */
    <T> void sendCommand(int command, T value);

    void setDevice(BluetoothDevice device);

    /**
     * 连接
     * @param device 蓝牙设备
     */
    void connect(BluetoothDevice device, long rssi);

    void setSink(BufferListener listener);

    void setCallback(ConnectCallback connectCallback);

    void setFileDump(boolean dumpEnabled);

    /**
     * 播放音频
     */
    void playAudio(byte[] audioData, int len);

    void setTimeLimit(long timeLimit);

    void setLabelName(String labelName);

    void setReady(boolean ready);

    byte[] processBytes(byte[] audioData, int len);

    void disconnect();

    void setIndex(int index);

    void setCodecMode(int codecMode);

    int getPos();

    AudioPipeline getPipeline(int index);

    DeviceInfo getInfo();

    boolean isConnected();

    void setCodecProfile(int codecProfile);

    String getAddress();

    byte[] allocateBuffer(int bufferSize);

    void release();

    DeviceStatistics getStatistics();

    boolean isRecording();

    void write(byte[] audioData);
}
