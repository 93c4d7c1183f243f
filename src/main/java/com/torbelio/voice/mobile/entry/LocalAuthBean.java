/*
 * Holds one device's local authorization details: a serial number, an Mcc code, a country code,
 * and a list of DevAreaInfo pairs linking a serial number to an extra area code. setValue routes a
 * key constant to the matching setter, so callers can fill the bean field by field from key and
 * value input. The first three keys use only values[0]; the last two both merge a pair into the
 * list.
 */
package com.torbelio.voice.mobile.entry;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocalAuthBean implements Serializable{

    private String serialNumber = "";
    private String Mcc = "";
    private String countryCode = "";
    private List<DevAreaInfo> devAreaInfo = new ArrayList<>();

    public final static String KEY_SERIAL_NUMBER = "serialNumber";
    public final static String KEY_MCC = "mcc";
    public final static String KEY_COUNTRYCODE = "countryCode";
    public final static String KEY_EXTRAAREACODE = "extraAreaCode";
    public final static String KEY_SN = "sn";

    public LocalAuthBean() {
    }

    public String getCountryCode() {
        return countryCode;
    }

    public List<DevAreaInfo> getDevAreaInfo() {
        return devAreaInfo;
    }

    public String getMcc() {
        return Mcc;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDevAreaInfo(List<DevAreaInfo> devAreaInfo) {
        this.devAreaInfo = devAreaInfo;
    }

    public void setMcc(String mcc) {
        Mcc = mcc;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }


    /**
     * A null key throws from the string switch; an unknown key is ignored.
     */
    public void setValue(String key, String... values) {

        switch (key) {

            case KEY_SERIAL_NUMBER:
                setSerialNumber(values[0]);
                break;
            case KEY_MCC:
                setMcc(values[0]);
                break;
            case KEY_COUNTRYCODE:
                setCountryCode(values[0]);
                break;
            case KEY_EXTRAAREACODE:
            // KEY_EXTRAAREACODE and KEY_SN share one path and both expect values[0] as the serial
            // number and values[1] as the area code.
            case KEY_SN:

                // An entry matches if both its fields are empty or it shares either the serial
                // number or the area code, and every match is overwritten with the new pair.
                // Example: with [{S1,86}], (KEY_SN, "S2", "86") matches by area code and turns the
                // entry into {S2,86} with no new entry, while (KEY_SN, "S3", "44") matches nothing
                // and appends {S3,44}.
                boolean increase = true;
                for(DevAreaInfo info : devAreaInfo) {
                    if (TextUtils.isEmpty(info.getSn()) && TextUtils.isEmpty(info.getExtraAreaCode())) {
                        info.setSn(values[0]);
                        info.setExtraAreaCode(values[1]);
                    } else if (info.getSn().equals(values[0]) || info.getExtraAreaCode().equals(values[1])) {
                        info.setSn(values[0]);
                        info.setExtraAreaCode(values[1]);
                    } else {
                        continue;
                    }
                    increase = false;
                }

                if (increase) {
                    DevAreaInfo info = new DevAreaInfo();
                    info.setSn(values[0]);
                    info.setExtraAreaCode(values[1]);
                    devAreaInfo.add(info);
                }

        }
    }

    @Override
    public String toString() {
        return "LocalAuthBean{" +
                "serialNumber='" + serialNumber + '\'' +
                ", Mcc='" + Mcc + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", devAreaInfos=" + devAreaInfo +
                '}';
    }

    public class DevAreaInfo implements Serializable {

        /**
         * Both fields start as empty strings, so the equals calls in setValue do not meet null
         * unless a setter stored it.
         */
        private String sn = "";
        private String extraAreaCode = "";

        public DevAreaInfo() {
        }

        public String getExtraAreaCode() {
            return extraAreaCode;
        }

        public String getSn() {
            return sn;
        }

        public void setExtraAreaCode(String extraAreaCode) {
            this.extraAreaCode = extraAreaCode;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        @Override
        public String toString() {
            return "DevAreaInfo{" +
                    "sn='" + sn + '\'' +
                    ", extraAreaCode='" + extraAreaCode + '\'' +
                    '}';
        }
    }
}
