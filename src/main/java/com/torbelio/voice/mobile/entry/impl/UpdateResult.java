package com.torbelio.voice.mobile.entry.impl;

/**
 * The result part of an update answer. file is the download URL and sign the MD5 of that file.
 * appNeedUpdate marks firmware that needs a newer app (appVersion) first.
 */
public class UpdateResult {

    private boolean hasUpdate;
    private boolean appNeedUpdate;
    private String appVersion;
    private String version;
    private String firmwareVersion;
    private String info;
    private String sign;
    private String file;

    public boolean hasUpdate() {
        return hasUpdate;
    }

    public boolean isAppNeedUpdate() {
        return appNeedUpdate;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getVersion() {
        return version;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getInfo() {
        return info;
    }

    public String getSign() {
        return sign;
    }

    public String getFile() {
        return file;
    }

    @Override
    public String toString() {
        return "UpdateResult{" +
                "hasUpdate=" + hasUpdate +
                ", appNeedUpdate=" + appNeedUpdate +
                ", appVersion='" + appVersion + '\'' +
                ", version='" + version + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", info='" + info + '\'' +
                ", sign='" + sign + '\'' +
                ", file='" + file + '\'' +
                '}';
    }
}
