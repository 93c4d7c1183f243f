package com.torbelio.wifi.ws.serv;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The templates whose rendered page the server keeps and sends again without rendering (the error
 * pages, which take no variables).
 */
public class TempCacheFilter {

    private static final Set<String> cacheTemps = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static void addCacheTemps(String... names) {
        Collections.addAll(cacheTemps, names);
    }

    public static boolean isCacheTemp(String name) {
        return cacheTemps.contains(name);
    }
}
