/*
 * Keeps firmware version data per device serial number as a list of FirmwareBean entries. setValue
 * is the merge path: given a key, a serial number and a version, it updates every matching entry
 * or else appends a new one, so repeated calls for the same serial number keep one entry. The key
 * constants choose whether the current version or the updated version field is written.
 */
package com.torbelio.voice.mobile.entry;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FirmwareInfoBean implements Serializable {

    private List<FirmwareBean> firmwareBeanList = new ArrayList<>();

    public static final String KEY_UPDATED_VERSION = "key_updated_version";
    public static final String KEY_VERSION = "key_version";

    public FirmwareInfoBean() {
    }

    public List<FirmwareBean> getFirmwareBeanList() {
        return firmwareBeanList;
    }

    public void setFirmwareBeanList(List<FirmwareBean> firmwareBeanList) {
        this.firmwareBeanList = firmwareBeanList;
    }

    /**
     * Takes values[0] as the serial number and values[1] as the version, so at least two values
     * are needed; a null key throws from the string switch, and any other key leaves the list
     * unchanged.
     */
    public void setValue(String key, String... values) {
        switch (key) {
            case KEY_VERSION:
                // An entry whose serial number and version are both empty is treated as a free
                // slot and filled; the loop does not stop there, so every matching entry is
                // written. Example: with [{A,1}], (KEY_VERSION, "B", "2") matches nothing and
                // appends {B,2}, then (KEY_VERSION, "A", "3") sets A's version to 3.
                boolean needAdd = true;
                for (FirmwareBean bean : firmwareBeanList) {
                    if (TextUtils.isEmpty(bean.getSn()) && TextUtils.isEmpty(bean.getVersion())) {
                        bean.setSn(values[0]);
                        bean.setVersion(values[1]);
                    } else if (bean.getSn().equals(values[0])) {
                        bean.setSn(values[0]);
                        bean.setVersion(values[1]);
                    } else {
                        continue;
                    }
                    needAdd = false;
                }
                if (needAdd) {
                    FirmwareBean bean = new FirmwareBean();
                    bean.setSn(values[0]);
                    bean.setVersion(values[1]);
                    firmwareBeanList.add(bean);
                }
                break;
            case KEY_UPDATED_VERSION:
                // Same merge as KEY_VERSION, but the free-slot test and the write use
                // updatedVersion, leaving version untouched.
                boolean need = true;
                for (FirmwareBean bean : firmwareBeanList) {
                    if (TextUtils.isEmpty(bean.getSn()) && TextUtils.isEmpty(bean.getUpdatedVersion())) {
                        bean.setSn(values[0]);
                        bean.setUpdatedVersion(values[1]);
                    } else if (bean.getSn().equals(values[0])) {
                        bean.setSn(values[0]);
                        bean.setUpdatedVersion(values[1]);
                    } else {
                        continue;
                    }
                    need = false;
                }
                if (need) {
                    FirmwareBean bean = new FirmwareBean();
                    bean.setSn(values[0]);
                    bean.setUpdatedVersion(values[1]);
                    firmwareBeanList.add(bean);
                }
                break;
        }
    }

    @Override
    public String toString() {
        return "FirmwareInfoBean{" +
                "firmwareBeanList=" + firmwareBeanList +
                '}';
    }

    public class FirmwareBean implements Serializable {

        /**
         * Fields start as null; TextUtils.isEmpty in setValue treats null and "" alike.
         */
        String sn;
        String version;
        String updatedVersion;

        public FirmwareBean() {
        }

        public String getSn() {
            return sn;
        }

        public String getUpdatedVersion() {
            return updatedVersion;
        }

        public String getVersion() {
            return version;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public void setUpdatedVersion(String updatedVersion) {
            this.updatedVersion = updatedVersion;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        @Override
        public String toString() {
            return "FirmwareBean{" +
                    "sn='" + sn + '\'' +
                    ", version='" + version + '\'' +
                    ", updatedVersion='" + updatedVersion + '\'' +
                    '}';
        }
    }
}
