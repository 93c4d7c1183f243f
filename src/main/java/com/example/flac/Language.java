/*
 * Four recognition language constants. getApiKey returns one key for cmn_hans_cn and a shared key
 * otherwise; getLabel returns the constant's name.
 */
package com.example.flac;

public enum Language {
    en_us,
    cmn_hans_cn,
    cmn_hans_tw,
    cmn_hans_hk;

    public String getApiKey() {
        switch (this) {
            case cmn_hans_cn:
                return "YOUR_APP_KEY_CN";
            default:
                return "YOUR_APP_KEY";
        }
    }

    public String getLabel() {
        return this.toString();
    }
}
