/*
 * Holds the answer's fields read-only; with no setters, values come only from deserialization, and
 * result stays null when the answer lacks it.
 */
package com.torbelio.voice.mobile.entry;

/**
 * Server answer to the code check: {"status":..,"msg":..,"result":{"mcc":..}}.
 */
public class VerifyCodeBean {

    private int status;
    private String msg;
    private Result result;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {

        private String mcc;

        public String getMcc() {
            return mcc;
        }
    }
}
