/*
 * Groups a d_type string with a list of AreaAuthBean entries, and is itself held in a list by
 * DevAuthBean.
 */
package com.torbelio.voice.mobile.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// 设备认证信息
public class AuthBean implements Serializable{
    private String d_type = "";
    private List<AreaAuthBean> areaAuthArray = new ArrayList<>();

    public List<AreaAuthBean> getAreaAuthBeans() {
        return areaAuthArray;
    }

    public String getD_type() {
        return d_type;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to it show here; the getter
     * likewise returns the live list.
     */
    public void setAreaAuthBeans(List<AreaAuthBean> areaAuthBeans) {
        this.areaAuthArray = areaAuthBeans;
    }

    public void setD_type(String d_type) {
        this.d_type = d_type;
    }

    @Override
    public String toString() {
        return "AuthBean{" +
                "d_type='" + d_type + '\'' +
                ", areaAuthArray=" + areaAuthArray +
                '}';
    }
}
