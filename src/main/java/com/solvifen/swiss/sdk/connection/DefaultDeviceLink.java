/*
 * A device link over an RFCOMM socket client. connect stores the device and posts a delayed
 * connection attempt to the shared task executor. write and disconnect pass straight through.
 * readPacket reads and checks one length-prefixed frame and stamps it with the manager's shared
 * rx/tx times.
 */
package com.solvifen.swiss.sdk.connection;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.sdk.task.TaskExecutor;
import com.solvifen.swiss.sdk.util.ConnectTrace;
import com.solvifen.swiss.sdk.util.FileHeaderParser;

public class DefaultDeviceLink implements DeviceLink {
	private RfcommSocketClient socketClient = new RfcommSocketClient();
	private BluetoothDevice bluetoothDevice;

	@Override
	public void disconnect() {
		if (socketClient != null) {
			socketClient.disconnect();
		}
	}

	@Override
	public void connect(BluetoothDevice device, long timeoutMs) {
		if (device != null) {
			this.bluetoothDevice = device;
		}
		if (socketClient == null) {
			return;
		}

		// The attempt runs later and reads the device field at that moment, so a connect call made
		// in between changes which device is used.
		TaskExecutor.getInstance().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (bluetoothDevice != null) {
					ConnectTrace.mark();
					socketClient.connectDevice(bluetoothDevice);
				}
			}
		}, timeoutMs);
	}

	@Override
	public void setCallback(ConnectCallback callback) {
		if (socketClient != null)
			socketClient.setCallback(callback);
	}

	@Override
	public void write(byte[] data, boolean appendLength) {
		if (socketClient != null)
			socketClient.write(data, appendLength);
	}

	@Override
	public boolean isConnected() {
		if (socketClient != null) {
			return socketClient.isConnected();
		}
		return false;
	}

	@Override
	public AudioFrame readPacket() {

		if (socketClient == null) {
			return null;
		}

		AudioFrame audioFrame = new AudioFrame();

		byte[] header = new byte[4];
		int bytesRead = socketClient.readFully(header, 0);
		// Needs all four header bytes, starting FF 5A. FileHeaderParser.readLength over bytes 2
		// and 3 gives the total frame length, including the header, because data holds both.
		if (bytesRead == header.length && (header[0] & 0xFF) == 0xFF && (header[1] & 0xFF) == 0x5A) {
			audioFrame.setDeviceTime(BluetoothDeviceManager.lastRxTime);
			audioFrame.setHostTime(
					(SystemClock.elapsedRealtimeNanos() - BluetoothDeviceManager.lastTxTime) / 1000L);

			int packetLength = FileHeaderParser.readLength(header, 2, 3);
			if (packetLength >= header.length) {
				final byte[] data = new byte[packetLength];
				System.arraycopy(header, 0, data, 0, header.length);
				int readData = socketClient.readFully(data, header.length);
				// The whole body must arrive, and the frame must be at least 13 bytes with bytes
				// 11 and 12 both 0x53. On any failure the frame is returned as null, and the bytes
				// already read are consumed.
				if (readData == data.length - header.length && data.length >= 13 && (data[11] & 0xFF) == 0x53 && (data[12] & 0xFF) == 0x53) {
					audioFrame.setFrameData(data);
				} else {
					audioFrame = null;
				}
			} else {
				audioFrame = null;
			}
		} else {
			audioFrame = null;
		}
		return audioFrame;
	}

}
