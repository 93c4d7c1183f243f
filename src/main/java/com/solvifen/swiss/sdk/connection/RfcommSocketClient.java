/*
 * Wraps one RFCOMM socket. connectDevice opens it with the SPP service UUID, fetches its streams,
 * reports the outcome through the callback, and starts a background loop that drains queued writes
 * while the socket stays connected. readFully polls the input stream to fill a buffer. disconnect
 * closes everything and reports false. Every result reaches the callback with slot id 0.
 */
package com.solvifen.swiss.sdk.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.solvifen.swiss.core.util.Logger;
import com.solvifen.swiss.common.log.Logger2;
import com.solvifen.swiss.sdk.config.Uuids;
import com.solvifen.swiss.sdk.task.TaskExecutor;
import com.torbelio.common.crash.CrashReporter;
import com.solvifen.swiss.sdk.util.IoUtils;
import com.solvifen.swiss.sdk.relay.Relay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class RfcommSocketClient {
	private final String TAG = RfcommSocketClient.class.getSimpleName();
	/**
	 * Volatile because the write loop reads it on the executor thread while disconnect can set it
	 * to null.
	 */
	private volatile BluetoothSocket socket;
	private ConnectCallback callback;
	/**
	 * Blocks overlapping connect attempts. It is set at the start of connectDevice and cleared by
	 * setConnectBack, which every exit path after that point calls.
	 */
	private boolean connecting = false;
	private Queue<byte[]> writeQueue = new LinkedBlockingQueue<byte[]>();
	protected InputStream inputStream;
	protected OutputStream outputStream;
	/**
	 * Set by setConnectBack. readFully stops waiting once it turns false.
	 */
	private volatile boolean connected = false;

	private void setConnectBack(boolean connstate) {
		Logger.log(TAG, "setConnectBack: connstate === " + connstate);
		this.connected = connstate;
		connecting = false;
		if (callback != null) {
			callback.onConnectResult(connstate, 0);
		}
	}

	private Runnable writeLoop = new Runnable() {
		public void run() {
			// runs while the socket exists and stays connected
			if (writeQueue == null) {
				writeQueue = new LinkedBlockingQueue<byte[]>();
			}
			byte[] buffer = null;
			BluetoothSocket current;
			// Takes one snapshot of the volatile socket per pass, so a disconnect that nulls the
			// field ends the loop rather than failing mid-check.
			while ((current = socket) != null && current.isConnected()) {
				// Sends at most one queued buffer per 50 ms pass and holds the queue while
				// Relay.writeBlocked is set. For example, ten queued buffers take about 500 ms.
				if (writeQueue != null && !writeQueue.isEmpty() && !Relay.writeBlocked) {
					buffer = writeQueue.poll();
					IoUtils.write(outputStream, buffer);
				}
				// resolution: 50ms
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
	};

	// returns the requested length once data arrived, -1 on timeout or read error
	protected final int readFully(byte[] data, int offset) {
		// On success it returns the length from offset to the end. For example, a 20-byte array
		// read from offset 4 returns 16.
		int ret = data.length - offset;
		int len = data.length;
		// An offset at or past the end asks for nothing and returns 0.
		if (offset >= len) {
			return 0;
		}
		// Waits up to 10 polls of 10 ms, about 100 ms, for data. Once data is available, it keeps
		// reading until the array is full.
		int tryNumber = 10;
		try {
			while (tryNumber > 0 && connected) {
				if (inputStream.available() > 0) {
					do {
						int bytesRead = inputStream.read(data, offset, len - offset);
						if (bytesRead > 0) {
							offset += bytesRead;
						} else {
							// A read of 0 or -1 fails the whole call, and the bytes already placed
							// are dropped.
							return -1;
						}

						if (!connected && offset < len) {
							return -1;
						}

					} while (offset < data.length);

					return ret;
				} else {
					try {
						Thread.sleep(10);
						tryNumber--;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			Logger.log("readbuffer", "readdata error len:  " + e.getMessage() + " " + System.currentTimeMillis());
			CrashReporter.reportException(100402, e.toString());
			e.printStackTrace();
			return -1;
		}

		return -1;
	}

	protected void disconnect() {
		// Reports the disconnect before closing. Nulling the fields makes isConnected false and
		// ends the write loop.
		setConnectBack(false);
		IoUtils.close(socket);
		IoUtils.close(inputStream);
		IoUtils.close(outputStream);
		socket = null;
		inputStream = null;
		outputStream = null;
	}

	protected final void connectDevice(BluetoothDevice dev) {
		if (dev == null) {
			return;
		}

		Logger2.info(TAG, "connectDevice: " + dev.getName());
		if (connecting) {
			return;
		}

		connecting = true;
		try {
			Logger2.info(TAG, "connectDevice: " + dev.getAddress());
			// generate rfcomm connection socket
			socket = dev.createRfcommSocketToServiceRecord(Uuids.SPP_UUID);
			Logger2.debug(TAG, "create socket");
		} catch (Exception e1) {
			e1.printStackTrace();
			if (socket != null) {
				IoUtils.close(socket);
			}
			setConnectBack(false);
			return;
		}

		// rfcomm connect
		try {
			Logger.log(TAG, "创建socket连接 : " + dev.getName());
			socket.connect();
			Logger2.debug(TAG, "socket connect");
		} catch (Exception e) {
			Logger.log(TAG, "创建socket连接失败 : " + e.toString());
			CrashReporter.reportException(100103, e.toString());
			e.printStackTrace();
			IoUtils.close(socket);
			setConnectBack(false);
			return;
		}

		// get input&output stream
		try {
			Logger.log(TAG, "获取socket输入输出流");
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			Logger.log(TAG, "获取socket输入输出流失败 ： " + e.toString());
			CrashReporter.reportException(100106, e.toString());
			e.printStackTrace();
			disconnect();
			return;
		}

		// Success is reported before the write loop is posted, so queued data starts flowing only
		// when the executor runs it.
		setConnectBack(true);

		TaskExecutor.getInstance().post(writeLoop);
	}

	protected void setCallback(ConnectCallback connectCallback) {
		callback = connectCallback;
	}

	protected void write(byte[] data, boolean appendLength) {
		// Queued data is sent later by the write loop. With the flag false, the data is written at
		// once on the caller's thread.
		if (writeQueue != null && appendLength) {
			writeQueue.offer(data);
		} else {
			IoUtils.write(outputStream, data);
		}
	}

	protected boolean isConnected() {
		// Checks the socket itself, not the connected flag that readFully uses.
		return socket != null && socket.isConnected();
	}

}
