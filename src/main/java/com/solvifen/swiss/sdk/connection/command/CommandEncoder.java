package com.solvifen.swiss.sdk.connection.command;

public interface CommandEncoder {
    /**
     * Returns the frame for key and value, or null when the key has no frame for that value.
     */
    <T> byte[] encode(int key, T value);
}
