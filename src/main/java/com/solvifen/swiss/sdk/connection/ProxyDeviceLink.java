/*
 * Forwards every DeviceLink call to an internal DefaultDeviceLink after a PreconditionChecker
 * non-null check. If the check fails, isConnected returns false, readPacket returns null, and the
 * other calls do nothing.
 */
package com.solvifen.swiss.sdk.connection;

import android.bluetooth.BluetoothDevice;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.sdk.util.PreconditionChecker;

public class ProxyDeviceLink implements DeviceLink {
	/**
	 * Assigned once when the proxy is built; no method here replaces it.
	 */
	private DeviceLink deviceLink = new DefaultDeviceLink();

	@Override
	public void disconnect() {
		if (PreconditionChecker.isNonNull(deviceLink)) {
			deviceLink.disconnect();
		}
	}

	@Override
	public void connect(BluetoothDevice device, long delay) {
		if (PreconditionChecker.isNonNull(deviceLink)) {
			deviceLink.connect(device, delay);
		}
	}

	@Override
	public void setCallback(ConnectCallback cb) {
		if (PreconditionChecker.isNonNull(deviceLink)) {
			deviceLink.setCallback(cb);
		}
	}

	@Override
	public void write(byte[] data, boolean appendLength) {
		if (PreconditionChecker.isNonNull(deviceLink)) {
			deviceLink.write(data, appendLength);
		}
	}

	@Override
	public boolean isConnected() {
		if (PreconditionChecker.isNonNull(deviceLink)) {
			return deviceLink.isConnected();
		}
		return false;
	}

	@Override
	public AudioFrame readPacket() {
		if (PreconditionChecker.isNonNull(deviceLink)) {
			return deviceLink.readPacket();
		}
		return null;
	}
}
