/*
 * Single callback reporting a change to two integer values, left and right.
 */
package com.solvifen.swiss.listener;

public interface PairListener {
    void onValuesChanged(int left, int right);
}
