/*
 * A contract for device connections addressed by integer id. It covers setup through init with a
 * result callback and two handlers; per-id commands, gain, naming and writes; status and identity
 * queries; and calls that act on whichever connection is currently active.
 */
package com.solvifen.swiss.sdk.connection;

import android.os.Handler;

import com.solvifen.swiss.device.DeviceConnection;
import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.sdk.statistics.DeviceStatistics;
import com.solvifen.swiss.sdk.audio.AudioPipeline;

public interface DeviceController {

	void setEnabled(boolean enabled, int index);

	void sendCommand(BufferListener sink, int id);

	void updateTime(long now);

	/**
	 * BluetoothDeviceManager keeps these two values in shared statics for use when frames are
	 * read.
	 */
	void setTimestamps(long rx, long tx);

	void setVolumeDb(double gain, int id);

	void setGainLevel(int level, int id);

	<T> void sendValue(int opcode, T data, int id);

	<T> void dispatchValue(DeviceConnection device, int opcode, T data);

	void init(ConnectCallback callback, Handler rx, Handler tx);

	boolean isAnyConnected();

	byte[] getPacket(int id);

	byte[] buildPairingPacket();

	boolean isLinkReady(int id);

	boolean isAnyReady();

	DeviceConnection getLink(int index);

	boolean isLinkConnected(int id);

	byte[] getAddressBytes(int id);

	DeviceStatistics getStatus(int id);

	void setAllEnabled(boolean enabled);

	DeviceInfo getInfo(int id);

	void sendPairingRequest();

	/**
	 * BluetoothDeviceManager passes this argument to each connection as a time limit.
	 */
	void setLatency(long deviceId);

	void sendAuth(int level);

	String getName(int id);

	void disconnectLink(int id);

	AudioPipeline getDevice(int id);

	void sendMode(int mode);

	String getAddress2(int id);

	void setMode(int mode);

	void connectAll();

	void setName(String deviceName, int id);

	void writeTo(byte[] data, int id);
}
