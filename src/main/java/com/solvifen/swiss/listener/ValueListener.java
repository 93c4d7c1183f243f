/*
 * Empty listener interface that declares no callbacks; relays store one.
 */
package com.solvifen.swiss.listener;

public interface ValueListener {
}
