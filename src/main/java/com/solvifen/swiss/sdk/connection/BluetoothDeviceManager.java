/*
 * Keeps two device-connection slots, ids 0 and 1, and routes controller calls to them. init must
 * run first: it stores the outer callback, restarts a scanner and fills both slots. Its scan
 * listener connects a newly found device into the first idle slot not already bound to that
 * address, or disconnects the slot holding a removed device. Most per-id calls act only when that
 * slot is streaming, and several fall back to slot 0 instead. The static rx/tx times set here are
 * read by DefaultDeviceLink when it stamps frames.
 */
package com.solvifen.swiss.sdk.connection;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.solvifen.swiss.device.DefaultDeviceConnection;
import com.solvifen.swiss.device.DeviceConnection;
import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.sdk.statistics.DeviceStatistics;
import com.solvifen.swiss.sdk.audio.AudioPipeline;
import com.solvifen.swiss.sdk.module.scan.DefaultDeviceScanner;
import com.solvifen.swiss.sdk.module.scan.DeviceScanner;
import com.solvifen.swiss.sdk.module.scan.ScanListener;

import java.util.ArrayList;
import java.util.List;

public final class BluetoothDeviceManager implements DeviceController {
	/**
	 * Written by setTimestamps and read by DefaultDeviceLink.readPacket for each accepted header.
	 * There, lastTxTime is subtracted from elapsedRealtimeNanos.
	 */
	public static long lastRxTime;
	public static long lastTxTime;
	private DeviceScanner listener;
	/**
	 * The list index is the device id. init adds two connections, and calls that use get(0) or
	 * get(1) rely on both being present.
	 */
	private List<DeviceConnection> links = new ArrayList<>();
	private ConnectCallback callback;
	/**
	 * Installed on both slots so their results reach the callback passed to init. That callback
	 * must be set before any slot reports.
	 */
	private ConnectCallback linkCallback = new ConnectCallback() {
		@Override
		public void onConnectResult(boolean connected, int id) {
			// Both slots stay in place, so a slot keeps its id (and links.get(1) stays valid) after
			// a disconnect.
			callback.onConnectResult(connected, id);
		}
	};

	/**
	 * Picks the slot to act on: 0 if the primary is streaming, otherwise 1 if a second slot is
	 * streaming, otherwise 0. An empty, null or idle list also yields 0.
	 */
	private int activeIndex(List<DeviceConnection> links) {
		int id = 0;
		if (links != null && links.size() != 0) {
			final DeviceConnection primary = links.get(0);
			if (primary.isStreaming()) {
				id = 0;
			} else {
				// primary device is not ready, try the secondary device.
				if (links.size() >= 2) {
					final DeviceConnection secondary = links.get(1);
					if (secondary.isStreaming()) {
						id = 1;
					}
				}
			}
		}
		return id;
	}

	/**
	 * True only when id is below the list size and that slot is streaming. id must not be
	 * negative, because get would throw rather than return false.
	 */
	private boolean isConnectedAt(int id, List<DeviceConnection> links) {
		if (links != null && id < links.size() && links.get(id).isStreaming()) {
			return true;
		}

		return false;
	}

	@Override
	public void connectAll() {
		disconnectLink(activeIndex(links));
	}

	@Override
	public void setVolumeDb(double volume, int id) {
		// Converts decibels to a linear factor: 20 dB gives 10, 0 dB gives 1, and -6 dB gives
		// about 0.5.
		volume = Math.pow(10, volume / 20.0);
		DeviceConnection devConn = null;
		// A slot that isn't streaming falls back to slot 0, whatever slot 0's own state is. With
		// no slots, the call is dropped.
		if (isConnectedAt(id, links)) {
			devConn = links.get(id);
		} else {
			if (links.isEmpty()) {
				return;
			}
			devConn = links.get(0);
		}

		devConn.setGain(volume);
	}

	@Override
	public void setGainLevel(int level, int id) {
		final int codecMode = level;
		if (isConnectedAt(id, links)) {
			links.get(id).setCodecProfile(codecMode);
		}
	}

	@Override
	public <T> void sendValue(int opcode, T data, int id) {
		DeviceConnection devConn = null;
		if (isConnectedAt(id, links)) {
			devConn = links.get(id);
		} else if (!links.isEmpty() && opcode != 0x04 && opcode != 0x03 && opcode != 11) {
			devConn = links.get(0);
		} else {
			return;
		}
		devConn.sendCommand(opcode, data);
	}

	@Override
	public void updateTime(long now) {
		if (listener != null)
			listener.stop();
	}

	@Override
	public void setTimestamps(long rx, long tx) {
		lastRxTime = rx;
		lastTxTime = tx;
	}

	@Override
	public <T> void dispatchValue(DeviceConnection device, int opcode, T data) {
		// Maps the connection back to its id by equals, then sends through sendValue. A connection
		// found in neither slot is ignored.
		int id = -1;
		if (device.equals(links.get(0))) {
			id = 0;
		} else if (device.equals(links.get(1))) {
			id = 1;
		} else {
			return;
		}
		sendValue(opcode, data, id);
	}

	@Override
	public void sendCommand(BufferListener bufferListener, int id) {
		DeviceConnection devConn = null;
		if (isConnectedAt(id, links)) {
			devConn = links.get(id);
		} else {
			if (links.isEmpty()) {
				return;
			}
			devConn = links.get(0);
		}

		devConn.setSink(bufferListener);
	}

	@Override
	public void init(ConnectCallback resultCallback, final Handler primary, final Handler secondary) {
		callback = resultCallback;
		// Stops any earlier scanner before replacing it. Slots are created only when the list is
		// empty, so existing connections survive a repeat init.
		if (listener != null)
			listener.stop();
		listener = new DefaultDeviceScanner();
		if (links.isEmpty()) {
			links.add(new DefaultDeviceConnection(primary, secondary, 0));
			links.add(new DefaultDeviceConnection(primary, secondary, 1));
		}

		listener.start();

		listener.setScanListener(new ScanListener() {

			@Override
			public void onScanResult(boolean added, BluetoothDevice device) {

				// A null device drops both slots. Each disconnect falls back to slot 0 when its
				// own slot isn't streaming.
				if (device == null) {
					disconnectLink(0);
					disconnectLink(1);
					return;
				}

				if (links != null) {
					// Checks at most two slots, adds any missing one, and stops after the first
					// slot that acts.
					for (int i = 0; i < 2; i++) {
						if (i >= links.size()) {
							links.add(new DefaultDeviceConnection(primary, secondary, i));
						}
						DeviceConnection link = links.get(i);
						if (link == null) {
							link = new DefaultDeviceConnection(primary, secondary, i);
						}
						link.setCallback(linkCallback);

						// A removal disconnects the slot bound to the same address. An addition
						// connects, passing 1500, into the first slot that isn't bound to this
						// address and is neither streaming nor recording.
						if (!added && link.getDevice() != null && device.getAddress().equals(link.getDevice()
								.getAddress())) {
							link.disconnect();
							break;
						} else if (added && (link.getDevice() == null || !device.getAddress().equals(link
								.getDevice().getAddress())) && !link.isStreaming() && !link.isRecording()) {

							link.connect(device, 1500);
							break;
						}
					}
				}
			}
		});

		// Attaches linkCallback to both slots now, so they report even before any scan result
		// arrives.
		links.get(0).setCallback(linkCallback);
		links.get(1).setCallback(linkCallback);
	}

	@Override
	public void setName(String value, int id) {
		if (isConnectedAt(id, links)) {
			links.get(id).setLabelName(value);
		}
	}

	@Override
	public void setAllEnabled(boolean enabled) {
		for (DeviceConnection dev : links) {
			dev.setFileDump(enabled);
		}
	}

	@Override
	public void setEnabled(boolean enabled, int id) {
		if (isConnectedAt(id, links)) {
			links.get(id).setReady(enabled);
		}
	}

	@Override
	public void writeTo(byte[] data, int id) {
		if (isConnectedAt(id, links)) {
			links.get(id).write(data);
		}
	}

	@Override
	public boolean isLinkConnected(int id) {
		// The slot must be streaming first; only then is its connection state asked.
		if (isConnectedAt(id, links)) {
			return links.get(id).isConnected();
		}
		return false;
	}

	public void clearMode(int mode, int id) {
		if (isConnectedAt(id, links)) {
			links.get(id).clearMode(mode);
		}
	}

	@Override
	public void setLatency(long timelimit) {
		for (DeviceConnection dev : links) {
			if (null == dev) {
				continue;
			}
			dev.setTimeLimit(timelimit);
		}
	}

	@Override
	public boolean isLinkReady(int id) {
		if (isConnectedAt(id, links)) {
			// isConnectedAt has already tested isStreaming, so this returns true whenever it is
			// reached.
			return links.get(id).isStreaming();
		}
		return false;
	}

	@Override
	public byte[] buildPairingPacket() {
		// Reads an audio frame from the active slot through getPacket and getAddressBytes. The
		// result is null when that slot isn't streaming.
		return getPacket(activeIndex(links));
	}

	@Override
	public boolean isAnyConnected() {
		return isLinkConnected(0) || isLinkConnected(1);
	}

	@Override
	public DeviceStatistics getStatus(int id) {
		if (isConnectedAt(id, links)) {
			return links.get(id).getStatistics();
		}
		return null;
	}

	@Override
	public boolean isAnyReady() {
		return isLinkReady(0) || isLinkReady(1);
	}

	@Override
	public DeviceInfo getInfo(int id) {
		DeviceConnection devConn = null;
		if (isConnectedAt(id, links)) {
			devConn = links.get(id);
		} else {
			if (links.isEmpty()) {
				return null;
			}
			devConn = links.get(0);
		}
		return devConn.getInfo();
	}

	@Override
	public void sendPairingRequest() {
		// Releases the active slot's connection, but only if that slot is streaming.
		releaseLink(activeIndex(links));
	}

	@Override
	public void sendAuth(int level) {
		// Passes the level as the codec profile of the active slot.
		setGainLevel(level, activeIndex(links));
	}

	@Override
	public String getName(int id) {
		if (isConnectedAt(id, links)) {
			return links.get(id).getLabel();
		}
		// Returns an empty string, not null, when the slot isn't streaming.
		return "";
	}

	@Override
	public void sendMode(int mode) {
		clearMode(mode, activeIndex(links));
	}

	@Override
	public void disconnectLink(int id) {
		DeviceConnection devConn = null;
		// Falls back to slot 0 when the requested slot isn't streaming. So asking to disconnect an
		// idle slot 1 disconnects slot 0.
		if (isConnectedAt(id, links)) {
			devConn = links.get(id);
		} else {
			if (links.isEmpty()) {
				return;
			}
			devConn = links.get(0);
		}

		devConn.disconnect();
	}

	@Override
	public byte[] getPacket(int id) {
		if (isConnectedAt(id, links)) {
			return getAddressBytes(id);
		}
		return null;
	}

	@Override
	public byte[] getAddressBytes(int id) {
		if (isConnectedAt(id, links)) {
			return links.get(id).readAudioFrame();
		}
		return null;
	}

	@Override
	public AudioPipeline getDevice(int id) {
		if (isConnectedAt(id, links)) {
			// Passes the slot id on to the connection's getPipeline.
			return links.get(id).getPipeline(id);
		}
		return null;
	}

	@Override
	public DeviceConnection getLink(int index) {

		DeviceConnection devConn = null;
		// Falls back to slot 0 for an idle id, so the returned connection may not be the one asked
		// for.
		if (isConnectedAt(index, links)) {
			devConn = links.get(index);
		} else {
			if (links.isEmpty()) {
				return null;
			}
			devConn = links.get(0);
		}
		return devConn;
	}

	@Override
	public String getAddress2(int id) {
		if (isConnectedAt(id, links)) {
			return links.get(id).getAddress();
		}
		return "";
	}

	@Override
	public void setMode(int mode) {
		for (DeviceConnection link : links) {
			link.setCodecMode(mode);
		}
	}

	public void releaseLink(int id) {
		if (isConnectedAt(id, links)) {
			links.get(id).release();
		}
	}
}
