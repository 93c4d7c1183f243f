/*
 * Holds an ordered list of name/value text pairs describing the device; BleCameraController.init
 * fills it from string resources, and callers read the entries in insertion order.
 */
package com.solvifen.cameraman;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备信息
 */

public class DeviceInfo {
    private List<InfoEntry> entries;

    public DeviceInfo() {
        this.entries = new ArrayList<>();
    }

    public void add(String name, String value) {
        entries.add(new InfoEntry(name, value));
    }

    /**
     * Returns the live list itself, so callers can add or remove entries and those changes affect
     * this object.
     */
    public List<InfoEntry> getEntries() {
        return entries;
    }

    /**
     * A non-static inner class whose name and value can both be changed after creation.
     */
    class InfoEntry {
        private String name;
        private String value;

        public InfoEntry(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
