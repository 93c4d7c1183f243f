/*
 * Holds one area entry of a device's authorization data as three strings, read and written through
 * plain getters and setters; AuthBean keeps a list of these.
 */
package com.torbelio.voice.mobile.entry;

import java.io.Serializable;

// 地区认证信息
public class AreaAuthBean implements Serializable{
    /**
     * All three fields start as empty strings, so the getters return "" rather than null until a
     * setter stores null.
     */
    private String u_mccCode = "";
    private String u_isoCode = "";
    private String d_areaCode = "";

    public String getD_areaCode() {
        return d_areaCode;
    }

    public String getU_isoCode() {
        return u_isoCode;
    }

    public String getU_mccCode() {
        return u_mccCode;
    }

    public void setD_areaCode(String d_areaCode) {
        this.d_areaCode = d_areaCode;
    }

    public void setU_isoCode(String u_isoCode) {
        this.u_isoCode = u_isoCode;
    }

    public void setU_mccCode(String u_mccCode) {
        this.u_mccCode = u_mccCode;
    }

    @Override
    public String toString() {
        return "AreaAuthBean{" +
                "u_mccCode='" + u_mccCode + '\'' +
                ", u_isoCode='" + u_isoCode + '\'' +
                ", d_areaCode='" + d_areaCode + '\'' +
                '}';
    }
}
