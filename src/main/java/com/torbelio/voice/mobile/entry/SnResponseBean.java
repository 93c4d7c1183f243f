package com.torbelio.voice.mobile.entry;

/**
 * Server answer to the serial lookup: {"status":..,"msg":..,"result":{"desc":..}}. desc is the
 * extra area code of the serial.
 */
public class SnResponseBean {

    private int status;
    private String msg;
    private ResultBean result;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public ResultBean getResultBean() {
        return result;
    }

    public static class ResultBean {

        private String desc;

        public String getDesc() {
            return desc;
        }
    }
}
