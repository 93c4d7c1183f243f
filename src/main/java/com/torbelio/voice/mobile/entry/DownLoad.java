/*
 * An empty serializable type with no fields or behaviour.
 */
package com.torbelio.voice.mobile.entry;

import java.io.Serializable;

public class DownLoad implements Serializable {
}
