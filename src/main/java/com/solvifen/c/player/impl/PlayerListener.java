/*
 * Receives playback positions from the players and a call when playback ends.
 */
package com.solvifen.c.player.impl;

public interface PlayerListener {

    void onProgress(long position);

    void onFinish();
}
