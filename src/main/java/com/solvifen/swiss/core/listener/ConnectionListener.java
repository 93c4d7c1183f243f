/*
 * Declares no methods; an implementing class needs no extra members.
 */
package com.solvifen.swiss.core.listener;

public interface ConnectionListener {
}
