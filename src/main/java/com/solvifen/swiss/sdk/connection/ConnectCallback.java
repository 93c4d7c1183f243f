/*
 * Receives a connection outcome and the slot id it concerns.
 */
package com.solvifen.swiss.sdk.connection;

public interface ConnectCallback {
	void onConnectResult(boolean connected, int id);
}
