package com.torbelio.voice.mobile.entry;

import com.torbelio.voice.mobile.entry.impl.IUpdateBean;
import com.torbelio.voice.mobile.entry.impl.UpdateResult;

/**
 * Server answer to the update check: {"status":..,"result":{...}}; status 0 means the result is
 * valid.
 */
public class AppUpdateBean implements IUpdateBean {

    private int status;
    private UpdateResult result;

    public int getStatus() {
        return status;
    }

    @Override
    public UpdateResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "AppUpdateBean{" +
                "status=" + status +
                ", result=" + result +
                '}';
    }
}
