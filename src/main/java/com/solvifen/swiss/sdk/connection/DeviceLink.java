/*
 * A minimal link to one Bluetooth device: connect or disconnect, read one audio frame, report
 * connection state, install a result callback and write bytes.
 */
package com.solvifen.swiss.sdk.connection;

import android.bluetooth.BluetoothDevice;

import com.solvifen.swiss.device.AudioFrame;

public interface DeviceLink {
	void disconnect();

	void connect(BluetoothDevice dev, long delay);

	AudioFrame readPacket();

	boolean isConnected();

	void setCallback(ConnectCallback cb);

	void write(byte[] data, boolean queue);
}
