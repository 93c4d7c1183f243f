/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package com.solvifen.swiss.type;

public class Setting {
}
