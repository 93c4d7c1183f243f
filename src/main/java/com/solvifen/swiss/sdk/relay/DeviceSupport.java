/*
 * Keeps fixed static tables of product names and up to two connected device names, and answers
 * capability questions by checking whether the name stored in a slot appears in the relevant
 * table. Callers must record names through setDeviceName first, since every check reads
 * deviceNames[index]; an unset slot holds null, which no table contains.
 */
package com.solvifen.swiss.sdk.relay;

import com.solvifen.swiss.common.log.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device compatibility helper.
 * <p>
 * Tracks connected device names and whether a product supports specific
 * commands.
 */
public class DeviceSupport {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share the same two name slots.
     */
    private static DeviceSupport INSTANCE = new DeviceSupport();
    /**
     * key：command
     * List：product that support the command
     */
    private static Map<Integer, List<String>> supportedDevices = new HashMap<>(10);
    /**
     * Device supporting dfu upgrade
     */
    private static List<String> dfuDevices = new ArrayList<>(4);

    private static List<String> specialDevices = new ArrayList<>(15);

    static {
        dfuDevices.addAll(Arrays.asList("小米K歌", "SmartMike+", "SmartMike Classic", "AudioWow", "OnyxGO", "SmartMikeSilver", "Saramonic-BTW", "AudioWow B2", "SmarterMike+", "AudioWow S1"));
        // Only command codes 16, 100, 101 and 26 get an entry; isUnsupported treats every other
        // code as supported by any device.
        supportedDevices.put(16, Arrays.asList("Sabine SMIC", "Sabine SOLO", "小米K歌", "漫步者美音W800K", "Edifier Karaoke W800K", "AudioWow", "OnyxGO", "AudioWow B2", "AudioWow S1"));
        supportedDevices.put(100, Arrays.asList("Sabine SOLO", "小米K歌", "漫步者美音W800K", "Edifier Karaoke W800K", "AudioWow", "OnyxGO", "AudioWow B2", "AudioWow S1"));

        supportedDevices.put(101, Arrays.asList("Sabine SOLO", "小米K歌", "漫步者美音W800K", "Edifier Karaoke W800K", "AudioWow", "OnyxGO", "AudioWow B2", "AudioWow S1"));
        supportedDevices.put(26, Arrays.asList("Sabine SOLO", "小米K歌", "漫步者美音W800K", "Edifier Karaoke W800K","AudioWow", "OnyxGO", "AudioWow B2", "AudioWow S1"));

        specialDevices.addAll(Arrays.asList("Sabine PELDETIA", "Sabine PELDETIA Pro", "Sabine SMIC", "Sabine SOLO", "小米K歌", "Edifier Karaoke W800K", "漫步者美音W800K", "AudioWow", "OnyxGO", "ARENA", "SmartMikeSilver", "Hohem SmartMic", "AudioWow B2", "SmarterMike+", "AudioWow S1", "SmartMike Classic"));
    }

    private DeviceSupport() {
    }

    public static DeviceSupport getInstance() {
        return INSTANCE;
    }

    /**
     * Two slots, so index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException in
     * the setter and in every check.
     */
    private String deviceNames[] = new String[2];

    public void setDeviceName(String deviceName, int index) {
        deviceNames[index] = deviceName;
    }

    /**
     * Returns true when the device does not support DFU upgrade.
     */
    protected boolean isDfuUnsupported(int index) {
        // An unset slot holds null, which the list does not contain, so an unknown device is
        // reported as lacking DFU support.
        if (null != dfuDevices && !dfuDevices.isEmpty() && !dfuDevices.contains(deviceNames[index])) {
            Logger2.log("the device does not support DfuUpgrade !");
            return true;
        }
        return false;
    }


    /**
     * Returns true when the device does not support the given command.
     */
    protected boolean isUnsupported(int cate, int index) {
        // For command 100, a name listed under 16 but not under 100 passes containsKey and fails
        // contains, so true is returned; for command 5, containsKey fails and the result is false.
        if (null != supportedDevices && !supportedDevices.isEmpty() && supportedDevices.containsKey(cate) && !supportedDevices.get(cate).contains(deviceNames[index])) {
            Logger2.log("the device does not support !");
            return true;
        }
        return false;
    }

    public boolean isSpecialDevice(int index) {
        if (null != specialDevices && !specialDevices.isEmpty()) {
            // Plain membership test with no logging; a null or unlisted name gives false.
            return specialDevices.contains(deviceNames[index]);
        }
        return false;
    }
}
