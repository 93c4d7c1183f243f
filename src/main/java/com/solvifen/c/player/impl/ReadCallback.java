/*
 * Same two callbacks as PlayerListener: a position update and a finish signal.
 */
package com.solvifen.c.player.impl;

public interface ReadCallback {

    void onProgress(long position);

    void onFinish();
}
