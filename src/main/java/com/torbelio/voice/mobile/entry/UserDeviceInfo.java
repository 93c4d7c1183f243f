/*
 * Carries one device record as seven strings with matching getters and setters and no other logic.
 */
package com.torbelio.voice.mobile.entry;

import java.io.Serializable;

/**
 * Being Serializable, an instance can be passed whole through Java serialization, with each field
 * written as it stands.
 */
public class UserDeviceInfo implements Serializable {

    /**
     * Unlike the other beans, these fields have no initial value and start as null, so readers
     * must allow for null until each setter runs.
     */
    private String _id;
    private String _v;
    private String brand;
    private String create;
    private String mac;
    private String manufact;
    private String os;

    public String getBrand() {
        return brand;
    }

    public String getCreate() {
        return create;
    }

    public String getMac() {
        return mac;
    }

    public String getManufact() {
        return manufact;
    }

    public String getOs() {
        return os;
    }

    public String get_id() {
        return _id;
    }

    public String get_v() {
        return _v;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setCreate(String create) {
        this.create = create;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setManufact(String manufact) {
        this.manufact = manufact;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void set_v(String _v) {
        this._v = _v;
    }
}
