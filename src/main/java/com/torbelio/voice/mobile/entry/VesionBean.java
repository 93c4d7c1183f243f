/*
 * Wraps one DownLoad value behind getDownLoad and setDownLoad; it starts as null, and toString
 * prints it under the name downLoad.
 */
package com.torbelio.voice.mobile.entry;

import java.io.Serializable;

public class VesionBean implements Serializable{

    private DownLoad download;

    public VesionBean() {
    }

    public DownLoad getDownLoad() {
        return download;
    }

    public void setDownLoad(DownLoad download) {
        this.download = download;
    }

    @Override
    public String toString() {
        return "VesionBean{" +
                "downLoad=" + download +
                '}';
    }
}
