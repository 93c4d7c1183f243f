/*
 * Single callback reporting a boolean flag change with an integer code.
 */
package com.solvifen.swiss.listener;

public interface FlagIntListener {

    void onFlagChanged(boolean shouldShow, int code);

}
