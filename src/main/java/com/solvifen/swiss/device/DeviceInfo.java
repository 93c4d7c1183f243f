/*
 * Holds a connected device's identity and version strings plus a numeric type, with getters,
 * setters, short aliases and a reset. Version-like fields start as "0" and names as empty strings,
 * and reset restores exactly those values, which the connection does after a failed connect. An
 * empty device name then makes isConnected report false, and a firmware of "0" is what the version
 * comparisons see until new info is set.
 */
package com.solvifen.swiss.device;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    private String bluetoothName = "";
    private String codecVersion = "0";
    private String deviceName = "";
    private int deviceType;
    /**
     * Protected, unlike the other fields, so subclasses can set it directly; it is compared
     * against version thresholds to pick the codec and the encode path.
     */
    protected String firmwareVersion = "0";
    private String hardwareVersion = "0";
    private String licensedFor = "0";
    private String manufacture = "0";
    private String protocolVersion = "0";

    public String getBluetoothName() {
        return this.bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public String getCodecVersion() {
        return this.codecVersion;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setCodecVersion(String codecVersion) {
        this.codecVersion = codecVersion;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion() {
        return this.hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getLicensedFor() {
        return this.licensedFor;
    }

    public void setLicensedFor(String licensedFor) {
        this.licensedFor = licensedFor;
    }

    public String getManufacture() {
        return this.manufacture;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * Brings every field back to its initial value, deviceType included, so a reused object keeps
     * no data from the previous device.
     */
    public void reset() {
        this.deviceName = "";
        this.protocolVersion = "0";
        this.firmwareVersion = "0";
        this.hardwareVersion = "0";
        this.codecVersion = "0";
        this.manufacture = "0";
        this.licensedFor = "0";
        this.bluetoothName = "";
        this.deviceType = 0;
    }

    /**
     * getName, getVersion and getId are aliases for the device name, firmware version and device
     * type.
     */
    public String getName() {
        return getDeviceName();
    }

    public String getVersion() {
        return getFirmwareVersion();
    }

    public int getId() {
        return getDeviceType();
    }

    public String toString() {
        return "DeviceInfo{deviceName='" + this.deviceName + '\'' + ", protocolVersion='" + this.protocolVersion + '\'' + ", firmwareVersion='" + this.firmwareVersion + '\'' + ", hardwareVersion='" + this.hardwareVersion + '\'' + ", codecVersion='" + this.codecVersion + '\'' + ", manufacture='" + this.manufacture + '\'' + ", licensedFor='" + this.licensedFor + '\'' + ", bluetoothName='" + this.bluetoothName + '\'' + ", deviceType=" + this.deviceType + '}';
    }
}
