package com.torbelio.voice.recording;

/**
 * Callback consuming a pair of values of two given types, returning nothing.
 */
public interface ValueCallback<T, V> {

  void accept(T t, V v);
}
