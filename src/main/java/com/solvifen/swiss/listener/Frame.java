/*
 * Empty class that declares no fields, constructors or methods.
 */
package com.solvifen.swiss.listener;

public class Frame {
}
