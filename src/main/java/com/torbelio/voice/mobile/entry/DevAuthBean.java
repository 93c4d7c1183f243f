/*
 * Top of the authorization tree: a list of AuthBean entries, each holding its own AreaAuthBean
 * list, plus an updateTime string; toString prints the whole nested tree through each element's
 * toString.
 */
package com.torbelio.voice.mobile.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// 设备的认证信息
public class DevAuthBean implements Serializable{
    private List<AuthBean>  devAuthArray = new ArrayList<>();
    private String updateTime = "";

    public List<AuthBean> getDevAuthArray() {
        return devAuthArray;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    /**
     * Replaces the list reference without copying it.
     */
    public void setDevAuthArray(List<AuthBean> devAuthArray) {
        this.devAuthArray = devAuthArray;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        return "DevAuthBean{" +
                "devAuthArray=" + devAuthArray +
                ", updateTime='" + updateTime + '\'' +
                '}';
    }
}
