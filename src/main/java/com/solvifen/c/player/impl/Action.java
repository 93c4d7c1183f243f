/*
 * Declares a single no-argument callback, onDone, returning nothing.
 */
package com.solvifen.c.player.impl;

public interface Action {

    void onDone();
}
