package com.torbelio.wifi.jangod.lib.tag;

import net.asfun.jangod.lib.Tag;

import java.util.Map;
import java.util.UUID;

/**
 * {% uuid %}: a new random UUID on every call, for element ids that must not repeat.
 */
public class UUIDTag implements Tag {

    @Override
    public String getName() {
        return "uuid";
    }

    @Override
    public String interpret(String args, Map<String, Object> context) {
        return UUID.randomUUID().toString();
    }
}
