/*
 * Process-wide LRU cache of strings, created lazily by getInstance. Its budget is an eighth of the
 * VM's maximum memory, counted in characters because sizeOf returns the value's length.
 */
package com.torbelio.voice.mobile.base;

import androidx.collection.LruCache;

public class StringCache {

    private LruCache<String, String> cache = null;
    private static StringCache instance = null;

    private StringCache() {
        // Example: a 256 MiB heap limit gives 33554432, which is compared with the summed value
        // lengths, not with bytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, String>(cacheSize) {
            @Override
            protected int sizeOf(String k, String v) {
                return v.length();
            }
        };
    }

    public static synchronized StringCache getInstance() {
        if (instance == null) {
            instance = new StringCache();
        }
        return instance;
    }

    public String put(String key, String value) {
        // Returns the value previously stored under key, or null if there was none.
        return cache.put(key, value);
    }

    public String get(String key) {
        return cache.get(key);
    }
}
